/*
 * Integration tests that start the Spring context once and seed one terminal's archive rows in
 * several tables. They then hand archive-change processors a JSON message and check the effects in
 * Redis and the database. All seeded ids carry the I12- prefix, and clean() removes them before
 * and after every test because the tables and Redis keys are shared. The checks cover the OBJBZ
 * document keys, the OTS list and the D_STATUS column of the profile tables, which reads 1 after a
 * successful change and 2 after a failed save.
 */
package com.ls.athena.archiveschg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.eas.dataprocess.archiveschg.beans.ArchivesChgObject;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The archive-change processors, each handed a message as the platform hands it.
 */
public class ArchivesProcessorsTest {
	/**
	 * The Redis list the change processors write measuring-point rows to; one test stores a plain
	 * string here to make those writes fail.
	 */
	private static final String OTS = "OTS:dim_dayread_archives";
	private final Jedis jedis = JedisFactory.getInstance();

	@BeforeClass
	public static void platform() {
		// Built only for its side effects and neither kept nor closed, so it lives for the whole
		// test class.
		new ClassPathXmlApplicationContext("classpath:spring/*.xml");
	}

	@Before
	public void archives() {
		// Cleaning first clears leftovers from an aborted earlier run, which could otherwise
		// collide with these inserts.
		clean();
		DBUtils.executeUpdate("INSERT INTO R_CP (CP_NO, ORG_NO) VALUES ('I12-CP', 'I12-ORG')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_MODEL (RTUMODEL_ID, PROTOCOL_ID) VALUES ('I12-M', 'P1')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR, CP_NO, RTUMODEL_ID) VALUES ('I12-T1', '4101', '121', 'I12-CP', 'I12-M')");
		DBUtils.executeUpdate("INSERT INTO C_METER (METER_ID, COMM_ADDR1, AMMMODEL_ID) VALUES ('I12-MET', '000000000121', 'I12-AM')");
		DBUtils.executeUpdate("INSERT INTO R_METER_MODEL (AMMMODEL_ID, PROTOCOL_ID, BAUD) VALUES ('I12-AM', '30', '03')");
		DBUtils.executeUpdate("INSERT INTO P_MPED (MPED_ID, CP_NO, MPED_INDEX, METER_ID) VALUES ('I12-MP', 'I12-CP', '1', 'I12-MET')");
		// I12-P9 points at I12-T9, which has no run row, so the tests can see how a change for an
		// unknown terminal is marked.
		DBUtils.executeUpdate("INSERT INTO R_TMNL_PROFILE (PROFILE_ID, CHG_OBJ_ID, D_STATUS, SHARD_NO) VALUES ('I12-P1', 'I12-T1', 0, '1'), ('I12-P9', 'I12-T9', 0, '1')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_PROFILE_ALL (CHG_OBJ_ID, D_STATUS, SHARD_NO) VALUES ('I12-T1', '0', '1')");
		DBUtils.executeUpdate("INSERT INTO SP_SYS_THRESHOLD (ST_ID, THR_VALUE) VALUES ('100001', '0.5'), ('100002', '0.3')");
	}

	@After
	public void clean() {
		// Also deletes the I12-T2 and SQR keys that the SQR test may create; deleting an absent
		// key does nothing.
		jedis.del("OBJBZ:I12-T1", "OBJBZ:SQR:I12-T1", "OBJBZ:I12-T2", "OBJBZ:SQR:I12-T2", OTS);
		DBUtils.executeUpdate("DELETE FROM R_CP WHERE CP_NO IN ('I12-CP', 'I12-CP2')");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_MODEL WHERE RTUMODEL_ID = 'I12-M'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_RUN WHERE TERMINAL_ID IN ('I12-T1', 'I12-T2')");
		DBUtils.executeUpdate("DELETE FROM P_UTILITY_MPED WHERE MPED_ID IN ('I12-UMP', 'I12-UMP2')");
		DBUtils.executeUpdate("DELETE FROM R_PARA_UTILITY_METER WHERE METER_ID = 'I12-UMET'");
		DBUtils.executeUpdate("DELETE FROM C_METER WHERE METER_ID = 'I12-MET'");
		DBUtils.executeUpdate("DELETE FROM R_METER_MODEL WHERE AMMMODEL_ID = 'I12-AM'");
		DBUtils.executeUpdate("DELETE FROM P_MPED WHERE CP_NO = 'I12-CP'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_PROFILE WHERE PROFILE_ID LIKE 'I12-%'");
		DBUtils.executeUpdate("DELETE FROM R_TMNL_PROFILE_ALL WHERE CHG_OBJ_ID = 'I12-T1'");
		DBUtils.executeUpdate("DELETE FROM SP_SYS_THRESHOLD WHERE ST_ID IN ('100001', '100002')");
	}

	/**
	 * Wraps terminal id, shard 1 and application number into the JSON an ArchivesChgObject
	 * carries, and returns the processor's own flag; ("I12-T1", "") gives
	 * {"TERMINAL_ID":"I12-T1","SHARD_NO":"1","APP_NO":""}.
	 */
	private static boolean hand(UnsettledMessageProcessor processor, String terminalId, String appNo) throws Exception {
		ArchivesChgObject change = new ArchivesChgObject();
		change.setJSONString("{\"TERMINAL_ID\":\"" + terminalId + "\",\"SHARD_NO\":\"1\",\"APP_NO\":\"" + appNo + "\"}");
		return processor.process(new MessageContext(change));
	}

