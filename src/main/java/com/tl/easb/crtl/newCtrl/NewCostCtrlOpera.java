/*
 * Runs an endless polling loop that moves cost-control orders in BR_RCA_CTRLINFO from status '01'
 * to '02' and hands them to NewQueueProcessor.disposedToDoOrdersQueue. Each pass first fails
 * orders that are past today's 17:50 cut-off. It then selects up to 999 candidates, flips them all
 * with one IN-list update, and queues each one. One connection is kept across passes; any
 * exception rolls it back and closes it, and the finally block reopens it.
 */
package com.tl.easb.crtl.newCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.tl.easb.crtl.newCtrl.model.CostCtrl;
import com.tl.easb.task.param.ParamConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 轮询效验扫描过期停电工单类
 * 
 * @Name: NewCostCtrlOpera
*/
public class NewCostCtrlOpera {
 static final Logger log = Logger.getLogger(NewCostCtrlOpera.class);
 
 public static final long CHECK_ORDERS_ABNORMAL_SLEEP_TIME = ParamConstants.COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP;
 
 /**
  * Pause in milliseconds between passes that find no pending orders.
  */
 public static final long DISPOSE_TO_DO_ORDERS_SLEEP_TIME = ParamConstants.COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP;
 
 
 /**
  * Sets pending orders ('01', UP_FLAG '0', CRT_MODE '03') to status '03' with FAIL_TYPE '6' once
  * the clock reaches 17:50:00 of today's date; before that time it matches nothing.
  */
 private static final String CHECK_ORDERS_TIMEEND_SQL = " UPDATE BR_RCA_CTRLINFO C " +
 		" SET C.RUN_FLAG = '0', C.FAIL_TYPE = '6',C.CR_STATUS = '03', " +
 		" C.WRITE_TIME = SYSDATE(), C.UP_TIME = SYSDATE(), C.FAIL_MEMO = '停电命令无效（17：50之后停电工单不执行）'  " +
 		" WHERE C.UP_FLAG = '0' AND C.CR_STATUS = '01' AND C.CRT_MODE = '03' AND SYSDATE() >= CONCAT(DATE_FORMAT(SYSDATE(),'%Y-%m-%d') ,' 17:50:00' ) and   shard_no = C.shard_no ";
 
 /**
  * Takes orders whose SG_TIME is within the last day and whose CP_NO has no row in status '02',
  * ordered by PRI then SG_TIME, at most 999. RUN_COUNT comes back as the stored value plus one,
  * with null counted as 0, so it equals what the status update writes.
  */
 private static final String SCAN_TO_DO_ORDERS_SQL = 
 		" SELECT " +
 		"	CR_ID," +
 		"	CP_NO,                                                " +
 		"	CRT_MODE,                                             " +
 		"	 SG_TIME,              " +
 		"	TERMINAL_ID,                                          " +
 		"	 RUN_COUNT,                " +
 		"	AREA_CODE,                                            " +
 		"	TERMINAL_ADDR,                                        " +
 		"	SHARD_NO  " +
 		"FROM ( " +
 		"	SELECT " +
 		"		CR_ID,CP_NO,                                                " +
 		"		CRT_MODE,                                             " +
 		"		DATE_FORMAT(SG_TIME,'%Y-%m-%d %H:%i:%S') AS SG_TIME,              " +
 		"		TERMINAL_ID,                                          " +
 		"		IFNULL(RUN_COUNT, 0) + 1 AS RUN_COUNT,                " +
 		"		AREA_CODE,                                            " +
 		"		TERMINAL_ADDR,  " +
 		"		SHARD_NO " +
 		"	FROM " +
 		"		BR_RCA_CTRLINFO A " +
 		"	WHERE " +
 		"		A.UP_FLAG = '0' " +
 		"	AND A.CR_STATUS = '01' " +
 		"	AND A.SG_TIME > sysdate() - INTERVAL 1 DAY " +
 		"	AND A.CP_NO NOT IN ( " +
 		"		SELECT " +
 		"			B.CP_NO " +
 		"		FROM " +
 		"			EAS.BR_RCA_CTRLINFO B " +
 		"		WHERE " +
 		"			B.CR_STATUS = '02' " +
 		"	) " +
 		"	                                                                  " +
  		"	ORDER BY " +
  		"		PRI, " +
  		"		SG_TIME " +
 		"	LIMIT 0, " +
 		"	 999 " +
 		") as table1 where shard_no= table1.SHARD_NO    ";
 
