/*
 * Checks that SubJobListener, for a task configured in R_AUTOTASK_CONFIG, writes a TASK2STATUS
 * entry whose second field is yesterday's midnight. It must also empty yesterday's
 * collection-point set for each running terminal, keyed CPS_KEY + task_area_address_timestamp.
 * Only address 21 has an R_TMNL_RUN row; address 22 is used to check that its set is left alone.
 */
package com.tl.easb.system.listener;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.coll.api.ZcTaskManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class SubJobListenerTest {

	@Test
	public void daemonCollectsYesterdaysSubTasksOfEachConfiguredTask() throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Yesterday at 00:00:00 in yyyyMMddHHmmss form, so the stamp always ends in 000000.
		String yesterday = new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
		String cpsKey = ZcTaskManager.CPS_KEY + "900014_9914_21_" + yesterday;
		String otherTerminalKey = ZcTaskManager.CPS_KEY + "900014_9914_22_" + yesterday;
		DBUtils.executeUpdate("DELETE FROM R_AUTOTASK_CONFIG WHERE AUTOTASK_ID = '900014'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_RUN WHERE TERMINAL_ID = 'SJ-T1'");
		DBUtils.executeUpdate("INSERT INTO R_AUTOTASK_CONFIG (AUTOTASK_ID) VALUES ('900014')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR) VALUES ('SJ-T1', '9914', '21')");
		Jedis jedis = JedisFactory.getInstance();
		try {
			// Clearing the field lets the loop below detect the listener's new write.
			jedis.hdel("TASK2STATUS", "900014");
			jedis.sadd(cpsKey, "cp1", "cp2");
			jedis.sadd(otherTerminalKey, "cp3");

			new SubJobListener().onInit(null);
			// Waits up to 100 × 100 ms = 10 s for the status to appear.
			for (int i = 0; i < 100 && jedis.hget("TASK2STATUS", "900014") == null; i++) {
				Thread.sleep(100);
			}
			assertEquals(yesterday, jedis.hget("TASK2STATUS", "900014").split("_")[1]);
			assertEquals(0, jedis.scard(cpsKey).longValue());
			// a terminal that is not running keeps its points
			assertEquals(1, jedis.scard(otherTerminalKey).longValue());
		} finally {
			// Cleanup runs in finally so a failed assertion does not leave keys or rows for the
			// next run.
			jedis.del(cpsKey, otherTerminalKey);
			jedis.hdel("TASK2STATUS", "900014");
			jedis.close();
			DBUtils.executeUpdate("DELETE FROM R_AUTOTASK_CONFIG WHERE AUTOTASK_ID = '900014'");
			DBUtils.executeUpdate("DELETE FROM R_TMNL_RUN WHERE TERMINAL_ID = 'SJ-T1'");
		}
	}
}