	private static String status(String sql) throws Exception {
		ResultSet rs = DBUtils.executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void changeSavesTheDocumentsWritesOtsAndMarksTheProfile() throws Exception {
		assertTrue(hand(new ArchivesChangeProcessor(), "I12-T1", ""));
		// The change for I12-T9 also returns true and still marks its profile 1, although that
		// terminal has no run row.
		assertTrue(hand(new ArchivesChangeProcessor(), "I12-T9", ""));

		assertTrue(jedis.exists("OBJBZ:I12-T1"));
		assertTrue(jedis.lrange(OTS, 0, -1).toString().contains("\"mped_id\":\"I12-MP\""));
		assertEquals("1", status("SELECT D_STATUS FROM R_TMNL_PROFILE WHERE PROFILE_ID = 'I12-P1'"));
		assertEquals("1", status("SELECT D_STATUS FROM R_TMNL_PROFILE WHERE PROFILE_ID = 'I12-P9'"));
	}

	@Test
	public void failedSaveFlagsTheProfile() throws Exception {
		// A string under the OTS key makes Redis list commands on it fail with a wrong-type error,
		// so the save fails while the processor still returns true.
		jedis.set(OTS, "not a table");
		assertTrue(hand(new ArchivesChangeProcessor(), "I12-T1", ""));
		assertEquals("2", status("SELECT D_STATUS FROM R_TMNL_PROFILE WHERE PROFILE_ID = 'I12-P1'"));

		assertTrue(hand(new ArchivesChangeAllProcessor(), "I12-T1", ""));
		assertEquals("2", status("SELECT D_STATUS FROM R_TMNL_PROFILE_ALL WHERE CHG_OBJ_ID = 'I12-T1'"));
		// Once the blocker is removed and the status reset to 0, a second run writes the document
		// but leaves D_STATUS at 0, so this processor marks only failures.
		jedis.del(OTS);
		DBUtils.executeUpdate("UPDATE R_TMNL_PROFILE_ALL SET D_STATUS = '0' WHERE CHG_OBJ_ID = 'I12-T1'");
		assertTrue(hand(new ArchivesChangeAllProcessor(), "I12-T1", ""));
		assertTrue(jedis.exists("OBJBZ:I12-T1"));
		assertEquals("0", status("SELECT D_STATUS FROM R_TMNL_PROFILE_ALL WHERE CHG_OBJ_ID = 'I12-T1'"));
	}

	@Test
	public void doubleArchivesWritesOnlyForAnEmptyAppNo() throws Exception {
		// A non-empty APP_NO makes the processor return true without writing the terminal
		// document.
		assertTrue(hand(new DoubleArchivesByOrcl(), "I12-T1", "APP-1"));
		assertFalse(jedis.exists("OBJBZ:I12-T1"));
		hand(new DoubleArchivesByOrcl(), "I12-T1", "");
		assertTrue(jedis.exists("OBJBZ:I12-T1"));
	}

	@Test
	public void doubleArchivesSavesTheSqrDocumentOfTheChangedTerminalOnly() throws Exception {
		// A second customer point and terminal share the utility meter I12-UMET, so a point could
		// wrongly land in either terminal's SQR hash.
		DBUtils.executeUpdate("INSERT INTO R_CP (CP_NO, ORG_NO) VALUES ('I12-CP2', 'I12-ORG')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, AREA_CODE, TERMINAL_ADDR, CP_NO, RTUMODEL_ID) VALUES ('I12-T2', '4101', '122', 'I12-CP2', 'I12-M')");
		DBUtils.executeUpdate("INSERT INTO P_UTILITY_MPED (MPED_ID, CP_NO, MPED_INDEX, METER_ID) VALUES ('I12-UMP', 'I12-CP', '2', 'I12-UMET'), ('I12-UMP2', 'I12-CP2', '2', 'I12-UMET')");
		DBUtils.executeUpdate("INSERT INTO R_PARA_UTILITY_METER (METER_ID, COMM_ADDR, PROTOCOL, BAUD) VALUES ('I12-UMET', '000000000122', '30', '03')");

		assertTrue(hand(new DoubleArchivesByOrcl(), "I12-T1", ""));
		assertTrue(jedis.hgetAll("OBJBZ:SQR:I12-T1").toString().contains("I12-UMP"));
		assertFalse(jedis.exists("OBJBZ:SQR:I12-T2"));
	}

	@Test
	public void otsRowsAreAllWrittenInBatchesOf200() throws Exception {
		// Points 2 to 450 join the seeded I12-MP, giving 450 rows; with batches of 200, two full
		// batches and a final 50 must all reach the list.
		for (int i = 2; i <= 450; i++) {
			DBUtils.executeUpdate("INSERT INTO P_MPED (MPED_ID, CP_NO, MPED_INDEX) VALUES (?, 'I12-CP', ?)", "I12-MP" + i, String.valueOf(i));
		}
		assertTrue(hand(new ArchivesChangeProcessor(), "I12-T1", ""));
		assertEquals(450L, (long) jedis.llen(OTS));
	}
}
