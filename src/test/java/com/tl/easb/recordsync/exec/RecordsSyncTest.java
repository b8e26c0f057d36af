/*
 * Exercises the records sync listeners end to end. Once per class it loads the Spring context,
 * inserts terminals RS-T1..RS-T3 with their customer, model and meter-point rows, then starts both
 * listeners, which keep running. Each test inserts change rows into R_TMNL_PROFILE or
 * R_UTILITY_TMNL_PROFILE, polls until none is left with D_STATUS 0, then checks the
 * THREE_METER_DOC hashes in Redis. Going by the assertions, modes "01" and "02" save a document
 * and "04" removes one. Every test row uses the "RS-" prefix so clean() can delete them all with
 * LIKE.
 */
package com.tl.easb.recordsync.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.system.listener.RecordsSyncListener;
import com.tl.easb.system.listener.RecordsSyncUtilityListener;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

public class RecordsSyncTest {
	private static final String DOC = "THREE_METER_DOC:";
	/**
	 * Each test instance gets its own connection, which cleanRedis closes after the test.
	 */
	private final Jedis jedis = JedisFactory.getInstance();

	@BeforeClass
	public static void startListeners() {
		new ClassPathXmlApplicationContext("classpath:spring/*.xml");
		// Runs before the inserts so rows left by an interrupted earlier run cannot clash with the
		// fixture.
		clean();
		DBUtils.executeUpdate("INSERT INTO R_TMNL_RUN (TERMINAL_ID, CP_NO, AREA_CODE, TERMINAL_ADDR, RTUMODEL_ID, RUN_DATE) VALUES"
				+ " ('RS-T1', 'RS-CP1', '9911', '1', 'RS-M', SYSDATE), ('RS-T2', 'RS-CP2', '9911', '2', 'RS-M', SYSDATE),"
				+ " ('RS-T3', 'RS-CP3', '9911', '3', 'RS-M', SYSDATE)");
		DBUtils.executeUpdate("INSERT INTO R_CP (CP_NO, ORG_NO) VALUES ('RS-CP1', 'RS-ORG'), ('RS-CP2', 'RS-ORG'), ('RS-CP3', 'RS-ORG')");
		DBUtils.executeUpdate("INSERT INTO R_TMNL_MODEL (RTUMODEL_ID, PROTOCOL_ID) VALUES ('RS-M', '7')");
		// RS-T1 gets two utility points and RS-T2 one P_MPED point below; RS-T3 gets none, which
		// the first test relies on.
		DBUtils.executeUpdate("INSERT INTO P_UTILITY_MPED (MPED_ID, CP_NO, MPED_INDEX, USERFLAG) VALUES ('RS-U1', 'RS-CP1', '1', 'W'), ('RS-U2', 'RS-CP1', '2', 'G')");
		DBUtils.executeUpdate("INSERT INTO P_MPED (MPED_ID, CP_NO, MPED_INDEX, USERFLAG) VALUES ('RS-E2', 'RS-CP2', '1', 'E')");
		// The listeners start only after the fixture rows exist and stay running for every test in
		// the class.
		new RecordsSyncListener().contextInitialized(null);
		new RecordsSyncUtilityListener().contextInitialized(null);
	}

	@After
	public void cleanRedis() {
		// Only the Redis documents are cleared. The change rows stay in the tables, already marked
		// done.
		jedis.del(DOC + "RS-T1", DOC + "RS-T2", DOC + "RS-T3");
		jedis.close();
	}

	private static void clean() {
		String[] rows = { "R_TMNL_RUN WHERE TERMINAL_ID", "R_TMNL_PROFILE WHERE CHG_OBJ_ID", "R_UTILITY_TMNL_PROFILE WHERE CHG_OBJ_ID",
				"R_CP WHERE CP_NO", "R_TMNL_MODEL WHERE RTUMODEL_ID", "P_MPED WHERE MPED_ID", "P_UTILITY_MPED WHERE MPED_ID" };
		for (String where : rows) {
			DBUtils.executeUpdate("DELETE FROM " + where + " LIKE 'RS-%'");
		}
	}

	private static void change(String table, String id, String terminal, String mode) {
		DBUtils.executeUpdate("INSERT INTO " + table + " (PROFILE_ID, CHG_OBJ_ID, CHG_MODE) VALUES (?, ?, ?)", id, terminal, mode);
	}

	private static int undone(String table) throws Exception {
		// The table name is concatenated into the SQL, so only the fixed table names used here are
		// passed in.
		ResultSet rs = DBUtils.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE D_STATUS = 0 AND CHG_OBJ_ID LIKE 'RS-%'");
		rs.next();
		return rs.getInt(1);
	}

	private static void waitUntilDone(String table) throws Exception {
		// Waits up to 400 × 100 ms = 40 s. The final assertion reports rows that are still undone.
		for (int i = 0; i < 400 && undone(table) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, undone(table));
	}

