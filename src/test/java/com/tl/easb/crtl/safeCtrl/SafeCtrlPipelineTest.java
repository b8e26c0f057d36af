/*
 * Feeds the pipeline through the Redis lists named in SafeRelevant, then reads
 * BR_WS_RCA_CTRLINFO_SIGN and BR_WS_RCA_CTRLINFO to see how far a batch got. startStages empties
 * those lists, starts the stage loops on daemon threads, and opens one encryption-machine
 * connection. Its socket number, sock, is used by sign() and by JSON pushed straight onto later
 * queues. putBatch writes the sign, order and decode rows for a batch number and queues the batch.
 * Tests then poll or sleep. Each test uses its own batch numbers, because the stages run through
 * all tests.
 */
package com.tl.easb.crtl.safeCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.safeCtrl.enc.EncryptionMachine;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The seven stages run as their callers run them, each loop on its own thread, over Redis and
 * the BR_WS_RCA_CTRLINFO* tables.
 */
public class SafeCtrlPipelineTest {

	/**
	 * Socket number from ConnectServer, parsed from the first element of its result list and set
	 * once in startStages.
	 */
	private static int sock;

	@BeforeClass
	public static void startStages() throws Exception {
		// Emptying the lists first keeps entries from an earlier run from reaching the stages.
		RedisOperation.runWithJedis((Jedis jedis) -> {
			jedis.del(SafeRelevant.FEESAFESECURITY, SafeRelevant.FEESAFECONTRAST, SafeRelevant.FEESAFEMAC1,
					SafeRelevant.FEESAFEM2, SafeRelevant.FEESAFEU2, SafeRelevant.FEESAFEM2MAC1, SafeRelevant.FEESAFEWAIT);
		});
		List<Runnable> stages = new ArrayList<Runnable>();
		stages.add(() -> new ProvingU1AndAnalysis().provingU1AndAnalysis());
		stages.add(() -> new ContrastCtrl().contrastCtrl());
		stages.add(() -> new Mac1Proving().mac1Proving());
		stages.add(() -> new M2Proving().m2Proving());
		stages.add(() -> new U2Proving().u2Proving());
		stages.add(() -> new MacM2Proving().macM2Proving());
		stages.add(() -> new WaitImportFeeAndUpdateDb().waitImportFeeAndUpdateDb());
		for (Runnable stage : stages) {
			Thread t = new Thread(stage);
			// The stage loops do not return; daemon threads let the JVM exit after the tests.
			t.setDaemon(true);
			t.start();
		}
		// get(0) throws NullPointerException if ConnectServer returns null, as
		// EncryptionMachineTest shows it does for a port with no machine.
		sock = Integer.valueOf((String) EncryptionMachine.getInstance().ConnectServer("127.0.0.1", 19109, 1000).get(0));
	}

	private static String sign(String text) {
		// The tests rebuild expected MACs and M2 values by signing text composed the same way the
		// orders are composed.
		return (String) EncryptionMachine.getInstance().Sjj_SignData(sock, text).get(0);
	}

