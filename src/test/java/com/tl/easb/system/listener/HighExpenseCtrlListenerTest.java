/*
 * Drives the high cost control listener against the order table A_RCA_FK_CTRLINFO and per-terminal
 * Redis hashes. Tests insert pending orders with CR_STATUS '0', start the listener, and poll until
 * each order reaches status 1 or 3. They then compare the result flag, status, fail type, run
 * count and the control log memos. The FEP:TMNL hash of a terminal supplies its front-end answers,
 * and the FEP:SENT list collects what was sent. Two tests call private rules of HighCostCtrlOpera
 * by reflection inside an uncommitted transaction that is rolled back.
 */
package com.tl.easb.system.listener;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.crtl.highCrtl.HighCostCtrlOpera;
import com.tl.easb.crtl.highCrtl.HighQueueProcessor;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class HighExpenseCtrlListenerTest {
	// terminals 9908_81 (T81) .. 9908_84 (T84); 9908_82 is offline: no hash
	private static final String[] ORDERS = { "H8A", "H8B", "H8C", "H8D", "H8E", "H8F", "H8G", "H8H", "H8I", "H8J" };
	/**
	 * One connection serves the whole test instance.
	 */
	private Jedis jedis = JedisFactory.getInstance();

	@Before
	@After
	public void clean() throws InterruptedException {
		// Quiets the detail queue first, so details still being put back do not keep the listener
		// busy during cleanup.
		dropDetails();
		for (int i = 81; i <= 84; i++) {
			jedis.del("FEP:TMNL:9908_" + i, "FEP:SENT:9908_" + i);
		}
		for (String crId : ORDERS) {
			DBUtils.executeUpdate("DELETE FROM A_RCA_FK_CTRLINFO WHERE CR_ID = ?", crId);
			DBUtils.executeUpdate("DELETE FROM A_REMOTE_CRT_LOG WHERE CR_ID = ?", crId);
		}
		// Removes the 100 filler rows H800..H8099 and H80S that the first test inserts. 'H80' ||
		// seq with seq 0..99 gives these ids.
		DBUtils.executeUpdate("DELETE FROM A_RCA_FK_CTRLINFO WHERE CR_ID LIKE 'H80%'");
	}

	@Test
	public void pendingOrdersAreSentAndFinishedFromTheReplies() throws Exception {
		// confirms commands, round 1 closed
		jedis.hset("FEP:TMNL:9908_81", "5_4", "01");
		jedis.hset("FEP:TMNL:9908_81", "12_9", "00");
		// 100 finished orders, read before the pending ones, do not use up the scan's ROWNUM
		DBUtils.executeUpdate("INSERT INTO A_RCA_FK_CTRLINFO (CR_ID, CP_NO, CR_STATUS, RUN_COUNT) SELECT 'H80' || seq, 'CP', '1', 1 FROM seq_0_to_99");
		// H8I's meter point already has a succeeded command
		DBUtils.executeUpdate("INSERT INTO A_RCA_FK_CTRLINFO (CR_ID, CP_NO, CR_STATUS, RLT_FLAG) VALUES ('H80S', 'H8I', '1', '1')");
		// one statement, so that the scan sees both orders of round 2 together
		orders("H8A,T81,81,1,04", "H8B,T82,82,1,04", "H8C,T81,81,2,04", "H8D,T81,81,2,04", "H8I,T81,81,3,04");
		new HighExpenseCtrlListener().onInit(null);

		// The string is RLT_FLAG,CR_STATUS,FAIL_TYPE,RUN_COUNT: "1,1,,1" is success with no fail
		// type after one run. H8B, on the offline T82, ends with status 1 and fail type 1 after
		// three runs, one log memo per run.
		assertEquals("1,1,,1", finish("H8A"));
		assertEquals("0,1,1,3", finish("H8B"));
		// cancelled before or after being counted, as the scan meets them
		assertEquals("0,3,7", finish("H8C").substring(0, 5));
		assertEquals("0,3,7", finish("H8D").substring(0, 5));
		// Only the two commands sent for terminal 81 appear, in order.
		assertEquals("[5,4,[1], 12,9,null]", jedis.lrange("FEP:SENT:9908_81", 0, -1).toString());
		assertEquals("[执行成功]", logs("H8A"));
		assertEquals("[终端不在线, 终端不在线, 终端不在线]", logs("H8B"));
		ResultSet rs = DBUtils.executeQuery("SELECT CR_STATUS || RUN_COUNT FROM A_RCA_FK_CTRLINFO WHERE CR_ID = 'H8I'");
		rs.next();
		// "00" is CR_STATUS '0' followed by RUN_COUNT 0: H8I was never run.
		assertEquals("00", rs.getString(1));
	}

	@Test
	public void confirmedCommandUnlikeTheSwitchAndRefusedCommandFail() throws Exception {
		// round 3 tripped although the command closes it
		jedis.hset("FEP:TMNL:9908_83", "5_4", "01");
		jedis.hset("FEP:TMNL:9908_83", "12_9", "04");
		jedis.hset("FEP:TMNL:9908_84", "5_4", "00");
		// H8J's command cannot be built: each run fails in the front-end thread
		orders("H8E,T83,83,3,04", "H8F,T84,84,1,04", "H8J,T84,84,2,X4");
		new HighExpenseCtrlListener().onInit(null);

		// H8E fails with type 8 after one run. H8F and H8J end with type 9 after three runs.
		assertEquals("0,1,8,1", finish("H8E"));
		assertEquals("0,1,9,3", finish("H8F"));
		assertEquals("0,1,9,3", finish("H8J"));
		assertEquals("[召测终端状态与工单控制命令不相符]", logs("H8E"));
		assertEquals("[命令执行失败, 命令执行失败, 命令执行失败]", logs("H8F"));
	}

	@Test
	public void powerCutOrdersStillPendingAfterHalfPastThreeAreClosed() throws Exception {
		// A dedicated connection keeps the inserted orders and the rule's changes in one
		// transaction, which is rolled back in finally.
		Connection conn = DBUtils.getConnection();
		try {
			// uncommitted, so that no running scan takes them first
			conn.setAutoCommit(false);
			orders(conn, "H8G,T83,83,1,03", "H8H,T83,83,2,04");
			// The rule is private, so it is called directly by reflection instead of waiting for
			// the listener.
			Method rule = HighCostCtrlOpera.class.getDeclaredMethod("checkOrdersTimeEnd", Connection.class);
			rule.setAccessible(true);
			rule.invoke(new HighCostCtrlOpera(), conn);
			ResultSet rs = DBUtils.executeQuery(conn, "SELECT CR_STATUS || FAIL_TYPE || FAIL_MEMO, TO_CHAR(SYSDATE, 'HH24MI') FROM A_RCA_FK_CTRLINFO WHERE CR_ID IN ('H8G', 'H8H') ORDER BY CR_ID");
			rs.next();
			// The expectation follows the database clock. At "1530" or later, the type '03' order
			// H8G becomes CR_STATUS 3 with FAIL_TYPE 6 and its memo; at "1529" the string compares
			// below "1530" and H8G stays "0".
			assertEquals(rs.getString(2).compareTo("1530") >= 0 ? "36停电命令无效" : "0", rs.getString(1));
			rs.next();
			assertEquals("0", rs.getString(1));
		} finally {
			DBUtils.rollback(conn);
			DBUtils.close(conn);
		}
	}

	@Test
	public void pendingOrdersTimeOutAfterFiveMinutesWithoutAnswer() throws Exception {
		Connection conn = DBUtils.getConnection();
		try {
			conn.setAutoCommit(false);
			orders(conn, "H8G,T83,83,1,04", "H8H,T83,83,2,04");
			// Both orders were sent 2 minutes ago, but H8G's UP_TIME is 6 minutes old and H8H's
			// only 2. Only H8G passes five minutes and becomes "32": status 3 with fail type 2.
			DBUtils.executeUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET SG_TIME = SYSDATE - INTERVAL 2 MINUTE,"
					+ " UP_TIME = SYSDATE - INTERVAL (CASE CR_ID WHEN 'H8G' THEN 6 ELSE 2 END) MINUTE WHERE CR_ID IN ('H8G', 'H8H')");
			Method rule = HighCostCtrlOpera.class.getDeclaredMethod("checkOrdersTimeout", Connection.class);
			rule.setAccessible(true);
			rule.invoke(new HighCostCtrlOpera(), conn);
			ResultSet rs = DBUtils.executeQuery(conn, "SELECT CR_STATUS || FAIL_TYPE FROM A_RCA_FK_CTRLINFO WHERE CR_ID IN ('H8G', 'H8H') ORDER BY CR_ID");
			rs.next();
			assertEquals("32", rs.getString(1));
			rs.next();
			assertEquals("0", rs.getString(1));
		} finally {
			DBUtils.rollback(conn);
			DBUtils.close(conn);
		}
	}

	/**
	 * Inserts the orders "CR_ID,TERMINAL_ID,TERMINAL_ADDR,SWITCH_NO,TYPE_CODE" pending, each on its
	 * own meter point (CP_NO its CR_ID). SG_TIME and UP_TIME stay empty.
	 */
	private static void orders(String... orders) throws Exception {
		try (Connection conn = DBUtils.getConnection()) {
			orders(conn, orders);
		}
	}

	private static void orders(Connection conn, String... orders) {
		StringBuilder sql = new StringBuilder("INSERT INTO A_RCA_FK_CTRLINFO (CR_ID, TERMINAL_ID, TERMINAL_ADDR, SWITCH_NO,"
				+ " TYPE_CODE, AREA_CODE, CP_NO, SYS_USER_NO, SYS_USER_NAME, CR_STATUS, RUN_COUNT) VALUES ");
		List<Object> params = new ArrayList<Object>();
		for (String order : orders) {
			// Each order adds one row of six placeholders. The row is preceded by a comma unless
			// it is the first.
			sql.append(params.isEmpty() ? "" : ",").append("(?, ?, ?, ?, ?, '9908', ?, 'U1', 'User', '0', 0)");
			// An order must have exactly five comma-separated fields, otherwise the values no
			// longer line up with the placeholders.
			for (String value : order.split(",")) {
				params.add(value);
			}
			// CR_ID again, as CP_NO, which gives each order its own meter point.
			params.add(order.split(",")[0]);
		}
		DBUtils.executeUpdate(conn, sql.toString(), params.toArray());
	}

	/** Waits for the order to finish: "RLT_FLAG,CR_STATUS,FAIL_TYPE,RUN_COUNT". */
	private static String finish(String crId) throws Exception {
		// Each pass calls dropDetails, which itself waits at least 100 quiet checks. The bound is
		// therefore well over 90 s, after which "not finished" fails the caller's assertion.
		for (int i = 0; i < 900; i++) {
			dropDetails();
			ResultSet rs = DBUtils.executeQuery("SELECT RLT_FLAG, CR_STATUS, FAIL_TYPE, RUN_COUNT FROM A_RCA_FK_CTRLINFO WHERE CR_ID = ?", crId);
			rs.next();
			// Accepts status "1" or "3" as finished.
			if ("13".contains(rs.getString(2))) {
				return rs.getString(1) + "," + rs.getString(2) + "," + (rs.getString(3) == null ? "" : rs.getString(3)) + "," + rs.getString(4);
			}
		}
		return "not finished";
	}

	/**
	 * A_RCA_CTRLINFO_DETAIL's MERGE does not run on MariaDB, and HighDetail2DB puts each detail
	 * back and tries it again at once: drop them, so that it rests.
	 */
	private static void dropDetails() throws InterruptedException {
		// Stops only after 100 consecutive checks find the queue empty. Any non-empty check resets
		// the counter to 0.
		for (int quiet = 0; quiet < 100; quiet = HighQueueProcessor.disposedToDoOrdersDetail.isEmpty() ? quiet + 1 : 0) {
			HighQueueProcessor.disposedToDoOrdersDetail.clear();
			Thread.sleep(1);
		}
	}

	private static String logs(String crId) throws Exception {
		// Only type '02' log entries are read, in ID order, so the list follows the order of the
		// runs.
		ResultSet rs = DBUtils.executeQuery("SELECT FAIL_MEMO FROM A_REMOTE_CRT_LOG WHERE CR_ID = ? AND CR_TYPE = '02' ORDER BY ID", crId);
		List<String> memos = new ArrayList<String>();
		while (rs.next()) {
			memos.add(rs.getString(1));
		}
		return memos.toString();
	}
}