	private void waitUntilGone(String key) throws Exception {
		// Uses the same 40 s bound, waiting for the key to disappear.
		for (int i = 0; i < 400 && jedis.exists(key); i++) {
			Thread.sleep(100);
		}
		assertFalse(jedis.exists(key));
	}

	@Test
	public void utilityChangesRemoveOrSaveDocumentsAndLeaveOutTerminalsWithoutPoints() throws Exception {
		// An existing RS-T2 document makes its removal by mode "04" visible.
		jedis.hset(DOC + "RS-T2", "tmnlId", "RS-T2");
		change("R_UTILITY_TMNL_PROFILE", "RS-1", "RS-T1", "01");
		change("R_UTILITY_TMNL_PROFILE", "RS-2", "RS-T2", "04");
		change("R_UTILITY_TMNL_PROFILE", "RS-3", "RS-T3", "01");
		waitUntilDone("R_UTILITY_TMNL_PROFILE");

		// pointNum maps MPED_INDEX to MPED_ID and userFlag maps it to USERFLAG. For example, index
		// 1 maps to RS-U1 and W.
		assertEquals("{\"1\":\"RS-U1\",\"2\":\"RS-U2\"}", jedis.hget(DOC + "RS-T1", "pointNum"));
		assertEquals("{\"1\":\"W\",\"2\":\"G\"}", jedis.hget(DOC + "RS-T1", "userFlag"));
		assertEquals("RS-ORG", jedis.hget(DOC + "RS-T1", "departCode"));
		assertFalse(jedis.exists(DOC + "RS-T2"));
		// RS-T3 has mode "01" but no points, so no document is written for it.
		assertFalse(jedis.exists(DOC + "RS-T3"));
	}

	@Test
	public void profileChangesRemoveOrSaveDocumentsWithTheirPMpedPoints() throws Exception {
		jedis.hset(DOC + "RS-T1", "tmnlId", "RS-T1");
		change("R_TMNL_PROFILE", "RS-4", "RS-T1", "04");
		change("R_TMNL_PROFILE", "RS-5", "RS-T2", "02");
		waitUntilDone("R_TMNL_PROFILE");

		assertFalse(jedis.exists(DOC + "RS-T1"));
		// The point comes from P_MPED, and protocolId 7 is reached through RTUMODEL_ID RS-M in
		// R_TMNL_MODEL.
		assertEquals("{\"1\":\"RS-E2\"}", jedis.hget(DOC + "RS-T2", "pointNum"));
		assertEquals("7", jedis.hget(DOC + "RS-T2", "protocolId"));
	}

	@Test
	public void rowsAreMarkedDoneOnlyAfterTheRemovalAndTheSaveBothSucceed() throws Exception {
		jedis.hset(DOC + "RS-T2", "tmnlId", "RS-T2");
		// A plain string under RS-T1 makes writing its hash fail with a wrong-type error. That
		// fails the batch after RS-T2's removal has already succeeded.
		jedis.set(DOC + "RS-T1", "not a hash");
		change("R_UTILITY_TMNL_PROFILE", "RS-6", "RS-T1", "01");
		change("R_UTILITY_TMNL_PROFILE", "RS-7", "RS-T2", "04");
		waitUntilGone(DOC + "RS-T2");
		// The failed batch is read again and its removal repeated: it was not marked done.
		jedis.hset(DOC + "RS-T2", "tmnlId", "RS-T2");
		waitUntilGone(DOC + "RS-T2");
		// Both rows are still undone even though one of them was applied.
		assertEquals(2, undone("R_UTILITY_TMNL_PROFILE"));

		// Removing the blocking string lets the next read of the batch save RS-T1 and mark both
		// rows done.
		jedis.del(DOC + "RS-T1");
		waitUntilDone("R_UTILITY_TMNL_PROFILE");
		assertEquals("{\"1\":\"RS-U1\",\"2\":\"RS-U2\"}", jedis.hget(DOC + "RS-T1", "pointNum"));
	}

	@Test
	public void aBatchThatFailsIsReadAgainAfterThePause() throws Exception {
		final AtomicInteger errors = new AtomicInteger();
		// Counts every event logged by RecordsSyncUtilityExec, whatever its level.
		AppenderSkeleton counter = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.incrementAndGet();
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(RecordsSyncUtilityExec.class).addAppender(counter);
		try {
			// a change without its mode fails each time its batch is read
			change("R_UTILITY_TMNL_PROFILE", "RS-8", "RS-T1", null);
			// Waits up to 15 s for the first error, then 2 s more. Seeing exactly one error shows
			// the failed batch is not read again at once.
			for (int i = 0; i < 150 && errors.get() == 0; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(2000);
			assertEquals(1, errors.get());
		} finally {
			Logger.getLogger(RecordsSyncUtilityExec.class).removeAppender(counter);
			// The row is deleted because it would otherwise fail again on every later read.
			DBUtils.executeUpdate("DELETE FROM R_UTILITY_TMNL_PROFILE WHERE PROFILE_ID = 'RS-8'");
		}
	}
}
