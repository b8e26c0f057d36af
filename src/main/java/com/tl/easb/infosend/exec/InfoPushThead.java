/*
 * Drains the S_IMPINFO_PROCESS queue filled by SaveSendingInfo.exec and delivers it over HTTP.
 * startThread submits one endless loop per pool thread, then shuts the pool down. That only
 * refuses new tasks: the loops keep running, but a second startThread call would be rejected. In
 * each round select locks rows and builds one message map per row plus their keys, send posts all
 * maps at once, and del removes the keys before the commit. The target URL is looked up on first
 * use and kept in a static field shared by all loops.
 */
package com.tl.easb.infosend.exec;

import com.google.gson.Gson;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.infosend.InfoPushDefine;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;
import com.tl.easb.utils.HttpRequestProxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Each pool thread repeatedly reads up to 100 S_IMPINFO_PROCESS rows, sends them in a single
 * request, then deletes those rows once the request is answered.
 */
public class InfoPushThead {

	static Logger log = Logger.getLogger(InfoPushThead.class);
	
	// 每次执行的个数
	public static final int EXEC_RECORDS_NUM = 100;
	
	/**
	 * Pause after every round, whether it succeeded, failed or found nothing.
	 */
	public static final long SLEEP_TIME = ParamConstants.INFO_PUSH_SLEEP;
	
	// 信息推送线程池初始大小
	private static int infoPushThreadPoolSize = ParamConstants.INFO_PUSH_THREAD_SIZE;

	// 信息推送线程池
	private static ExecutorService infoPushThreadPool = null;

	// 推送地址
	public static String http_post_url = null;

	// 线程初始化
	static {
		infoPushThreadPool = Executors.newFixedThreadPool(infoPushThreadPoolSize, new TaskThreadPool(
				"InfoPushThreadPool"));
	}
	
