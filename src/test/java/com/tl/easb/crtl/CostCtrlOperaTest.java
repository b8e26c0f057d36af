package com.tl.easb.crtl;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.model.CostCtrl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CostCtrlOperaTest {

	@Before
	@After
	public void clean() {
		DBUtils.executeUpdate("DELETE FROM A_RCA_CTRLINFO WHERE CR_ID LIKE 'D9_'");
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
		assertEquals("[D91511, D925210, D935210]", rows.toString());
		assertEquals(1, QueueProcessor.disposedToDoOrdersQueue.size());
		assertEquals("D91", QueueProcessor.disposedToDoOrdersQueue.peek().getCrId());
	}
}