	/**
	 * Puts a batch row, its orders (the second unlike its decode row; each with the MAC given, or
	 * signed where it is null) and the batch on the queue.
	 */
	private static void putBatch(int batch, String appSign, String givenMac) {
		// Deleting the batch's rows from all four tables first makes putBatch repeatable for the
		// same number.
		DBUtils.executeUpdate("DELETE FROM BR_WS_RCA_CTRLINFO_SIGN WHERE CR_BATCH_NO = ?", batch);
		DBUtils.executeUpdate("DELETE FROM BR_WS_RCA_CTRLINFO WHERE CR_BATCH_NO = ?", batch);
		DBUtils.executeUpdate("DELETE FROM BR_WS_RCA_CTRLINFO_DECODE WHERE CR_BATCH_NO = ?", batch);
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO WHERE CR_BATCH_NO = ?", batch);
		DBUtils.executeUpdate("INSERT INTO BR_WS_RCA_CTRLINFO_SIGN (CR_BATCH_NO, SHARD_NO, CURRENT_STATUS) VALUES (?, '1', '01')", batch);
		List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 2; i++) {
			// CR_IDs are batch*10+1 and batch*10+2, e.g. 910011 and 910012 for batch 91001.
			int crId = batch * 10 + i;
			// The signed text is CR_ID|CP_NO|ORG_NO|CONS_NO|METER_ID, e.g.
			// "910011|CP1|3401|C1|M1".
			String mac = givenMac != null ? givenMac : sign(crId + "|CP" + i + "|3401|C" + i + "|M" + i);
			DBUtils.executeUpdate("INSERT INTO BR_WS_RCA_CTRLINFO (CR_BATCH_NO, CR_ID, CP_NO, ORG_NO, CONS_NO, TERMINAL_ID,"
					+ " METER_ID, MAC, SHARD_NO) VALUES (?, ?, ?, '3401', ?, ?, ?, ?, '1')",
					batch, crId, "CP" + i, "C" + i, "" + (700 + i), "M" + i, mac);
			// The decode row has CONS_NO C1 for the first order but OTHER for the second, whose
			// info row says C2. TER_METER_ID is 701 or 702, the info row's TERMINAL_ID.
			DBUtils.executeUpdate("INSERT INTO BR_WS_RCA_CTRLINFO_DECODE (CR_BATCH_NO, CR_ID, CP_NO, ORG_NO, CONS_NO,"
					+ " TER_METER_ID, MAC, SHARD_NO) VALUES (?, ?, ?, '3401', ?, ?, ?, '1')",
					batch, crId, "CP" + i, i == 1 ? "C1" : "OTHER", 700 + i, mac);
			Map<String, Object> order = new HashMap<String, Object>();
			order.put("CR_ID", crId);
			order.put("SHARD_NO", "1");
			order.put("CP_NO", "CP" + i);
			order.put("ORG_NO", "3401");
			order.put("CONS_NO", "C" + i);
			order.put("METER_ID", "M" + i);
			order.put("MAC", mac);
			orders.add(order);
		}
		// APP_SIGN is what the caller signed as CR_BATCH_NO|SYS_USER_NO|PLAN_EXEC_DATE|NUM|MEMO,
		// and the orders travel under infoList.
		Map<String, Object> sign = new HashMap<String, Object>();
		sign.put("CR_BATCH_NO", batch);
		sign.put("SHARD_NO", "1");
		sign.put("SYS_USER_NO", "u1");
		sign.put("PLAN_EXEC_DATE", "2026-12-17");
		sign.put("NUM", "2");
		sign.put("MEMO", "m");
		sign.put("APP_SIGN", appSign);
		sign.put("USER_CERT", "cert1");
		sign.put("USER_CERT2", "cert2");
		sign.put("infoList", orders);
		final String json = JSON.toJSONString(sign);
		RedisOperation.runWithJedis((Jedis jedis) -> {
			jedis.rpush(SafeRelevant.FEESAFESECURITY, json);
		});
	}

	private static String status(int batch) throws Exception {
		// rs.next() is not checked, so the sign row must exist.
		ResultSet rs = DBUtils.executeQuery("SELECT CURRENT_STATUS FROM BR_WS_RCA_CTRLINFO_SIGN WHERE CR_BATCH_NO = ?", batch);
		rs.next();
		return rs.getString(1);
	}

	private static Map<String, Object> order(int crId) throws Exception {
		// resultSetToListMap gives one map per row; get(0) is the only row for the CR_ID.
		return DBUtils.resultSetToListMap(DBUtils.executeQuery(
				"SELECT CHECK_STATUS, MAC_CHECK, M2, M2_CHECK FROM BR_WS_RCA_CTRLINFO WHERE CR_ID = ?", crId), false).get(0);
	}

	@Test
	public void batchIsVerifiedSignedAndClosed() throws Exception {
		// A batch whose every order fails goes no further and stops no later batch.
		putBatch(91003, sign(91003 + "|u1|2026-12-17|2|m"), "00000000");
		// Nor does a batch without orders on the U2 queue.
		RedisOperation.runWithJedis((Jedis jedis) -> {
			// This JSON carries the live sock and an empty infoList, and enters the pipeline at
			// the U2 queue directly.
			jedis.rpush(SafeRelevant.FEESAFEU2, "{\"CR_BATCH_NO\":91004,\"SHARD_NO\":\"1\",\"sock\":" + sock + ",\"infoList\":[]}");
		});
		int batch = 91001;
		putBatch(batch, sign(batch + "|u1|2026-12-17|2|m"), null);
		// Polls once a second, for up to 150 s, until the sign row reaches 09.
		for (int i = 0; i < 150 && !"09".equals(status(batch)); i++) {
			Thread.sleep(1000);
		}
		assertEquals("09", status(batch));
		Map<String, Object> first = order(batch * 10 + 1);
		assertEquals("00", first.get("CHECK_STATUS"));
		assertEquals("00", first.get("MAC_CHECK"));
		// The expected M2 is the signature over the order text with the order's own MAC appended
		// after a final bar.
		assertEquals(sign(batch * 10 + 1 + "|CP1|3401|C1|M1|" + sign(batch * 10 + 1 + "|CP1|3401|C1|M1")), first.get("M2"));
		assertEquals("00", first.get("M2_CHECK"));
		// BR_RCA_CTRLINFO is queried with the CR_ID as text.
		ResultSet copy = DBUtils.executeQuery("SELECT CR_STATUS FROM BR_RCA_CTRLINFO WHERE CR_ID = ?", "" + (batch * 10 + 1));
		assertTrue(copy.next());
		assertEquals("01", copy.getString(1));
		// The order unlike its decode row is dropped after the comparison.
		Map<String, Object> second = order(batch * 10 + 2);
		assertEquals("01", second.get("CHECK_STATUS"));
		assertNull(second.get("MAC_CHECK"));
		assertNull(second.get("M2"));
	}

	@Test
	public void failedU1VerificationStopsTheBatch() throws Exception {
		int batch = 91002;
		// APP_SIGN is a fixed value rather than a machine signature, and the batch is expected to
		// stay at 01 with its first order unchecked.
		putBatch(batch, "00000000", null);
		// Waits up to 30 s for FEESAFESECURITY to drain. The extra 3 s then lets the first stage
		// finish with the batch before the status is read.
		for (int i = 0; i < 30 && RedisOperation.runWithJedis((Jedis jedis) -> jedis.llen(SafeRelevant.FEESAFESECURITY)) > 0; i++) {
			Thread.sleep(1000);
		}
		Thread.sleep(3000);
		assertEquals("01", status(batch));
		assertNull(order(batch * 10 + 1).get("CHECK_STATUS"));
	}

	@Test
	public void batchStaysQueuedWhileTheMachineDoesNotInitialise() throws Exception {
		// Socket 250 rather than the shared sock.
		final String json = "{\"CR_BATCH_NO\":91005,\"SHARD_NO\":\"1\",\"sock\":250,\"infoList\":[]}";
		RedisOperation.runWithJedis((Jedis jedis) -> {
			jedis.rpush(SafeRelevant.FEESAFEM2MAC1, json);
		});
		// After 12 s the JSON must still be queued. lrem returns 1 only if exactly one copy was
		// there, and it also removes that copy.
		Thread.sleep(12000);
		assertEquals(Long.valueOf(1), RedisOperation.runWithJedis((Jedis jedis) -> jedis.lrem(SafeRelevant.FEESAFEM2MAC1, 0, json)));
	}

	@Test
	public void failedUpdatesLeaveNoConnectionOpen() throws Exception {
		// Counts every session of user easb, including those of the stage threads. So the check
		// allows stage activity and only requires fewer than five new sessions.
		String count = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'easb'";
		ResultSet before = DBUtils.executeQuery(count);
		before.next();
		for (int i = 0; i < 5; i++) {
			// NO_SUCH_COLUMN makes each update fail; five calls that each left a connection open
			// would add five sessions.
			SafeRelevant.updateInfoProvingStatus("NO_SUCH_COLUMN", "00", 1, "1");
		}
		ResultSet after = DBUtils.executeQuery(count);
		after.next();
		assertTrue(after.getInt(1) < before.getInt(1) + 5);
	}
}
