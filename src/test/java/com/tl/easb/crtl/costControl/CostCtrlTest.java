/*
 * Integration tests of the expense control flow on BR_RCA_CTRLINFO and its detail table, driven
 * through ExpenseCtrlListener, StaticProcessor and Detail2DB with the FEE: Redis keys. setUp and
 * tearDown remove rows by shard, I5T for orders and I5 for details, and remove Redis entries for
 * I5- ids. Shared lists are trimmed entry by entry by substring match. row() and waitFor() let the
 * asynchronous tests poll an order as a "status/runCount/result" string.
 */
package com.tl.easb.crtl.costControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.crtl.newCtrl.NewQueueProcessor;
import com.tl.easb.crtl.newCtrl.model.CostCtrlDetail;
import com.tl.easb.system.listener.ExpenseCtrlListener;
import com.tl.easb.utils.DateUtil;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CostCtrlTest {
	private Jedis jedis;

	@Before
	public void setUp() {
		jedis = JedisFactory.getInstance();
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO WHERE SHARD_NO = 'I5T'");
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO_DETAIL WHERE SHARD_NO = 'I5'");
		jedis.hdel("FEE:UPDT", "I5-T1", "I5-T2", "I5-B1");
	}

	@After
	public void tearDown() {
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO WHERE SHARD_NO = 'I5T'");
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO_DETAIL WHERE SHARD_NO = 'I5'");
		jedis.del("FEE:GROUP:I5-T3_null", "FEE:GROUP:I5-B1_9", "FEE:GROUP:I5-B2_9", "FEE:TMNL:INTERVAL");
		jedis.hdel("FEE:UPDT", "I5-T1", "I5-T2", "I5-B1");
		jedis.hdel("FEE:STOP", "I5-STOP");
		for (String key : new String[] { "FEE:RECEIVE", "FEE:FAIL:JUMP:BR_RCA_CTRLINFO" }) {
			for (String entry : jedis.lrange(key, 0, -1)) {
				if (entry.contains("I5-B")) {
					jedis.lrem(key, 0, entry);
				}
			}
		}
		jedis.disconnect();
	}

	public static String row(String crId, String shardNo, String table) throws Exception {
		ResultSet rs = DBUtils.executeQuery("SELECT CR_STATUS, RUN_COUNT, RLT_FLAG FROM " + table
				+ " WHERE CR_ID = ? AND SHARD_NO = ?", crId, shardNo);
		// A missing row gives null, and a null column prints as "null", as in "04/null/0".
		return rs.next() ? rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) : null;
	}

	public static void waitFor(String expected, String crId, String shardNo, String table) throws Exception {
		// Up to 300 polls at 100 ms, about 30 s, before the final assertion reports the last value
		// seen.
		for (int i = 0; i < 300 && !expected.equals(row(crId, shardNo, table)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, row(crId, shardNo, table));
	}

	/**
	 * Fixes priority 9, planned run count 2 and shard I5T, so the group key comes out as
	 * FEE:GROUP:<terminal>_9, for example FEE:GROUP:I5-B1_9.
	 */
	private static CostCtrl order(String crId, String terminalId, String runCount) {
		CostCtrl ctrl = new CostCtrl();
		ctrl.setCR_ID(crId);
		ctrl.setTERMINAL_ID(terminalId);
		ctrl.setPRI("9");
		ctrl.setRUN_COUNT(runCount);
		ctrl.setPLAN_RUN_COUNT("2");
		ctrl.setCTR_MODE("03");
		ctrl.setSHARD_NO("I5T");
		return ctrl;
	}

	@Test
	public void startTimesOutOldOrdersRequeuesOpenOnesAndOrdersEndInSuccessOrOnTheStopList() throws Exception {
		// SG_TIME is now plus the given hours, so -2 makes I5-OLD two hours old.
		String insert = "INSERT INTO BR_RCA_CTRLINFO (CR_ID, CR_STATUS, TERMINAL_ID, SG_TIME, SHARD_NO) VALUES (?, '01', ?, SYSDATE() + INTERVAL ? HOUR, 'I5T')";
		DBUtils.executeUpdate(insert, "I5-RQ", "I5-T3", 0);
		DBUtils.executeUpdate(insert, "I5-OLD", "I5-T4", -2);

		// Starting the listener at once times out I5-OLD (status 04, result 0); I5-RQ, with a
		// current time, is requeued and later reaches 02.
		new ExpenseCtrlListener().onInit(null);
		assertEquals("04/null/0", row("I5-OLD", "I5T", "BR_RCA_CTRLINFO"));
		DBUtils.executeUpdate(insert, "1076", "I5-T1", 0);
		DBUtils.executeUpdate(insert, "I5-STOP", "I5-T2", 0);
		jedis.hset("FEE:STOP", "I5-STOP", "1");
		// Pushed straight onto the execution list: 1076 should succeed, and I5-STOP, listed in
		// FEE:STOP, should end at status 03 without its terminal entering FEE:UPDT.
		jedis.rpush("FEE:EXEC:BR_RCA_CTRLINFO",
				"{\"CR_ID\":\"1076\",\"TERMINAL_ID\":\"I5-T1\",\"PRI\":\"1\",\"PLAN_RUN_COUNT\":\"2\",\"CTR_MODE\":\"03\",\"SHARD_NO\":\"I5T\"}",
				"{\"CR_ID\":\"I5-STOP\",\"TERMINAL_ID\":\"I5-T2\",\"PRI\":\"2\",\"RUN_COUNT\":\"1\",\"PLAN_RUN_COUNT\":\"2\",\"CTR_MODE\":\"03\",\"SHARD_NO\":\"I5T\"}");

		// No row exists for this id; only the draining of the cancel list is checked.
		jedis.rpush("FEE:CANCEL:BR_RCA_CTRLINFO", "{\"CR_ID\":\"I5-CANCEL\"}");
		waitFor("02/1/null", "I5-RQ", "I5T", "BR_RCA_CTRLINFO");
		waitFor("04/1/1", "1076", "I5T", "BR_RCA_CTRLINFO");
		waitFor("03/1/0", "I5-STOP", "I5T", "BR_RCA_CTRLINFO");
		assertNull(jedis.hget("FEE:UPDT", "I5-T2"));
		assertEquals(0L, (long) jedis.llen("FEE:CANCEL:BR_RCA_CTRLINFO"));
	}

	@Test
	public void sendHoldsBackATerminalSentToWithinTheInterval() {
		// With an interval of 10 and a send recorded just now, the order is held in its group list
		// instead of being sent.
		jedis.hset("FEE:TMNL:INTERVAL", "TIME", "10");
		jedis.hset("FEE:UPDT", "I5-B1", DateUtil.getCurrentDateTime());
		StaticProcessor.send(order("I5-B1", "I5-B1", "1"));
		assertEquals(1L, (long) jedis.llen("FEE:GROUP:I5-B1_9"));

		// Without a recent send the order goes out, leaving the group list empty and recording the
		// terminal's send time.
		jedis.del("FEE:GROUP:I5-B1_9");
		jedis.hdel("FEE:UPDT", "I5-B1");
		StaticProcessor.send(order("I5-B1", "I5-B1", "1"));
		assertEquals(0L, (long) jedis.llen("FEE:GROUP:I5-B1_9"));
		assertTrue(jedis.hexists("FEE:UPDT", "I5-B1"));
	}

	@Test
	public void failedReceiveRetriesUntilThePlannedCountThenFails() throws Exception {
		DBUtils.executeUpdate("INSERT INTO BR_RCA_CTRLINFO (CR_ID, CR_STATUS, RUN_COUNT, SHARD_NO) VALUES ('I5-B2', '02', 1, 'I5T')");
		// Run count 1 is below the planned 2, so the failure requeues a copy with count 2 and
		// leaves the row untouched.
		StaticProcessor.recieveFail(order("I5-B2", "I5-B2", "1"));
		CostCtrl retried = (CostCtrl) BytesCoverUtil.coverToValue(jedis.lpop("FEE:GROUP:I5-B2_9".getBytes()));
		assertEquals("2", retried.getRUN_COUNT());
		assertEquals("02/1/null", row("I5-B2", "I5T", "BR_RCA_CTRLINFO"));

		// At the planned count the order fails for good: result 0, count 2, a failure-list entry
		// and no requeue.
		StaticProcessor.recieveFail(retried);
		assertEquals("02/2/0", row("I5-B2", "I5T", "BR_RCA_CTRLINFO"));
		assertTrue(jedis.lrange("FEE:FAIL:JUMP:BR_RCA_CTRLINFO", 0, -1).toString().contains("I5-B2"));
		assertEquals(0L, (long) jedis.llen("FEE:GROUP:I5-B2_9"));
	}

	@Test
	public void detailsOnTheQueueAreWritten() throws Exception {
		// The writer loop runs in a daemon thread and consumes the shared static queue that the
		// detail is put on.
		Thread writer = new Thread(() -> new Detail2DB().detail2DB());
		writer.setDaemon(true);
		writer.start();
		CostCtrlDetail detail = new CostCtrlDetail();
		detail.setCrId("I5-D1");
		detail.setSetTime("2026-01-02 10:00:00");
		detail.setRunCounts("1");
		detail.setShardNo("I5");
		NewQueueProcessor.disposedToDoOrdersDetail.put(detail);
		String query = "SELECT DATA_DATE FROM BR_RCA_CTRLINFO_DETAIL WHERE CR_ID = 'I5-D1' AND SHARD_NO = 'I5'";
		for (int i = 0; i < 100 && !DBUtils.executeQuery(query).next(); i++) {
			Thread.sleep(100);
		}
		ResultSet rs = DBUtils.executeQuery(query);
		assertTrue(rs.next());
		assertEquals("2026-01-02", rs.getString(1));
	}
}
