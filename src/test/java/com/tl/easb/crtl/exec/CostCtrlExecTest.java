/*
 * Runs the cost control executor end to end with three pending orders for meters M91 to M93 and
 * four waiting orders C94 to C97. The meters' ciphered answers are placed in the terminals'
 * FEP:TMNL hashes beforehand. CostCtrlExec.startThread is called and the test polls until each
 * order finishes. clean() removes the C91 to C97 rows and keys before and after each test.
 */
package com.tl.easb.crtl.exec;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.crtl.safeCtrl.enc.GetEncryptionMachine;

import java.sql.ResultSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CostCtrlExecTest {
	// meters M91..M93 behind terminals 9909_91..9909_93; 9909_93 is offline: no hash; C94..C97 wait
	private Jedis jedis = JedisFactory.getInstance();

	@Before
	@After
	public void clean() {
		for (int i = 91; i <= 97; i++) {
			jedis.del("FEP:TMNL:9909_" + i, "FEP:SENT:9909_" + i);
			DBUtils.executeUpdate("DELETE FROM A_RCA_CTRLINFO WHERE CR_ID = ?", "C" + i);
			DBUtils.executeUpdate("DELETE FROM A_REMOTE_CRT_LOG WHERE CR_ID = ?", "C" + i);
			DBUtils.executeUpdate("DELETE FROM M_OP_EXE WHERE OBJ_ID = ?", "M" + i);
		}
	}

	/**
	 * Pending orders (their last run) are scanned, issued, ciphered, sent and finished; an issued
	 * order times out after five minutes, a pending one after half an hour, and not before.
	 */
	@Test
	public void pendingOrdersAreScannedCipheredSentAndFinishedFromTheMetersAnswers() throws Exception {
		// Field 16_1 holds each meter's answer, with plain 9C for M91 and DC04 for M92; 9909_93
		// gets none, so it reads as offline.
		jedis.hset("FEP:TMNL:9909_91", "16_1", answer("M91", "9C"));
		jedis.hset("FEP:TMNL:9909_92", "16_1", answer("M92", "DC04"));
		for (int i = 91; i <= 93; i++) {
			// Each order has RUN_STATUS 50, RUN_COUNT 2 and key KEY<n>, the same key answer()
			// ciphers with.
			DBUtils.executeUpdate("INSERT INTO A_RCA_CTRLINFO (CR_ID, CP_NO, METER_ID, AREA_CODE, TERMINAL_ADDR, MESS_AUTH_PARA,"
					+ " PORT_NO, COMM_ADDR, TYPE_CMD, PRI, SET_TIME, UP_FLAG, RUN_FLAG, RUN_STATUS, RUN_COUNT) VALUES (?, ?, ?,"
					+ " '9909', ?, ?, '2', ?, '1A', 1, SYSDATE(), '0', '1', '50', 2)", "C" + i, "CP" + i, "M" + i, "" + i,
					"KEY" + i, "0000000000" + i);
		}
		String waiting = "INSERT INTO A_RCA_CTRLINFO (CR_ID, RUN_STATUS, WRITE_TIME, SET_TIME) VALUES (?, ?, SYSDATE() - INTERVAL ? SECOND, SYSDATE() - INTERVAL ? SECOND)";
		// Times move back by the given seconds: C94 was issued 10 s ago and C95 310 s ago, past
		// five minutes; C96 has been pending 10 s and C97 1810 s, past half an hour.
		DBUtils.executeUpdate(waiting, "C94", "51", 10, 0);
		DBUtils.executeUpdate(waiting, "C95", "51", 310, 0);
		DBUtils.executeUpdate(waiting, "C96", "50", 0, 10);
		DBUtils.executeUpdate(waiting, "C97", "50", 0, 1810);
		CostCtrlExec.startThread();

		// C91 succeeds with flag 1 and status 1; C92's refused answer and C93's missing terminal
		// both give flag 0, with statuses 4 and 2.
		assertEquals("1,1,,执行成功,1,170008", finish("C91", "M91"));
		assertEquals("0,4,电表拒绝执行,电表拒绝执行,4,170008", finish("C92", "M92"));
		assertEquals("0,2,终端不在线,终端不在线,2,170008", finish("C93", "M93"));
		List<String> sent = jedis.lrange("FEP:SENT:9909_91", 0, -1);
		assertEquals(1, sent.size());
		assertEquals("16,1,", sent.get(0).substring(0, 5));
		ResultSet rs = DBUtils.executeQuery("SELECT GROUP_CONCAT(CR_ID || RUN_STATUS ORDER BY CR_ID) FROM A_RCA_CTRLINFO WHERE CR_ID BETWEEN 'C94' AND 'C97'");
		rs.next();
		// Only the overdue orders change, C95 to 53 and C97 to 52, while C94 stays 51 and C96
		// stays 50.
		assertEquals("C9451,C9553,C9650,C9752", rs.getString(1));
	}

	/** The meter's answer as its terminal forwards it: the cipher of the plain text, then its MAC. */
	private static String answer(String meterId, String plain) {
		List<String> cipher = GetEncryptionMachine.getInstance().getSessionData(meterId, "KEY" + meterId.substring(1), plain, 3);
		return cipher.get(2) + cipher.get(3);
	}

	/**
	 * Waits for the order to finish: "RLT_FLAG,RUN_STATUS,FAIL_MEMO,log FAIL_MEMO,M_OP_EXE STATE,
	 * DATAITEM_ID".
	 */
	private static String finish(String crId, String meterId) throws Exception {
		// Up to 300 tries at 100 ms; a row appears only once the order has left statuses 50 and 51
		// and both its log row and M_OP_EXE row exist.
		for (int i = 0; i < 300; i++) {
			ResultSet rs = DBUtils.executeQuery("SELECT C.RLT_FLAG, C.RUN_STATUS, C.FAIL_MEMO, L.FAIL_MEMO, M.STATE, M.DATAITEM_ID"
					+ " FROM A_RCA_CTRLINFO C, A_REMOTE_CRT_LOG L, M_OP_EXE M WHERE C.CR_ID = ? AND L.CR_ID = C.CR_ID"
					+ " AND M.OBJ_ID = ? AND C.RUN_STATUS NOT IN ('50', '51')", crId, meterId);
			if (rs.next()) {
				return rs.getString(1) + "," + rs.getString(2) + "," + (rs.getString(3) == null ? "" : rs.getString(3)) + ","
						+ rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6);
			}
			Thread.sleep(100);
		}
		return "not finished";
	}
}