	/**
	 * 开启多线程，线程数量为配置文件中配置的初始大小
	 */
	public static void startThread() {
		for (int i = 0; i < infoPushThreadPoolSize; i++) {
			infoPushThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					exec();
				}

			});
		}

		infoPushThreadPool.shutdown();
	}
	
	/**
	 * 循环读取待发送的重要信息，推送后删除已发送的记录
	 */
	private static void exec() {
		while (true) {
			Connection conn = null;
			try {
				conn = DBUtils.getConnection();
				// The rows read stay locked until the commit, so no other thread sends them too.
				conn.setAutoCommit(false);
				List<Map<String, String>> sendParams = new ArrayList<Map<String, String>>();
				Object[][] rmIds = select(conn, sendParams);
				// Rows are deleted only once the push was answered; otherwise the next round sends
				// them again.
				if (send(sendParams)) {
					del(conn, rmIds);
				}
				// The commit also releases the FOR UPDATE locks; after a failed send no rows were
				// deleted, so they are only unlocked.
				conn.commit();
			} catch (Exception e) {
				// On any exception the round ends without a commit, the connection is closed, and
				// the pause in finally still runs before the next round.
				log.error("重要信息发送", e);
			} finally {
				DBUtils.close(conn);
				// 睡眠等待下次推送
				try {
					Thread.sleep(InfoPushThead.SLEEP_TIME);
				} catch (InterruptedException e) {
					log.error("重要信息发送", e);
				}
			}
		}
		
	}
	
	/**
	 * 查询待发送的重要信息, 组装推送参数
	 * @param sendParams 推送接口所需的参数
	 * @return 待删除记录的主键
	 * @throws SQLException 
	 */
	private static Object[][] select(Connection conn, List<Map<String, String>> sendParams) throws SQLException {
		// ROWNUM <= ? with EXEC_RECORDS_NUM caps one round at 100 rows.
		ResultSet rs = DBUtils.executeQuery(conn, SQL_FIND_EXEC_RECORDS, new Object[] {EXEC_RECORDS_NUM});
		List<Object[]> ids = new ArrayList<Object[]>();
		while (rs.next()) {
			ids.add(new Object[] {rs.getString("PRO_ID")});
			Map<String, String> map = new HashMap<String, String>();
			map.put("receives", rs.getString("INF_OBJID"));
			String infObjType = rs.getString("INF_OBJTYPE");
			// Only "01" means a role; any other value, null included, is sent as a user.
			if ("01".equals(infObjType)) {
				// 角色
				map.put("receivesType", InfoPushDefine.RECEIVE_TYPE_ROLE);
			} else {
				map.put("receivesType", InfoPushDefine.RECEIVE_TYPE_USER);
			}
			// Example: org name N, count 3 and type name T give "N下 3块电能表 发生T". If no O_ORG or
			// code row matches, the subquery yields null and the text shows "null". The same
			// string is used as subject and body.
			String info = 
					rs.getString("ORG_NAME") + "下 " +
					rs.getString("INF_NUM") + "块电能表 发生" +
					rs.getString("INF_EXPTYPE");
					
			map.put("subject", info);
			map.put("msgBody", info);
			sendParams.add(map);
		}
		
		return ids.toArray(new Object[][] {});
	}
	
	/**
	 * 发送信息至接口
	 * @param sendParams
	 * @return false when the push got no answer
	 */
	private static boolean send(List<Map<String, String>> sendParams) {
		// An empty round counts as delivered, so del is called with an empty key array and returns
		// at once.
		if (sendParams == null || sendParams.size() == 0) {
			return true;
		}
		
		// If no parameter row is found the field stays null and the lookup is tried again on the
		// next send.
		if (http_post_url == null) {
			http_post_url = getUrlFromSysPara(InfoPushDefine.URL_SYSPARA_KEY);
		}
		// All messages of the round go as one JSON array under EventPushParams, alongside msgCode
		// MSG_INFO.
		String params = new Gson().toJson(sendParams);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(InfoPushDefine.URL_PARAMS_KEYS, params);
		paramsMap.put(InfoPushDefine.MSG_CODE_PARAMS_KEYS, InfoPushDefine.MSG_CODE_INFO_SEND);
		
		String resultValue = HttpRequestProxy.doGet2(
				http_post_url,
				paramsMap,
				InfoPushDefine.URL_RECEIVE_CODE);
		// Only a null reply counts as failure; any non-null reply, whatever it says, lets the rows
		// be deleted.
		if (resultValue == null) {
			log.error("消息推送，发送http的post请求超时，网络异常！");
			return false;
		}
		log.debug(resultValue);
		return true;
	}
	
	/**
	 * 删除已发送的重要信息记录
	 * @param rmIds
	 */
	private static void del(Connection conn, Object[][] rmIds) {
		if (rmIds == null || rmIds.length == 0) {
			return;
		}
		
		// Each key row binds the single pro_id placeholder, so the batch deletes exactly the rows
		// read in this round.
		DBUtils.execBatchUpdate(conn, SQL_DEL_EXEC_RECORDS, rmIds);
	}
	
	/**
	 * 从系统参数中获取指定参数值
	 * @param key
	 * @return
	 */
	private static String getUrlFromSysPara(String key) {
		// This lookup runs through its own DBUtils call rather than the loop's connection, so it
		// is outside the round's transaction.
		ResultSet rs = DBUtils.executeQuery(FIND_SYSPARA_URL_SQL, new String[] {key});
		String url = null;
		try {
			if (rs.next()) {
				url = rs.getString("PARAM_VALUE");
			}
		} catch (SQLException e) {
			log.error("从系统参数获取url异常", e);
		}
		return url;
	}
	
	private static final String SQL_FIND_EXEC_RECORDS = 
		" WITH CODE_TMP AS (SELECT CODE_VALUE, CODE_NAME " +
		"                                       FROM SP_STANDARD_CODE " +
		"                                        WHERE CODE_TYPE_CODE IN ('abnormal_sort', 'record_annomal', 'meas_equip_abnormal', 'tmnl_equip_abnormal', 'elec_abnormal')) " +
		" SELECT M.PRO_ID, M.INF_OBJTYPE, M.INF_OBJID, (SELECT CODE_NAME FROM CODE_TMP WHERE CODE_VALUE = M.INF_EXPTYPE) INF_EXPTYPE, M.INF_NUM, M.INF_WAY, " +
		" (SELECT ORG_NAME FROM O_ORG WHERE ORG_NO = M.ORG_NO) ORG_NAME FROM S_IMPINFO_PROCESS M WHERE ROWNUM <= ? FOR UPDATE ";
		
	private static final String SQL_DEL_EXEC_RECORDS = " DELETE FROM S_IMPINFO_PROCESS WHERE pro_id = ? ";
	
	/**
	 * The URL is SP_MSG_SEND_URL's value with the key's value appended: base B and value P give
	 * BP.
	 */
	private final static String FIND_SYSPARA_URL_SQL = " SELECT (SELECT PARAM_VALUE FROM SP_SYSPARAM WHERE PARAM_CODE = 'SP_MSG_SEND_URL') || PARAM_VALUE PARAM_VALUE FROM SP_SYSPARAM WHERE PARAM_CODE = ? ";

}
