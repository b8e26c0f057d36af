/*
 * Checks that a data-rate message copies the temp flow rows that match a terminal into S_SIM_FLOW
 * and empties the temp table. The listener starts first and the test waits for its subscription.
 * It then calls DataRateMsgHandler.main and polls for the result.
 */
package com.tl.dppclient.datarate.msg;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.system.listener.DataRateMsgListener;

import java.sql.ResultSet;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class DataRateMsgHandlerTest {

	private static int count(String sql) throws Exception {
		ResultSet rs = DBUtils.executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void messageYCopiesJoinedTempRowsAndEmptiesTheTempTable() throws Exception {
		DBUtils.executeUpdate("DELETE FROM S_SIM_FLOW WHERE AREA_CODE = '9901'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_RUN WHERE TERMINAL_ID = 'DR-T1'");
		DBUtils.executeUpdate("DELETE FROM D_SIM WHERE TERMINAL_ID = 'DR-T1'");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR) VALUES ('DR-T1', '9901', '11')");
		DBUtils.executeUpdate("INSERT INTO D_SIM (TERMINAL_ID, SIM_NO) VALUES ('DR-T1', 'SIM-DR-1')");
		// Only the row with terminal address 11 has a matching run and SIM row; the address-12 row
		// is dropped, yet both must leave the temp table.
		DBUtils.executeUpdate("INSERT INTO S_SIM_FLOW_TEMP VALUES ('9901', '11', '2026/12/01', 2.5)");
		DBUtils.executeUpdate("INSERT INTO S_SIM_FLOW_TEMP VALUES ('9901', '12', '2026/12/01', 1.0)");

		new DataRateMsgListener().onInit(null);
		Jedis jedis = JedisFactory.getInstance();
		try {
			// Polls up to 200 times at 50 ms, about 10 s, until the topic reports a subscriber;
			// Redis pub/sub keeps no messages, so anything published earlier would be lost.
			for (int i = 0; i < 200 && jedis.pubsubNumSub(DataRateMsgHandler.topic).get(DataRateMsgHandler.topic).equals("0"); i++) {
				Thread.sleep(50);
			}
		} finally {
			jedis.disconnect();
		}
		DataRateMsgHandler.main(new String[0]);

		for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM S_SIM_FLOW_TEMP") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, count("SELECT COUNT(*) FROM S_SIM_FLOW_TEMP"));
		assertEquals(1, count("SELECT COUNT(*) FROM S_SIM_FLOW WHERE AREA_CODE = '9901'"));
		assertEquals(1, count("SELECT COUNT(*) FROM S_SIM_FLOW WHERE SIM_NO = 'SIM-DR-1' AND TERMINAL_ADDR = '11' AND DAY_FLOW = 2.5"));
	}
}
