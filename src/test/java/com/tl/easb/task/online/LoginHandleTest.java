/*
 * Tests that LoginHandle.onLogin for area 9903, address 7 empties yesterday's collection-point set
 * of task 100001, but only when the task is configured and its TASK2STATUS timestamp is older than
 * yesterday's midnight. Each test reseeds the set with two points and clears the configuration.
 */
package com.tl.easb.task.online;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.coll.api.ZcTaskManager;
import com.tl.easb.utils.PropertyUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class LoginHandleTest {
	private static String cpsKey;
	private Jedis jedis;

	@BeforeClass
	public static void workAllDay() throws Exception {
		// The work window is read once when LoginHandle loads: open it over the whole day.
		Field config = PropertyUtils.class.getDeclaredField("CONFIG");
		// Must run before anything loads LoginHandle, because the window is read only at class
		// loading. The later value would otherwise be ignored.
		config.setAccessible(true);
		((Properties) config.get(null)).setProperty("ONLINE.WORK.WORKTIME", "0:00:00#23:59:59");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// The set key ends with yesterday's midnight, the same form the status values below are
		// compared against.
		cpsKey = ZcTaskManager.CPS_KEY + "100001_9903_7_" + new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}

	@Before
	public void setUp() {
		DBUtils.executeUpdate("DELETE FROM R_AUTOTASK_CONFIG WHERE AUTOTASK_ID = '100001'");
		jedis = JedisFactory.getInstance();
		jedis.del(cpsKey);
		jedis.sadd(cpsKey, "cp1", "cp2");
	}

	@After
	public void tearDown() {
		jedis.del(cpsKey);
		jedis.hdel("TASK2STATUS", "100001");
		jedis.close();
		DBUtils.executeUpdate("DELETE FROM R_AUTOTASK_CONFIG WHERE AUTOTASK_ID = '100001'");
	}

	@Test
	public void loginClearsTheCollectionPointsOfYesterdaysSubTask() {
		// The status's second field is earlier than yesterday's midnight, so yesterday counts as
		// not yet collected and the points are cleared.
		jedis.hset("TASK2STATUS", "100001", "20140822152851_20140819000000_4_0_1_0_1180");
		DBUtils.executeUpdate("INSERT INTO R_AUTOTASK_CONFIG (AUTOTASK_ID) VALUES ('100001')");
		LoginHandle.onLogin("9903", 7);
		assertEquals(0, jedis.scard(cpsKey).longValue());
	}

	@Test
	public void loginLeavesThePointsWhenYesterdayIsAlreadyCollected() {
		// The second field is copied from the key's last segment, so it equals yesterday's stamp
		// and both points stay.
		jedis.hset("TASK2STATUS", "100001", "20990101000000_" + cpsKey.substring(cpsKey.lastIndexOf('_') + 1));
		DBUtils.executeUpdate("INSERT INTO R_AUTOTASK_CONFIG (AUTOTASK_ID) VALUES ('100001')");
		LoginHandle.onLogin("9903", 7);
		assertEquals(2, jedis.scard(cpsKey).longValue());
	}

	@Test
	public void loginLeavesThePointsWithoutTheTaskConfiguration() {
		// setUp deleted the configuration row, so onLogin finds no task and both points stay.
		LoginHandle.onLogin("9903", 7);
		assertEquals(2, jedis.scard(cpsKey).longValue());
	}
}
