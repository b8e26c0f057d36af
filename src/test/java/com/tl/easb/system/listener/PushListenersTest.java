/*
 * Tests event and information pushing against a local message server on port 1941, which records
 * each request as one JSON line in target/msgsend-test.log. SP_SYSPARAM rows point the senders at
 * that server, and request() polls the file for the first request with a given msgCode. Tests run
 * in name order, so the alarm test starts InfoPushListener first and the last test finds it
 * already running. Other tests check EventPush request contents, EventPushListener applying
 * R_BF_ERC deploy changes to ErcDeployCache, and the pause after scan errors in EventPushExec.
 */
package com.tl.easb.system.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.sun.net.httpserver.HttpServer;
import com.tl.easb.eventpush.EventPush;
import com.tl.easb.eventpush.cache.ErcDeployCache;
import com.tl.easb.eventpush.exec.EventPushExec;
import com.tl.easb.eventpush.model.EventPushView;
import com.tl.easb.infosend.SaveSendingInfo;
import com.tl.easb.infosend.exec.InfoPushThead;
import com.tl.msgsend.MsgSendServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In name order: the information listener, once started, sends every waiting row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushListenersTest {
	/**
	 * The listener is started at most once per class, because it keeps running after its test
	 * ends.
	 */
	private static boolean infoPushStarted;
	private static final File RECORD = new File("target/msgsend-test.log");
	private static HttpServer server;

	@BeforeClass
	public static void startMessageService() throws Exception {
		// Deleting the old record keeps request() from matching requests left by an earlier run.
		RECORD.delete();
		server = MsgSendServer.start(1941, RECORD);
		DBUtils.executeUpdate("DELETE FROM SP_SYSPARAM WHERE PARAM_CODE LIKE 'SP_MSG_SEND_%'");
		// The base URL plus the 'info' and 'event' values below gives the paths /msg/info and
		// /msg/event that the tests assert.
		DBUtils.executeUpdate("INSERT INTO SP_SYSPARAM VALUES ('SP_MSG_SEND_URL', 'http://localhost:1941/msg/')");
		DBUtils.executeUpdate("INSERT INTO SP_SYSPARAM VALUES ('SP_MSG_SEND_EVENT', 'event')");
		DBUtils.executeUpdate("INSERT INTO SP_SYSPARAM VALUES ('SP_MSG_SEND_INFO', 'info')");
	}

	@AfterClass
	public static void stopMessageService() {
		server.stop(0);
	}

	private static int count(String sql) throws Exception {
		ResultSet rs = DBUtils.executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	/** Parameters of the first recorded request with this msgCode, waiting up to 15 s for it. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> request(String msgCode) throws Exception {
		// Up to 150 × 100 ms = 15 s, rereading the whole file each pass.
		for (int i = 0; i < 150; i++) {
			if (RECORD.exists()) {
				for (String line : Files.readAllLines(RECORD.toPath())) {
					Map<String, Object> request = new Gson().fromJson(line, Map.class);
					Map<String, String> params = (Map<String, String>) request.get("params");
					if (msgCode.equals(params.get("msgCode"))) {
						// The request path is added to the returned map so callers can assert it
						// alongside the parameters.
						params.put("path", (String) request.get("path"));
						return params;
					}
				}
			}
			Thread.sleep(100);
		}
		// Returns null when no request matched, which callers catch with assertNotNull.
		return null;
	}

	@Test
	public void alarmsBecomeImportantInformationThatTheListenerSendsAndDeletes() throws Exception {
		DBUtils.executeUpdate("DELETE FROM S_IMPINFO WHERE ORG_NO = '9941'");
		DBUtils.executeUpdate("DELETE FROM S_ALARM WHERE ORG_NO IN ('9941', '9942')");
		DBUtils.executeUpdate("DELETE FROM O_ORG WHERE ORG_NO = '9941'");
		DBUtils.executeUpdate("DELETE FROM SP_STANDARD_CODE WHERE CODE_VALUE = 'T41'");
		DBUtils.executeUpdate("INSERT INTO O_ORG VALUES ('9941', 'Test station')");
		DBUtils.executeUpdate("INSERT INTO SP_STANDARD_CODE (CODE_TYPE_CODE, CODE_VALUE, CODE_NAME) VALUES ('abnormal_sort', 'T41', 'meter stopped')");
		// T41 has a role recipient ('01') and a user recipient ('02'). The T42 user below has no
		// alarms and must get nothing.
		DBUtils.executeUpdate("INSERT INTO S_IMPINFO VALUES ('01', 'ROLE_T', 'T41', '1', '9941')");
		DBUtils.executeUpdate("INSERT INTO S_IMPINFO VALUES ('02', 'user_t', 'T41', '1', '9941')");
		DBUtils.executeUpdate("INSERT INTO S_IMPINFO VALUES ('02', 'user_u', 'T42', '1', '9941')");
		// Two T41 alarms in 9941 and one in 9942, which has no S_IMPINFO setting.
		DBUtils.executeUpdate("INSERT INTO S_ALARM VALUES ('T41', '9941', '0')");
		DBUtils.executeUpdate("INSERT INTO S_ALARM VALUES ('T41', '9941', '0')");
		DBUtils.executeUpdate("INSERT INTO S_ALARM VALUES ('T41', '9942', '0')");

		SaveSendingInfo.exec();
		// Expects one process row per recipient, each with INF_NUM 2 counting the two alarms. Only
		// 9941's alarms are flagged IMP_FLAG 1.
		assertEquals(2, count("SELECT COUNT(*) FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9941' AND INF_EXPTYPE = 'T41' AND INF_NUM = 2"));
		assertEquals(0, count("SELECT COUNT(*) FROM S_IMPINFO_PROCESS WHERE INF_OBJID = 'user_u'"));
		assertEquals(2, count("SELECT COUNT(*) FROM S_ALARM WHERE ORG_NO = '9941' AND IMP_FLAG = '1'"));
		assertEquals(1, count("SELECT COUNT(*) FROM S_ALARM WHERE ORG_NO = '9942' AND IMP_FLAG = '0'"));

		startInfoPush();
		Map<String, String> params = request("MSG_INFO");
		assertNotNull(params);
		assertEquals("/msg/info", params.get("path"));
		Map<String, String> types = new HashMap<String, String>();
		for (Object message : new Gson().fromJson(params.get("EventPushParams"), List.class)) {
			Map<?, ?> map = (Map<?, ?>) message;
			types.put((String) map.get("receives"), (String) map.get("receivesType"));
			// The subject combines the O_ORG name, the alarm count and the SP_STANDARD_CODE name.
			assertEquals("Test station下 2块电能表 发生meter stopped", map.get("subject"));
		}
		assertEquals("ROLE", types.get("ROLE_T"));
		assertEquals("USER", types.get("user_t"));
		// Waits up to 10 s for the listener to delete the rows it sent.
		for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9941'") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, count("SELECT COUNT(*) FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9941'"));
	}

	@Test
	public void eventsWithoutADeploySettingAreLeftOutOfTheRequest() throws Exception {
		// With no deploy setting for 9944 the event is dropped, but a request is still sent with
		// an empty list "[]".
		DBUtils.executeUpdate("DELETE FROM R_ERC_DEPLOY WHERE AREA_CODE = '9944'");
		EventPushView event = new EventPushView();
		event.setAreaCode("9944");
		event.setTmnlAddr(12);
		event.setEventTypeCode(14);
		event.setEventTime(new Date());

		EventPush.send(Arrays.asList(event));
		Map<String, String> params = request("MSG_EVENT");
		assertNotNull(params);
		assertEquals("/msg/event", params.get("path"));
		assertEquals("[]", params.get("EventPushParams"));
	}

	@Test
	public void deployChangesStampedWhileTheListenerSleepsAreApplied() throws Exception {
		DBUtils.executeUpdate("DELETE FROM R_ERC_DEPLOY WHERE AREA_CODE = '9943'");
		DBUtils.executeUpdate("DELETE FROM R_BF_ERC WHERE BF_VALUE LIKE '9943%'");
		// Values are positional: area code, event code and push mode.
		DBUtils.executeUpdate("INSERT INTO R_ERC_DEPLOY VALUES ('9943', 6, '1')");
		DBUtils.executeUpdate("INSERT INTO R_ERC_DEPLOY VALUES ('9943', 7, '1')");

		new EventPushListener().onInit(null);
		// past the first scan, which finds nothing and sleeps ten times longer
		Thread.sleep(7000);
		DBUtils.executeUpdate("INSERT INTO R_BF_ERC VALUES (0, 1, '9943_5_2', SYSDATE)");
		DBUtils.executeUpdate("INSERT INTO R_BF_ERC VALUES (0, 2, '9943_6_3', SYSDATE)");
		DBUtils.executeUpdate("INSERT INTO R_BF_ERC VALUES (0, 4, '9943_7', SYSDATE)");
		try {
			// Waits up to 70 s for the changes to reach the cache. The assertions then expect 5
			// added with mode 2, 6 changed to 3 and 7 removed.
			for (int i = 0; i < 700 && !"2".equals(ErcDeployCache.findEventPushMode("9943", 5)); i++) {
				Thread.sleep(100);
			}
			assertEquals("2", ErcDeployCache.findEventPushMode("9943", 5));
			assertEquals("3", ErcDeployCache.findEventPushMode("9943", 6));
			assertFalse(ErcDeployCache.deplayCacheExist("9943", 7));
		} finally {
			// Only the change rows are removed; the R_ERC_DEPLOY rows for 9943 stay until the next
			// run deletes them.
			DBUtils.executeUpdate("DELETE FROM R_BF_ERC WHERE BF_VALUE LIKE '9943%'");
		}
	}

	private static void startInfoPush() {
		if (!infoPushStarted) {
			infoPushStarted = true;
			new InfoPushListener().onInit(null);
		}
	}

	@Test
	public void scanErrorsAreFollowedByThePause() throws Exception {
		DBUtils.executeUpdate("DELETE FROM R_BF_ERC WHERE BF_VALUE LIKE '9945%'");
		// Runs the scan loop directly on its own thread. The appender counts only events logged
		// from that thread, so other running listeners do not count.
		final Thread loop = new Thread() {
			public void run() {
				new EventPushExec().execute();
			}
		};
		final AtomicInteger errors = new AtomicInteger();
		AppenderSkeleton counter = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (Thread.currentThread() == loop) {
					errors.incrementAndGet();
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(EventPushExec.class).addAppender(counter);
		// an update without its mode fails each time it is applied
		DBUtils.executeUpdate("INSERT INTO R_BF_ERC VALUES (0, 2, '9945_5', SYSDATE + INTERVAL 1 MINUTE)");
		// A daemon thread does not keep the JVM running after the tests end.
		loop.setDaemon(true);
		loop.start();
		try {
			for (int i = 0; i < 150 && errors.get() == 0; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(2000);
			// Exactly one error in the 2 s after the first shows the failed update is not applied
			// again at once.
			assertEquals(1, errors.get());
		} finally {
			Logger.getLogger(EventPushExec.class).removeAppender(counter);
			DBUtils.executeUpdate("DELETE FROM R_BF_ERC WHERE BF_VALUE LIKE '9945%'");
		}
	}

	@Test
	public void unansweredInformationIsKeptForTheNextRound() throws Exception {
		DBUtils.executeUpdate("DELETE FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9946'");
		// Nothing listens on port 1, so every post fails and the row must stay. The field is reset
		// in finally.
		InfoPushThead.http_post_url = "http://localhost:1/msg/info";
		DBUtils.executeUpdate("INSERT INTO S_IMPINFO_PROCESS VALUES (994601, '02', 'user_n', 'T46', 1, '1', '9946')");
		try {
			startInfoPush();
			// Waits one full cycle of the running listener plus 1 s.
			Thread.sleep(InfoPushThead.SLEEP_TIME + 1000);
			assertEquals(1, count("SELECT COUNT(*) FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9946'"));
		} finally {
			DBUtils.executeUpdate("DELETE FROM S_IMPINFO_PROCESS WHERE ORG_NO = '9946'");
			InfoPushThead.http_post_url = null;
		}
	}
}
