/*
 * Tests the monthly event-gathering job through its config row, its run tables and Redis.
 * configure() inserts an R_AUTOTASK_CONFIG row for task EG-TEST on DAY at 08:30, and clean() wipes
 * that task's rows before and after each test. The first test seeds three terminals with Redis
 * hashes and runs the listener's onInit, then runInPage, waiting for a finished run row. The
 * second test calls the private shouldStartUp through reflection, with chosen times and a fireTime
 * list it fills.
 */
package com.tl.easb.eventgather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.fep.CallMessageUtils;
import com.tl.easb.system.listener.EventGatherMonthlyJobListener;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class EventGatherMonthlyProcTest {
	private static final String TASK = "EG-TEST";
	private static final String[] TMNLS = { "EG01_0001", "EG01_0002", "EG01_0003" };
	/** Any day of the month but today, so the main daemon does not start a run of its own. */
	private static final String DAY = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1);

	/**
	 * Both annotations on one method, so each test starts and ends without EG-TEST rows.
	 */
	@Before
	@After
	public void clean() {
		DBUtils.executeUpdate("DELETE FROM EAS.R_AUTOTASK_CONFIG WHERE AUTOTASK_ID = ?", TASK);
		DBUtils.executeUpdate("DELETE FROM EAS.R_AUTOTASK_RUN WHERE AUTOTASK_ID = ?", TASK);
		DBUtils.executeUpdate("DELETE FROM EAS.R_AUTOTASK_RUN_INFO WHERE AUTOTASK_ID = ?", TASK);
	}

	private static void configure() {
		DBUtils.executeUpdate("INSERT INTO EAS.R_AUTOTASK_CONFIG (AUTOTASK_ID, NAME, RUN_TIME_DAY, RUN_TIME_HOUR, RUN_TIME_MINUTE)"
				+ " VALUES (?, '【正式】终端一般事件采集任务', ?, '08', '30')", TASK, DAY);
	}

	private static String hex(String head) {
		// Pads with "00" until the string reaches 256 characters.
		StringBuilder sb = new StringBuilder(head);
		while (sb.length() < 256) {
			sb.append("00");
		}
		return sb.toString();
	}

	@Test
	public void runInPageAsksEachRunningTerminalAndRecordsTheRun() throws Exception {
		configure();
		Jedis jedis = JedisFactory.getInstance();
		try {
			for (String t : TMNLS) {
				// Both the hash and the sent list are cleared, so values from earlier runs do not
				// reach the assertions.
				jedis.del(CallMessageUtils.TMNL_KEY + t, CallMessageUtils.SENT_KEY + t);
				DBUtils.executeUpdate("DELETE FROM EAS.R_TMNL_RUN WHERE TERMINAL_ID = ?", t);
				// AREA_CODE is the first four characters, e.g. EG01, and TERMINAL_ADDR is the part
				// after the underscore, e.g. 0001.
				DBUtils.executeUpdate("INSERT INTO EAS.R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR, STATUS_CODE) VALUES (?, ?, ?, '01')",
						t, t.substring(0, 4), t.substring(5));
			}
			jedis.del("EVENTGATHERTASK_REDISKEY");
			// 12 events in the first terminal's set, all 80 in the second's; the third is offline.
			jedis.hset(CallMessageUtils.TMNL_KEY + TMNLS[0], "3_67", hex("FF0F"));
			jedis.hset(CallMessageUtils.TMNL_KEY + TMNLS[1], "3_67", hex("FFFFFFFFFFFFFFFFFFFF"));
			// Counts every running terminal in the table, not only the three seeded here, because
			// ITEM_TOTAL covers them all; all but the two with data are expected to fail.
			ResultSet rs = DBUtils.executeQuery("SELECT COUNT(*) FROM EAS.R_TMNL_RUN WHERE STATUS_CODE = '01'");
			rs.next();
			int running = rs.getInt(1);

			new EventGatherMonthlyJobListener().onInit(null);
			// The sleep gives whatever onInit starts time to begin before runInPage runs.
			Thread.sleep(3000);
			new EventGatherMonthlyProc().runInPage(null);

			String sql = "SELECT * FROM EAS.R_AUTOTASK_RUN WHERE AUTOTASK_ID = ? AND END_EXEC_TIME IS NOT NULL";
			// Polls up to 60 times at 500 ms for a finished run row.
			for (int i = 0; i < 60 && !DBUtils.executeQuery(sql, TASK).next(); i++) {
				Thread.sleep(500);
			}
			rs = DBUtils.executeQuery(sql, TASK);
			assertTrue(rs.next());
			assertEquals(running, rs.getInt("ITEM_TOTAL"));
			assertEquals(2, rs.getInt("ITEM_SUCCESS"));
			assertEquals(running - 2, rs.getInt("ITEM_FAIL"));
			rs = DBUtils.executeQuery("SELECT * FROM EAS.R_AUTOTASK_RUN_INFO WHERE AUTOTASK_ID = ? AND END_FLAG = '1'", TASK);
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("ITEM_SUCCESS"));
			// Each sent list holds four entries, and the third is one below the event count in the
			// hash: 11 for 12 and 79 for 80.
			assertEquals("[2,0,11,eventGatherMonthly]", jedis.lrange(CallMessageUtils.SENT_KEY + TMNLS[0], 0, -1).toString());
			assertEquals("[2,0,79,eventGatherMonthly]", jedis.lrange(CallMessageUtils.SENT_KEY + TMNLS[1], 0, -1).toString());
			// The third terminal has no hash entry, so nothing is sent to it.
			assertFalse(jedis.exists(CallMessageUtils.SENT_KEY + TMNLS[2]));
			assertNotNull(jedis.hget("EVENTGATHERTASK_REDISKEY", "lastStartTime"));
			assertNotNull(jedis.hget("EVENTGATHERTASK_REDISKEY", "lastEndTime"));
		} finally {
			for (String t : TMNLS) {
				jedis.del(CallMessageUtils.TMNL_KEY + t, CallMessageUtils.SENT_KEY + t);
			}
			jedis.del("EVENTGATHERTASK_REDISKEY");
			jedis.disconnect();
		}
	}

	private static boolean shouldStartUp(String now, List<Date> fireTime) throws Exception {
		Method m = EventGatherMonthlyProc.class.getDeclaredMethod("shouldStartUp", String.class, List.class);
		// shouldStartUp is private; setAccessible lets the test pass its own time string and list.
		m.setAccessible(true);
		return (Boolean) m.invoke(new EventGatherMonthlyProc(), now, fireTime);
	}

	@Test
	public void startsOnlyOnItsDayAndOncePerMonth() throws Exception {
		configure();
		List<Date> fireTime = new ArrayList<Date>();
		// A day other than DAY is refused.
		assertFalse(shouldStartUp("2099-01-" + (DAY.equals("01") ? "02" : "01") + " 09:00:00", fireTime));

		// A finished run recorded in a month blocks a start on DAY within that same month.
		DBUtils.executeUpdate("INSERT INTO EAS.R_AUTOTASK_RUN (AUTOTASK_ID, START_EXEC_TIME, END_EXEC_TIME) VALUES (?, ?, ?)",
				TASK, Date.valueOf("2098-05-01"), Date.valueOf("2098-05-02"));
		assertFalse(shouldStartUp("2098-05-" + DAY + " 09:00:00", fireTime));
		Jedis jedis = JedisFactory.getInstance();
		try {
			// A lastStartTime in Redis for the month blocks a start even without a run row, and
			// none of the refusals adds to fireTime.
			jedis.hset("EVENTGATHERTASK_REDISKEY", "lastStartTime", "2098-06-01 08:30:00");
			assertFalse(shouldStartUp("2098-06-" + DAY + " 09:00:00", fireTime));
			assertTrue(fireTime.isEmpty());

			// With no run row and no Redis mark for the month, it starts and adds the configured
			// 08:30 on DAY to fireTime.
			assertTrue(shouldStartUp("2099-01-" + DAY + " 09:00:00", fireTime));
			assertEquals("2099-01-" + DAY + " 08:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(fireTime.get(0)));
		} finally {
			jedis.del("EVENTGATHERTASK_REDISKEY");
			jedis.disconnect();
		}
	}
}
