/*
 * Runs the NewCostCtrlExec threads against BR_RCA_CTRLINFO rows whose CR_ID starts with N6-, which
 * clean() removes before and after the class. Each test inserts VALUES tuples built by order() or
 * pending() after COLUMNS, and awaitStatus polls row() until CR_STATUS matches. The threads keep
 * running across all tests, so a test may insert rows while orders from another are still being
 * processed. Each test therefore checks only its own CR_IDs and CP_NOs.
 */
package com.tl.easb.crtl.newCtrl.exec;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the job's threads once, as startThread starts them. SG_TIME mostly lies ahead of the
 * database clock, out of reach of the monitor's one-hour close.
 */
public class NewCostCtrlExecTest {

	/**
	 * The column order must match the tuple that order() builds; status, run count and write time
	 * come last.
	 */
	private static final String COLUMNS = "INSERT INTO BR_RCA_CTRLINFO (CR_ID, CP_NO, CRT_MODE, PRI, TERMINAL_ID, AREA_CODE, TERMINAL_ADDR, SHARD_NO, SG_TIME, UP_FLAG, CR_STATUS, RUN_COUNT, WRITE_TIME) VALUES ";
	private static final String AHEAD = "SYSDATE() + INTERVAL 30 MINUTE";

	/**
	 * sgTime and writeTime go in unquoted, so callers pass SQL such as "NULL" or "SYSDATE() -
	 * INTERVAL 10 MINUTE". PRI is fixed at 1, and TERMINAL_ID is "T-" plus the CR_ID, e.g.
	 * T-N6-J1.
	 */
	private static String order(String crId, String cpNo, String mode, String sgTime, String upFlag, String status, int runCount, String writeTime) {
		return "('" + crId + "', '" + cpNo + "', '" + mode + "', 1, 'T-" + crId + "', '3301', '0001', '00', " + sgTime + ", '"
				+ upFlag + "', '" + status + "', " + runCount + ", " + writeTime + ")";
	}

	private static String pending(String crId, String cpNo, String mode) {
		// An order that has not started: SG_TIME thirty minutes ahead, UP_FLAG 0, status 01, run
		// count 0, no write time.
		return order(crId, cpNo, mode, AHEAD, "0", "01", 0, "NULL");
	}