 /**
  * addToDoOrders appends the parenthesised CR_ID placeholder list after IN.
  */
 private static final String UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL = 
 		" UPDATE BR_RCA_CTRLINFO A SET A.CR_STATUS = '02'," +
 		"A.CURRENT_PLATFORM='01', A.RUN_COUNT =  IFNULL(RUN_COUNT, 0) + 1 ," +
 		" UP_TIME = SYSDATE(),WRITE_TIME = SYSDATE() WHERE  shard_no = A.shard_no and A.CR_ID IN ";
/**
 * 检测工单时间条件
 * @param conn 连接
 */
 private void checkOrdersTimeEnd(Connection conn)
 {
	 
	 DBUtils.executeUpdate(conn, CHECK_ORDERS_TIMEEND_SQL,new Object[0]);

 }
	/**
	 * 添加待处理工单
	 * 
	 * 1.循环查询待处理工单（最多查999条）
	 * 2.更新查询出的工单状态为02.处理中。同时累加run_count，
	 * 3.待处理工单放入已处理队列
	 */
	public void addToDoOrders() {
		Connection conn = null;
		try {
			// If this fails, conn stays null and the finally block of the first pass opens one.
			conn = DBUtils.getConnection();
		} catch (Exception e1) {
			log.error("addToDoOrders异常", e1);
		}
		while (true) {
			try {
				
				// Runs before the scan, so orders past the cut-off have already left status '01'.
				checkOrdersTimeEnd(conn);
				
				List<CostCtrl> toDoOrders = getToDoOrders(conn);
				if (toDoOrders.size() < 1) {
					sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);
					continue;
				}
				List<Object> params = new ArrayList<>();
				StringBuffer wheresql = new StringBuffer();
				// For three orders this builds ' ( ?, ?, ?,', then drops the trailing comma and
				// appends ' )'; the size check above ensures at least one placeholder.
				wheresql.append(" (");
				for (CostCtrl expCtrl : toDoOrders) {
					wheresql.append(" ?,");
					params.add(expCtrl.getCrId());
				}
				wheresql.deleteCharAt(wheresql.length() - 1);
				wheresql.append(" )");
				DBUtils.executeUpdate(conn, new StringBuilder(UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL).append(wheresql.toString()).toString(), params.toArray());
				// Queued once their rows are '02', so a sender's result is not set back by the update.
				for (CostCtrl expCtrl : toDoOrders) {
					NewQueueProcessor.disposedToDoOrdersQueue.put(expCtrl);
				}
			} catch (Exception e) {
				log.error("费控-处理待办工单异常。", e);
				// Leaving conn null makes the finally block open a fresh connection before the
				// next pass.
				DBUtils.rollback(conn);
				DBUtils.close(conn);
				conn = null;
			} finally {
				// Runs after every pass, including the empty-result continue, but reconnects only
				// when conn is null, retrying every 5 seconds.
				if (conn == null) {
					while (true) {
						try {
							log.info("addToDoOrders获取conn正常........................");
							conn = DBUtils.getConnection();
							break;
						} catch (PlatformError e) {
							log.error("addToDoOrders.getConn异常", e);

							// 获取连接异常，线程让出cpu，5秒后重试
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
								
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 线程休眠
	 * 
	 * @param millis
	 *            休眠时间，单位（毫秒）
	 */
	private void sleep(long millis) {
		try {
			// An interruption is logged and swallowed, so the polling loop keeps running.
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (Exception e) {
			log.error("休眠发生异常：", e);
		}
	}
	/**
	 * Every column is read as a string; SG_TIME is already in the yyyy-MM-dd HH:mm:ss form that
	 * NewFrontEndProcRecieve.updateFail parses.
	 */
	private List<CostCtrl> getToDoOrders(Connection conn) throws SQLException{
		ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL, new Object[0]);
		List<CostCtrl> toDoOrders = new ArrayList<>();
		CostCtrl expCtrl = null;
		while (rs.next()) {
			expCtrl = new CostCtrl();
			expCtrl.setCrId(rs.getString("CR_ID"));
			expCtrl.setCpNo(rs.getString("CP_NO"));
			expCtrl.setCrtMode(rs.getString("CRT_MODE"));
			expCtrl.setSgTime(rs.getString("SG_TIME"));
			expCtrl.setTerminalId(rs.getString("TERMINAL_ID"));
			expCtrl.setRunCount(rs.getString("RUN_COUNT"));
			expCtrl.setAreaCode(rs.getString("AREA_CODE"));
			expCtrl.setTmnlAddr(rs.getString("TERMINAL_ADDR"));
			expCtrl.setShardNo(rs.getString("SHARD_NO"));
			toDoOrders.add(expCtrl);
		}
		DBUtils.close(rs);
		return toDoOrders;
		
	}
}
