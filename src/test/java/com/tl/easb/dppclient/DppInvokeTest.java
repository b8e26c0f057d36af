/*
 * Calls each DppInvoke entry point against a local HTTP server on the port of the configured
 * restLink, then checks what the server received and what DPP_JOB_LOG holds. setUp clears the job
 * log and seeds terminal HJ-T1 with one S_SIM_FLOW_TEMP row. tearDown removes that row and stops
 * the server left in the field. One test uses RestJobServer, which writes each submitted job to a
 * temp file. Another answers with an empty result, then stops the server so the next call gets no
 * answer.
 */
package com.tl.easb.dppclient;

import static org.junit.Assert.assertEquals;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.sun.net.httpserver.HttpServer;
import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.facade.RestJobServer;
import com.tl.dpp.datarate.model.JobExecuteResult;
import com.tl.dppclient.datarate.job.DailyDataRateStatDriver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DppInvokeTest {
	/**
	 * Taken from config, so the servers bind where DppInvoke sends its requests.
	 */
	private static final int PORT = URI.create(ConfigurationMgr.getConfig().get("restLink")).getPort();
	/**
	 * tearDown stops it only when it is not null, so a test that stops it itself sets it to null.
	 */
	private HttpServer server;

	private static int count(String sql) throws Exception {
		ResultSet rs = DBUtils.executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Before
	public void setUp() {
		DBUtils.executeUpdate("DELETE FROM DPP_JOB_LOG");
		DBUtils.executeUpdate("DELETE FROM S_SIM_FLOW WHERE AREA_CODE = '9913'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_RUN WHERE TERMINAL_ID = 'HJ-T1'");
		DBUtils.executeUpdate("DELETE FROM D_SIM WHERE TERMINAL_ID = 'HJ-T1'");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR) VALUES ('HJ-T1', '9913', '31')");
		DBUtils.executeUpdate("INSERT INTO D_SIM (TERMINAL_ID, SIM_NO) VALUES ('HJ-T1', 'SIM-HJ-1')");
		// Same area 9913 and address 31 as the R_TMNL_RUN row. The test expects 2.5 to arrive in
		// S_SIM_FLOW under HJ-T1's SIM number and this table to be emptied.
		DBUtils.executeUpdate("INSERT INTO S_SIM_FLOW_TEMP VALUES ('9913', '31', '2026/12/01', 2.5)");
	}

	@After
	public void tearDown() {
		DBUtils.executeUpdate("DELETE FROM S_SIM_FLOW_TEMP WHERE AREA_CODE = '9913'");
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void everyCallSubmitsItsJobWithTheEmptyArgsAndLogsItsResultAndSimFlowRunsTheProcedure() throws Exception {
		Path record = Files.createTempFile("jobs", ".log");
		// The second argument is the file that receives one line per submitted job.
		server = RestJobServer.start(PORT, record.toString());

		DppInvoke.simFlow();
		DppInvoke.dgDetail();
		DppInvoke.dayEnergy();
		DppInvoke.monthEnergy();
		DppInvoke.lostPqDay();
		DppInvoke.lostPqMon();
		DppInvoke.mpCurCurve();
		DppInvoke.mpEnergyCurve();
		DppInvoke.mpFactorCurve();
		DppInvoke.mpPowerCurve();
		DppInvoke.mpReadCurve();
		DppInvoke.mpVolCurve();
		DppInvoke.integrityRate();

		List<String> jobs = new ArrayList<String>();
		for (String line : Files.readAllLines(record)) {
			// Fields are tab-separated: job name, path, args. args must be the two quote
			// characters, and the path must begin with the 14 characters "/opt/dpp/jobs/".
			String[] fields = line.split("\t");
			assertEquals(line, "\"\"", fields[2]);
			assertEquals(line, "/opt/dpp/jobs/", fields[1].substring(0, 14));
			jobs.add(fields[0]);
		}
		// Compared as a list, so the jobs must arrive in call order, with simFlow submitting
		// DailyDataRateStat first.
		assertEquals(Arrays.asList("DailyDataRateStat", "DgDetailAndStat", "DayEnergyCalculation", "MonthEnergyCalculation",
				"LostpqDayServer", "LostpqMonServer", "MpCurCurveServer", "MpEnergyCurveServer", "MpFactorCurveServer",
				"MpPowerCurveServer", "MpReadCurveServer", "MpVolCurveServer", "IntegrityRate"), jobs);
		assertEquals(13, count("SELECT COUNT(*) FROM DPP_JOB_LOG WHERE STATE = 'SUCCEEDED'"));
		assertEquals(1, count("SELECT COUNT(*) FROM DPP_JOB_LOG WHERE JOB_NAME = 'IntegrityRate'"));
		assertEquals(1, count("SELECT COUNT(*) FROM S_SIM_FLOW WHERE SIM_NO = 'SIM-HJ-1' AND DAY_FLOW = 2.5"));
		assertEquals(0, count("SELECT COUNT(*) FROM S_SIM_FLOW_TEMP"));

		// The surrounding spaces of the argument are expected to be trimmed.
		JobExecuteResult result = DailyDataRateStatDriver.submit(" 20141208 ");
		assertEquals("DailyDataRateStat", result.getJobName());
		assertEquals("20141208", result.getArgs());
	}

	@Test
	public void anEmptyResultOrNoAnswerLogsNothing() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			// A 200 reply whose result field is empty.
			byte[] body = "{\"logName\":\"none\",\"result\":\"\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		DppInvoke.dayEnergy();
		assertEquals(0, count("SELECT COUNT(*) FROM DPP_JOB_LOG"));

		// Once the server is stopped the port has no listener, so the second call gets no answer;
		// neither call may add a log row.
		server.stop(0);
		server = null;
		DppInvoke.dayEnergy();
		assertEquals(0, count("SELECT COUNT(*) FROM DPP_JOB_LOG"));
	}

	@Test
	public void theJUnitMainRunsTheFlowProcedureThroughTheDataSourceBean() throws Exception {
		// Fully qualified because the org.junit.Test annotation holds the same simple name.
		new com.tl.easb.dppclient.Test().test();

		assertEquals(1, count("SELECT COUNT(*) FROM S_SIM_FLOW WHERE SIM_NO = 'SIM-HJ-1' AND AREA_CODE = '9913'"));
		assertEquals(0, count("SELECT COUNT(*) FROM S_SIM_FLOW_TEMP"));
	}
}