	/**
	 * Joins seven columns with commas, and StringBuilder.append turns SQL NULL into "null", e.g.
	 * "04,1,1,null,成功,01,01". The result of rs.next() is ignored, so a missing row fails inside
	 * getString.
	 */
	private static String row(String crId) throws Exception {
		ResultSet rs = DBUtils.executeQuery("SELECT CR_STATUS, RUN_COUNT, RLT_FLAG, FAIL_TYPE, FAIL_MEMO, CURRENT_PLATFORM, FINAL_PLATFORM FROM BR_RCA_CTRLINFO WHERE CR_ID = ?", crId);
		rs.next();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 7; i++) {
			text.append(i > 1 ? "," : "").append(rs.getString(i));
		}
		return text.toString();
	}

	private static String awaitStatus(String crId, String status) throws Exception {
		// Polls every 100 ms for up to 300 tries, about 30 s, then returns the row whether or not
		// it matched. The comma appended to status makes the prefix cover the whole CR_STATUS
		// field.
		for (int i = 0; i < 300 && !row(crId).startsWith(status + ","); i++) {
			Thread.sleep(100);
		}
		return row(crId);
	}

	@BeforeClass
	public static void start() {
		// Cleaning before startThread keeps leftovers from an aborted run from being executed by
		// the threads.
		clean();
		NewCostCtrlExec.startThread();
	}

	@AfterClass
	public static void clean() {
		DBUtils.executeUpdate("DELETE FROM BR_RCA_CTRLINFO WHERE CR_ID LIKE 'N6-%'");
		DBUtils.executeUpdate("DELETE FROM BR_REMOTE_CRT_LOG WHERE CR_ID LIKE 'N6-%'");
	}

	@Test
	public void pendingOrdersAreRunToSuccess() throws Exception {
		// N6-J2 and N6-J3 share CP_NO N6-CPJ2 with different CRT_MODE values. N6-J4 has UP_FLAG 1
		// and is expected to keep its initial values.
		DBUtils.executeUpdate(COLUMNS + pending("N6-J1", "N6-CPJ1", "01") + "," + pending("N6-J2", "N6-CPJ2", "01") + ","
				+ pending("N6-J3", "N6-CPJ2", "02") + "," + order("N6-J4", "N6-CPJ4", "01", AHEAD, "1", "01", 0, "NULL"));
		for (String crId : new String[] { "N6-J1", "N6-J2", "N6-J3" }) {
			assertEquals("04,1,1,null,成功,01,01", awaitStatus(crId, "04"));
		}
		assertEquals("01,0,null,null,null,null,null", row("N6-J4"));
		// twelve more, once the threads run: none is finished before the scan marks it
		StringBuilder more = new StringBuilder(COLUMNS);
		// One INSERT carrying twelve tuples, N6-J5 to N6-J16.
		for (int i = 5; i <= 16; i++) {
			more.append(i > 5 ? "," : "").append(pending("N6-J" + i, "N6-CPJ" + i, "01"));
		}
		DBUtils.executeUpdate(more.toString());
		for (int i = 5; i <= 16; i++) {
			assertEquals("04,1,1,null,成功,01,01", awaitStatus("N6-J" + i, "04"));
		}
	}

	@Test
	public void aDueOrderIsRunAndLogged() throws Exception {
		DBUtils.executeUpdate(COLUMNS + order("N6-D1", "N6-CPD1", "01", "SYSDATE() - INTERVAL 10 MINUTE", "0", "01", 0, "NULL"));
		assertEquals("04", awaitStatus("N6-D1", "04").substring(0, 2));
		// The log row is keyed by CRID_N, which is the CR_ID plus "_1". The loop polls up to 100
		// times at 100 ms until both times are set.
		String log = "SELECT COUNT(*) FROM BR_REMOTE_CRT_LOG WHERE CRID_N = 'N6-D1_1' AND START_TIME IS NOT NULL AND END_TIME IS NOT NULL";
		int found = 0;
		for (int i = 0; i < 100 && found == 0; i++) {
			Thread.sleep(100);
			ResultSet rs = DBUtils.executeQuery(log);
			rs.next();
			found = rs.getInt(1);
		}
		assertEquals(1, found);
	}

	@Test
	public void aCpNoWithAnOrderInProgressWaits() throws Exception {
		// N6-B0 is already at 02 and shares CP_NO N6-CPB with N6-B1. N6-B2 uses another CP_NO;
		// once it reaches 04, the threads have passed over the pending rows, and N6-B1 must still
		// be at 01.
		DBUtils.executeUpdate(COLUMNS + order("N6-B0", "N6-CPB", "01", "SYSDATE() - INTERVAL 10 MINUTE", "0", "02", 1, "SYSDATE()") + ","
				+ pending("N6-B1", "N6-CPB", "01") + "," + pending("N6-B2", "N6-CPB2", "01"));
		awaitStatus("N6-B2", "04");
		assertEquals("01", row("N6-B1").substring(0, 2));
		// Setting N6-B0 to 04 by hand frees the CP_NO, after which N6-B1 is expected to run.
		DBUtils.executeUpdate("UPDATE BR_RCA_CTRLINFO SET CR_STATUS = '04' WHERE CR_ID = 'N6-B0'");
		assertEquals("04", awaitStatus("N6-B1", "04").substring(0, 2));
	}

	@Test
	public void powerCutOrdersArePassedOverAfterTenToSix() throws Exception {
		// Reads the database clock, not the JVM's, because the threads compare against it. It
		// returns 1 from 17:50 onward.
		String clock = "SELECT CASE WHEN DATE_FORMAT(SYSDATE(), '%H%i') >= '1750' THEN 1 ELSE 0 END FROM dual";
		ResultSet before = DBUtils.executeQuery(clock);
		before.next();
		// N6-C1 has CRT_MODE 03. N6-C2, with mode 01, marks that the threads have passed over the
		// new rows.
		DBUtils.executeUpdate(COLUMNS + pending("N6-C1", "N6-CPC1", "03") + "," + pending("N6-C2", "N6-CPC2", "01"));
		awaitStatus("N6-C2", "04");
		ResultSet after = DBUtils.executeQuery(clock);
		after.next();
		// If 17:50 passed while the test was waiting, the expected outcome is unknown, so the test
		// is skipped rather than failed.
		Assume.assumeTrue(before.getInt(1) == after.getInt(1));
		if (after.getInt(1) == 1) {
			assertEquals("03,0,null,6,停电命令无效（17：50之后停电工单不执行）,null,null", row("N6-C1"));
		} else {
			assertEquals("04", awaitStatus("N6-C1", "04").substring(0, 2));
		}
	}

	@Test
	public void theMonitorResetsOrdersLeftInProgress() throws Exception {
		String stale = "SYSDATE() - INTERVAL 10 MINUTE";
		// N6-M1 and N6-M2 both have a WRITE_TIME ten minutes old, with run counts 1 and 16;
		// N6-M3's write time is two minutes old. Only N6-M1 is expected back at 01 with the
		// timeout fail type, while N6-M2 and N6-M3 stay at 02.
		DBUtils.executeUpdate(COLUMNS + order("N6-M1", "N6-CPM1", "01", AHEAD, "1", "02", 1, stale) + ","
				+ order("N6-M2", "N6-CPM2", "01", AHEAD, "1", "02", 16, stale) + ","
				+ order("N6-M3", "N6-CPM3", "01", AHEAD, "1", "02", 1, "SYSDATE() - INTERVAL 2 MINUTE"));
		assertEquals("01,1,0,10,单条工单执行超时,null,null", awaitStatus("N6-M1", "01"));
		assertEquals("02", row("N6-M2").substring(0, 2));
		assertEquals("02", row("N6-M3").substring(0, 2));
	}
}
