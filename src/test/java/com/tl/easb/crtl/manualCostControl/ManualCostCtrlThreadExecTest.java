/*
 * Drives the manual cost-control worker through Redis and the BR_RCA_CTRLINFO tables, and checks
 * the rows as CostCtrlTest.row renders them. Each test seeds rows and Redis keys, starts the
 * worker threads through start(), pushes JSON orders onto the FEE:MANAUL:EXEC:BR_RCA_CTRLINFO
 * list, and then polls with CostCtrlTest.waitFor. The last test calls
 * ManualStaticProcessor.recieveFail directly. The static started flag is shared by all tests, so
 * the threads start at most once per JVM and keep running from one test to the next.
 */
package com.tl.easb.crtl.manualCostControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.crtl.costControl.CostCtrlTest;
import com.tl.easb.crtl.manualCostControl.exec.ManualCostCtrlThreadExec;
import com.tl.easb.crtl.manualCostControl.model.ManualCostCtrl;

import java.sql.ResultSet;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ManualCostCtrlThreadExecTest {

	/**
	 * Set only after startThread returns, so a later test reuses the threads that are already
	 * running.
	 */
	private static boolean started;

	/**
	 * synchronized so that two callers cannot both read started as false and call startThread
	 * twice.
	 */
	private static synchronized void start() {
		if (!started) {
			ManualCostCtrlThreadExec.startThread();
			started = true;
		}
	}

	@Test
	public void manualOrderWaitsForTheAutomaticGroupThenSucceeds() throws Exception {
		Jedis jedis = JedisFactory.getInstance();
		try {
			// Both tables get the same CR_ID 1076 row for shard I5M, so the test starts from a
			// known row in each.
			for (String table : new String[] { "BR_RCA_CTRLINFO", "BR_RCA_CTRLINFO_BATCH" }) {
				DBUtils.executeUpdate("DELETE FROM " + table + " WHERE SHARD_NO = 'I5M'");
				DBUtils.executeUpdate("INSERT INTO " + table + " (CR_ID, CR_STATUS, SHARD_NO) VALUES ('1076', '01', 'I5M')");
			}
			// Clears what an earlier run left behind; a stale UPDT field or END entry would make
			// the later assertions pass or fail wrongly.
			jedis.hdel("FEE:MANAUL:UPDT", "I5-M1");
			jedis.del("FEE:MANAUL:END");
			// A non-empty FEE:GROUP list for terminal I5-M1 with suffix 9; the test expects the
			// manual order to stay at "02/1/null" while this list exists.
			jedis.rpush("FEE:GROUP:I5-M1_9", "automatic order");
			DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLSUC WHERE SHARD_NO = 'I5M'");
			// A BR_RCA_CTRLSUC row for meter M1 dated today; its ISORNOT_CTRL is checked at the
			// end.
			DBUtils.executeUpdate("INSERT INTO BR_RCA_CTRLSUC (METER_ID, DATA_DATE, SHARD_NO) VALUES ('M1', CURDATE(), 'I5M')");

			// The threads start only after seeding, so the worker never sees half-written state.
			start();
			jedis.rpush("FEE:MANAUL:EXEC:BR_RCA_CTRLINFO",
					"{\"CR_ID\":\"1076\",\"TERMINAL_ID\":\"I5-M1\",\"PRI\":\"1\",\"PLAN_RUN_COUNT\":\"2\",\"METER_ID\":\"M1\",\"SHARD_NO\":\"I5M\"}");
			CostCtrlTest.waitFor("02/1/null", "1076", "I5M", "BR_RCA_CTRLINFO_BATCH");
			// The sleep gives the worker time to act after the row reaches "02/1/null", so the
			// hexists check is not simply early.
			Thread.sleep(2000);
			assertFalse(jedis.hexists("FEE:MANAUL:UPDT", "I5-M1"));

			// Deleting the group list releases the order; both tables are then expected to render
			// as "04/1/1".
			jedis.del("FEE:GROUP:I5-M1_9");
			CostCtrlTest.waitFor("04/1/1", "1076", "I5M", "BR_RCA_CTRLINFO");
			assertEquals("04/1/1", CostCtrlTest.row("1076", "I5M", "BR_RCA_CTRLINFO_BATCH"));
			// If END is empty, lpop returns null and end.contains throws instead of failing the
			// assertion.
			String end = jedis.lpop("FEE:MANAUL:END");
			assertTrue(end, end.contains("I5M"));
			ResultSet rs = DBUtils.executeQuery("SELECT ISORNOT_CTRL FROM BR_RCA_CTRLSUC WHERE SHARD_NO = 'I5M'");
			assertTrue(rs.next() && "1".equals(rs.getString(1)));
		} finally {
			// Removes the group keys whatever the outcome, including the manual group key with
			// suffix 1 that the worker may have written.
			jedis.del("FEE:GROUP:I5-M1_9", "FEE:MANAUL:GROUP:I5-M1_1");
			jedis.hdel("FEE:MANAUL:UPDT", "I5-M1");
			jedis.disconnect();
		}
	}

	@Test
	public void importRetriesAnOrderWhoseRunningMarkFails() throws Exception {
		Jedis jedis = JedisFactory.getInstance();
		try {
			// Each shard gets its own row for CR_ID I5-K, so the second push is seen apart from
			// the first.
			for (String shard : new String[] { "I5K", "I5L" }) {
				DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO_BATCH WHERE SHARD_NO = ?", shard);
				DBUtils.executeUpdate("INSERT INTO BR_RCA_CTRLINFO_BATCH (CR_ID, CR_STATUS, SHARD_NO) VALUES ('I5-K', '01', ?)", shard);
			}
			start();
			String order = "{\"CR_ID\":\"I5-K\",\"TERMINAL_ID\":\"I5-K\",\"PRI\":\"9\",\"PLAN_RUN_COUNT\":\"2\",\"SHARD_NO\":\"%s\"}";
			jedis.rpush("FEE:MANAUL:EXEC:BR_RCA_CTRLINFO", String.format(order, "I5K"));
			CostCtrlTest.waitFor("02/1/null", "I5-K", "I5K", "BR_RCA_CTRLINFO_BATCH");
			// The import thread's connection drops, as a database restart drops it.
			ResultSet rs = DBUtils.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'easb' AND ID <> CONNECTION_ID()");
			while (rs.next()) {
				DBUtils.executeUpdate("KILL ?", rs.getLong(1));
			}
			jedis.rpush("FEE:MANAUL:EXEC:BR_RCA_CTRLINFO", String.format(order, "I5L"));
			CostCtrlTest.waitFor("02/1/null", "I5-K", "I5L", "BR_RCA_CTRLINFO_BATCH");
		} finally {
			jedis.del("FEE:MANAUL:GROUP:I5-K_9");
			jedis.disconnect();
		}
	}

	@Test
	public void failedManualReceiveRetriesUntilThePlannedCountThenFails() throws Exception {
		Jedis jedis = JedisFactory.getInstance();
		try {
			DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO_BATCH WHERE SHARD_NO = 'I5M'");
			// RUN_COUNT 1 matches setRUN_COUNT("1") below, against a PLAN_RUN_COUNT of 2.
			DBUtils.executeUpdate("INSERT INTO BR_RCA_CTRLINFO_BATCH (CR_ID, CR_STATUS, RUN_COUNT, SHARD_NO) VALUES ('I5-MF', '02', 1, 'I5M')");
			ManualCostCtrl ctrl = new ManualCostCtrl();
			ctrl.setCR_ID("I5-MF");
			ctrl.setTERMINAL_ID("I5-MF");
			ctrl.setPRI("9");
			ctrl.setRUN_COUNT("1");
			ctrl.setPLAN_RUN_COUNT("2");
			ctrl.setSHARD_NO("I5M");
			// First call, with the run count below the planned count: one entry is expected on the
			// group list, and the batch row is unchanged.
			ManualStaticProcessor.recieveFail(ctrl);
			assertEquals(1L, (long) jedis.llen("FEE:MANAUL:GROUP:I5-MF_9"));
			assertEquals("02/1/null", CostCtrlTest.row("I5-MF", "I5M", "BR_RCA_CTRLINFO_BATCH"));

			// Second call on the same object: the row becomes "02/2/0" and the group list still
			// holds exactly one entry.
			ManualStaticProcessor.recieveFail(ctrl);
			assertEquals("02/2/0", CostCtrlTest.row("I5-MF", "I5M", "BR_RCA_CTRLINFO_BATCH"));
			assertEquals(1L, (long) jedis.llen("FEE:MANAUL:GROUP:I5-MF_9"));
		} finally {
			jedis.del("FEE:MANAUL:GROUP:I5-MF_9");
			jedis.disconnect();
		}
	}
}
