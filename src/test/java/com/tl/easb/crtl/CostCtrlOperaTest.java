/*
 * Tests control order handling against A_RCA_CTRLINFO, A_RCA_FK_CTRLINFO, A_REMOTE_CRT_LOG and the
 * FEP Redis keys of terminal 9909_98. clean() runs before and after each test and also empties the
 * static QueueProcessor queue, which would otherwise carry orders into the next test.
 */
package com.tl.easb.crtl;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrlLogs;
import com.tl.easb.crtl.model.CostCtrl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CostCtrlOperaTest {

	@Before
	@After
	public void clean() {
		// 'D9_' matches D, 9 and exactly one more character, so D91 to D93 go and longer ids stay.
		DBUtils.executeUpdate("DELETE FROM A_RCA_CTRLINFO WHERE CR_ID LIKE 'D9_'");
		DBUtils.executeUpdate("DELETE FROM A_RCA_FK_CTRLINFO WHERE CR_ID LIKE 'H9_'");
		DBUtils.executeUpdate("DELETE FROM A_REMOTE_CRT_LOG WHERE CR_ID LIKE 'H9_'");
		JedisFactory.getInstance().del("FEP:TMNL:9909_98", "FEP:SENT:9909_98");
		QueueProcessor.disposedToDoOrdersQueue.clear();
	}

	@Test
	public void issuedOrdersAreQueuedAndAllOrdersOfARepeatedMeterCancelled() throws Exception {
		List<CostCtrl> orders = new ArrayList<CostCtrl>();
		for (String order : new String[] { "D91,MA", "D92,MB", "D93,MB" }) {
			DBUtils.executeUpdate("INSERT INTO A_RCA_CTRLINFO (CR_ID, METER_ID, RUN_STATUS, RUN_COUNT) VALUES (?, ?, '50', 0)",
					(Object[]) order.split(","));
			CostCtrl ctrl = new CostCtrl();
			ctrl.setCrId(order.split(",")[0]);
			ctrl.setMeterId(order.split(",")[1]);
			orders.add(ctrl);
		}
		try (Connection conn = DBUtils.getConnection()) {
			new CostCtrlOpera().disposeToDoOrders(conn, orders);
		}

		ResultSet rs = DBUtils.executeQuery("SELECT CR_ID || RUN_STATUS || RUN_COUNT || RLT_FLAG FROM A_RCA_CTRLINFO WHERE CR_ID LIKE 'D9_' ORDER BY CR_ID");
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			rows.add(rs.getString(1));
		}
		// Each row joins CR_ID, RUN_STATUS, RUN_COUNT and RLT_FLAG: D91 becomes 51/1/1, while both
		// orders of the repeated meter MB become 52/1/0, as in D92+52+1+0 = D925210.
		assertEquals("[D91511, D925210, D935210]", rows.toString());
		assertEquals(1, QueueProcessor.disposedToDoOrdersQueue.size());
		assertEquals("D91", QueueProcessor.disposedToDoOrdersQueue.peek().getCrId());
	}

	/**
	 * The high-voltage twins: an order of a point that has a succeeded one waits; the other is
	 * sent, its switch state asked and the order finished.
	 */
	@Test
	public void highOrdersAreSentAndFinishedUnlessTheirPointHasSucceeded() throws Exception {
		Jedis jedis = JedisFactory.getInstance();
		jedis.hset("FEP:TMNL:9909_98", "5_4", "01");
		jedis.hset("FEP:TMNL:9909_98", "12_9", "00");
		// H91 on point CPH1 has already succeeded (RLT_FLAG 1), so H92 on the same point must stay
		// at status 0, while H93 on CPH2 is processed.
		DBUtils.executeUpdate("INSERT INTO A_RCA_FK_CTRLINFO (CR_ID, CP_NO, TERMINAL_ID, AREA_CODE, TERMINAL_ADDR, SWITCH_NO,"
				+ " TYPE_CODE, RLT_FLAG, CR_STATUS, RUN_COUNT) VALUES ('H91', 'CPH1', 'TH1', '9909', '98', '1', '04', '1', '1', 1),"
				+ " ('H92', 'CPH1', 'TH2', '9909', '98', '1', '04', NULL, '0', 0), ('H93', 'CPH2', 'TH3', '9909', '98', '1', '04', NULL, '0', 0)");
		// Daemon threads, so these loops cannot keep the JVM alive after the tests end.
		for (Runnable loop : new Runnable[] { () -> new HighCostCtrlOpera().addToDoOrders(), () -> new HighFrontEndProc().frontEndProc() }) {
			Thread thread = new Thread(loop);
			thread.setDaemon(true);
			thread.start();
		}
		String rows = "";
		// Polls every 100 ms for up to about 10 s until H93 reads status 1, flag 1, run count 1.
		for (int i = 0; i < 100 && !rows.endsWith("H93111"); i++) {
			Thread.sleep(100);
			ResultSet rs = DBUtils.executeQuery("SELECT GROUP_CONCAT(CR_ID || CR_STATUS || RLT_FLAG || RUN_COUNT ORDER BY CR_ID)"
					+ " FROM A_RCA_FK_CTRLINFO WHERE CR_ID IN ('H92', 'H93')");
			rs.next();
			rows = rs.getString(1);
		}
		assertEquals("H9200,H93111", rows);
		assertEquals(2, jedis.llen("FEP:SENT:9909_98").longValue());
	}

	/** Both log updates store the run time in seconds. */
	@Test
	public void logsStoreTheRunTimeInSeconds() throws Exception {
		// Both rows start five seconds back, so a time stored in seconds lands between 5 and 6
		// even if the update takes up to a second.
		DBUtils.executeUpdate("INSERT INTO A_REMOTE_CRT_LOG (ID, CR_ID, START_TIME) VALUES"
				+ " (-91, 'H94', SYSDATE() - INTERVAL 5 SECOND), (-92, 'H94', SYSDATE() - INTERVAL 5 SECOND)");
		HighCostCtrlLogs logs = new HighCostCtrlLogs();
		try (Connection conn = DBUtils.getConnection()) {
			// One logs object serves both calls; only its id selects the row each method updates.
			logs.setId(-91);
			new HighFrontEndProc().updateLogInfo(conn, logs);
			logs.setId(-92);
			new FrontEndProc().updateNewLogInfo(conn, logs);
		}
		ResultSet rs = DBUtils.executeQuery("SELECT COUNT(*) FROM A_REMOTE_CRT_LOG WHERE CR_ID = 'H94' AND EXECUTE_TIME BETWEEN 5 AND 6");
		rs.next();
		assertEquals(2, rs.getInt(1));
	}
}
