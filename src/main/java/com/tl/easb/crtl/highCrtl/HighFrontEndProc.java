package com.tl.easb.crtl.highCrtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrlLogs;
import com.tl.easb.fep.CallMessageUtils;
import com.tl.easb.fep.DataTransmitProcessor;
import com.tl.easb.fep.RxMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HighFrontEndProc {

	static final Logger log = Logger.getLogger(HighFrontEndProc.class);
	/**
	 * Rebuilt with exactly one order per pass and read by send and recieve, so an instance must
	 * not be shared between threads.
	 */
	private List<HighCostCtrl> toDoOrders;

	/**
	 * 更新工单成功状态
	 */
	private static final String DISPOSE_SUCCESS_SQL = " UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '1',FAIL_TYPE='',FAIL_MEMO='', CR_STATUS = '1', UP_TIME = SYSDATE,FINAL_PLATFORM='01',RUN_COUNT =?  WHERE CR_ID = ? ";
	/**
	 * 更新工单不相符状态 8
	 */
	private static final String DISPOSE_UNLIKE_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='8',FAIL_MEMO='召测终端状态与工单控制命令不相符', CR_STATUS = '1', UP_TIME = SYSDATE,CURRENT_PLATFORM=(case when CURRENT_PLATFORM <> '02' then '03' else CURRENT_PLATFORM end),RUN_COUNT = ?  WHERE CR_ID = ? ";
	/**
	 * 更新工单执行失败状态 9
	 */
	private static final String DISPOSE_FAIL_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='9',FAIL_MEMO='命令执行失败', CR_STATUS = '1', UP_TIME = SYSDATE,CURRENT_PLATFORM=(case when CURRENT_PLATFORM <> '02' then '03' else CURRENT_PLATFORM end),RUN_COUNT = ?  WHERE CR_ID = ? ";
	/**
	 * 更新工单执行超时状态
	 */
	private static final String DISPOSE_TIMEOUT_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='2',FAIL_MEMO='通信超时', CR_STATUS = '1', UP_TIME = SYSDATE ,CURRENT_PLATFORM=(case when CURRENT_PLATFORM <> '02' then '03' else CURRENT_PLATFORM end),RUN_COUNT = ? WHERE CR_ID = ? ";
	/**
	 * 更新工单不在线状态 1
	 */
	private static final String DISPOSE_NOKNOW_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='1',FAIL_MEMO='终端不在线', CR_STATUS = '1', UP_TIME = SYSDATE ,CURRENT_PLATFORM=(case when CURRENT_PLATFORM <> '02' then '03' else CURRENT_PLATFORM end),RUN_COUNT = ? WHERE CR_ID = ? ";
	/**
	 * 更新工单执行次数及状态 4
	 */
	private static final String DISPOSE_NO3OVER_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RUN_COUNT = ?,CR_STATUS = '4', UP_TIME = SYSDATE  WHERE CR_ID = ? ";
	/** Front-end processor calls: control command, switch state; seconds to wait for a reply. */
	private static final int AFN_CTRL = 5;
	private static final int AFN_STAT = 12;
	private static final int FN_STAT = 9;
	private static final int RECIEVE_TIMEOUT = 30;

	/**
	 * Never returns: take blocks until an order arrives, and each order gets its own connection,
	 * closed in finally whether it succeeded or not.
	 */
	public void frontEndProc(){
		while(true){
			Connection conn = null;
			HighCostCtrl costCtrl = null;
			try {
				costCtrl = HighQueueProcessor.highDisposedToDoOrdersQueue.take();
				toDoOrders = new ArrayList<HighCostCtrl>(1);
				toDoOrders.add(costCtrl);

				if (toDoOrders.size() > 0) {
					conn = DBUtils.getConnection();
					// Auto-commit is turned off so the log rows and order updates from send and
					// recieve commit or roll back together.
					boolean isAutoCommit = conn.getAutoCommit();
					conn.setAutoCommit(false);
					send(conn);
					recieve(conn);
					DBUtils.commit(conn);
					conn.setAutoCommit(isAutoCommit);
				}
			} catch (Exception e) {
				// On any failure the whole transaction is rolled back, and the run counts as failed:
				// the order is pending again ('4') while its run count stays under 3, else it fails.
				DBUtils.rollback(conn);
				log.error("高压费控-处理工单异常。", e);
				if (costCtrl != null) {
					try {
						// Example: an order at run count 1 becomes 2 and is set back to pending;
						// at run count 2 it becomes 3 and is marked failed. A run count that is
						// not a number throws here and is only logged.
						int runCount = Integer.parseInt(costCtrl.getRunCount()) + 1;
						DBUtils.executeUpdate(runCount < 3 ? DISPOSE_NO3OVER_SQL : DISPOSE_FAIL_SQL, runCount, costCtrl.getCrId());
					} catch (Exception e1) {
						log.error("高压费控-更新工单状态异常：" + costCtrl.getCrId(), e1);
					}
				}
			} finally {
				DBUtils.close(conn);
			}
		}
		
	}

	/**
	 * Opens each order's log row and sends its control command (AFN 5, FN its TYPE_CODE, the
	 * switch round as parameter); an offline terminal gives no token.
	 */
	private void send(Connection connection) throws Exception {
		for (HighCostCtrl ctrl : toDoOrders) {
			// findId returns "" when the sequence query fails, and Integer.parseInt on the next
			// line then throws, sending the order to the catch in frontEndProc.
			ctrl.setLogid(findId(connection));
			HighCostCtrlLogs ctrLogs = new HighCostCtrlLogs();
			ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
			ctrLogs.setCrId(ctrl.getCrId());
			ctrLogs.setUserNo(ctrl.getSysUserNo());
			ctrLogs.setUserName(ctrl.getSysUserName());
			// addLogInfo logs and swallows SQL errors, so a failed log insert does not stop the
			// command from being sent.
			addLogInfo(ctrLogs, connection);
			// TYPE_CODE must parse as an int and SWITCH_NO as a byte (-128 to 127), or the order
			// fails into the catch in frontEndProc.
			ctrl.setToken(CallMessageUtils.sendInService(ctrl.getAreaCode(), ctrl.getTerminalAddr(), AFN_CTRL,
					Integer.parseInt(ctrl.getTypeCode()), new byte[] { Byte.parseByte(ctrl.getSwitchNo()) }));
		}
	}

	/**
	 * Sorts the orders by the terminals' replies: no token is offline, no reply a time-out, a
	 * reply other than 1 a refusal; a confirmed command is a success when the switch round stands
	 * as the command asks (tripped for a power cut, TYPE_CODE 03), else unlike, and a time-out
	 * when the terminal does not answer the switch-state query. Success and unlike
	 * are final; the others go round again while the run count stays under 3.
	 */
	private void recieve(Connection connection) throws Exception {
		List<HighCostCtrl> success = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> unlike = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> noKnow = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> timeOut = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> fail = new ArrayList<HighCostCtrl>();
		for (HighCostCtrl ctrl : toDoOrders) {
			// The wait is made only when a token exists; each wait lasts up to RECIEVE_TIMEOUT,
			// and callStat may add a second one.
			RxMessage reply = ctrl.getToken() == null ? null : DataTransmitProcessor.recieve(ctrl.getToken(), RECIEVE_TIMEOUT);
			if (ctrl.getToken() == null) {
				ctrl.setFailType("1");
				noKnow.add(ctrl);
			} else if (reply == null) {
				ctrl.setFailType("2");
				timeOut.add(ctrl);
			} else if (reply.getMsgs().get(0).getData()[0] != 1) {
				ctrl.setFailType("9");
				fail.add(ctrl);
			} else {
				String stat = callStat(ctrl);
				if (stat == null) {
					ctrl.setFailType("2");
					timeOut.add(ctrl);
				} else if (stat.equals("03".equals(ctrl.getTypeCode()) ? "1" : "0")) {
					success.add(ctrl);
				} else {
					ctrl.setFailType("8");
					unlike.add(ctrl);
				}
			}
		}
		updateOver(connection, success, "success");
		updateOver(connection, unlike, "unlike");
		updateRound(connection, noKnow, "noKnow");
		updateRound(connection, timeOut, "timeOut");
		updateRound(connection, fail, "fail");
		// Runs after the SQL updates, which already wrote run count + 1, so raising the in-memory
		// count here makes the detail row match. Example: run count "1" is written as 2 in
		// A_RCA_FK_CTRLINFO, then set to "2" here and queued; put blocks while the detail queue is
		// full.
		for (HighCostCtrl ctrl : toDoOrders) {
			if (!success.contains(ctrl)) {
				ctrl.setRunCount(String.valueOf(Integer.parseInt(ctrl.getRunCount()) + 1));
				HighQueueProcessor.disposedToDoOrdersDetail.put(ctrl);
			}
		}
	}

	/** Final once this run is the third, otherwise sent round again. */
	private void updateRound(Connection conn, List<HighCostCtrl> orders, String types) {
		List<HighCostCtrl> over = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> noOver = new ArrayList<HighCostCtrl>();
		// Example: run count "1" gives 2, under 3, so noOver and CR_STATUS '4'; run count "2"
		// gives 3, so over and the final statement of its type.
		for (HighCostCtrl ctrl : orders) {
			(Integer.parseInt(ctrl.getRunCount()) + 1 < 3 ? noOver : over).add(ctrl);
		}
		updateOver(conn, over, types);
		updateNoOver(conn, noOver, types);
	}

	/**
	 * Asks the terminal for its switch state (AFN 12, FN 9): "1" when the order's round is tripped,
	 * "0" when it is closed, null without an answer.
	 */
	public String callStat(HighCostCtrl ctrl) {
		// The switch-state query carries no data; a null token skips the wait and yields null, the
		// same as no reply.
		String token = CallMessageUtils.sendInService(ctrl.getAreaCode(), ctrl.getTerminalAddr(), AFN_STAT, FN_STAT, null);
		RxMessage reply = token == null ? null : DataTransmitProcessor.recieve(token, RECIEVE_TIMEOUT);
		if (reply == null) {
			return null;
		}
		// >> binds tighter than &, so switch number n selects bit n-1 of the first data byte.
		// Example: byte 5 (binary 101) with switch 3 gives 5 >> 2 = 1, then & 1 = 1, so "1".
		return String.valueOf(reply.getMsgs().get(0).getData()[0] >> (Integer.parseInt(ctrl.getSwitchNo()) - 1) & 1);
	}

	/**
	 * For each order, updates its log row with the memo for its type, then sets the order rows in
	 * one batch with the final statement for that type, writing run count + 1. An empty list
	 * returns before any statement, and a types value outside the five handled below updates log
	 * rows but no order row.
	 */
	private void updateOver(Connection conn, List<HighCostCtrl> orders, String types) {
		if (orders.size() == 0) {
            return;
        }
		List<Object[]> params = new ArrayList<Object[]>();
		Object[] objs = null;
        HighCostCtrlLogs ctrLogs = null;
        for (HighCostCtrl ctrl : orders) {
        	ctrLogs = new HighCostCtrlLogs();
        	ctrLogs.setStatus(ctrl.getCrStatus());
        	ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
        	if (types.equals("noKnow")) {
        		ctrLogs.setFailMemo("终端不在线");
        	} else if(types.equals("tokenIsNull")){
        		ctrLogs.setFailMemo("通信超时");
        	} else if(types.equals("fail")){
        		ctrLogs.setFailMemo("命令执行失败");
        	} else if (types.equals("timeOut")) {
        		ctrLogs.setFailMemo("通信超时");
        	} else if (types.equals("success")) {
        		ctrLogs.setFailMemo("执行成功");
        	} else if (types.equals("unlike")) {
        		ctrLogs.setFailMemo("召测终端状态与工单控制命令不相符");
        	}
        	updateLogInfo(ctrLogs, conn);
        	// The order follows the placeholders of every DISPOSE_* statement: RUN_COUNT first,
        	// then CR_ID.
        	objs = new Object[] { Integer.parseInt(ctrl.getRunCount()) + 1, ctrl.getCrId() };
        	params.add(objs);
        }
        if(types.equals("noKnow")){
        	DBUtils.execBatchUpdate(conn,DISPOSE_NOKNOW_SQL, params.toArray(new Object[0][]));
        } else if(types.equals("success")){
        	DBUtils.execBatchUpdate(conn,DISPOSE_SUCCESS_SQL, params.toArray(new Object[0][]));
        } else if(types.equals("fail")){
        	DBUtils.execBatchUpdate(conn,DISPOSE_FAIL_SQL, params.toArray(new Object[0][]));
        } else if(types.equals("timeOut")) {
        	DBUtils.execBatchUpdate(conn,DISPOSE_TIMEOUT_SQL, params.toArray(new Object[0][]));
        } else if(types.equals("unlike")){
        	DBUtils.execBatchUpdate(conn,DISPOSE_UNLIKE_SQL, params.toArray(new Object[0][]));
        }
	}

	/**
	 * Same log update as updateOver, but every order row goes through DISPOSE_NO3OVER_SQL, which
	 * sets only the run count, CR_STATUS '4' and UP_TIME, leaving the result flag and fail fields
	 * as they were.
	 */
	private void updateNoOver(Connection conn, List<HighCostCtrl> orders, String types) {
		if (orders.size() == 0) {
            return;
        }
		
		List<Object[]> params = new ArrayList<Object[]>();
        Object[] objs = null;
        HighCostCtrlLogs ctrLogs = null;
        for (HighCostCtrl ctrl : orders) {
        	ctrLogs = new HighCostCtrlLogs();
        	ctrLogs.setStatus(ctrl.getCrStatus());
        	ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
        	if (types.equals("noKnow")) {
        		ctrLogs.setFailMemo("终端不在线");
        	} else if(types.equals("tokenIsNull")){
        		ctrLogs.setFailMemo("终端不在线");
        	} else if(types.equals("fail")){
        		ctrLogs.setFailMemo("命令执行失败");
        	} else if (types.equals("timeOut")) {
        		ctrLogs.setFailMemo("通信超时");
        	}
        	updateLogInfo(ctrLogs, conn);
        	objs = new Object[] { Integer.parseInt(ctrl.getRunCount()) + 1, ctrl.getCrId() };
        	params.add(objs);
        }
        DBUtils.execBatchUpdate(conn,DISPOSE_NO3OVER_SQL, params.toArray(new Object[0][]));
		
	}
	/**
	 * 获取主键id
	 * @param conn
	 * @return
	 */
	public String findId(Connection conn){
		String sql = "select SEQ_A_CTL_LOG.NEXTVAL as logId from dual" ;
		ResultSet rs = null;
		String id = "";
		try {
			rs = DBUtils.executeQuery(conn, sql);
			while(rs.next()){
				id = rs.getString("logId");
			}
		} catch (SQLException e) {
			log.error("查询主键ID异常", e);
		}

		return id;
	}
	
	/**
	 * 添加日志信息至
	 * A_REMOTE_CRT_LOG
	 */
	public void addLogInfo(HighCostCtrlLogs ccl,Connection conn){
		String sql = "INSERT INTO A_REMOTE_CRT_LOG (ID,CR_TYPE,CR_ID,USER_NO,USER_NAME,START_TIME)"
		+ " VALUES(?, '02', ?, ?, ?, SYSDATE)";
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, ccl.getId());
			pstmt.setString(2, ccl.getCrId());
			pstmt.setString(3, ccl.getUserNo());
			pstmt.setString(4, ccl.getUserName());
			pstmt.executeUpdate();
		}catch (SQLException e) {
			log.error("插入日志A_REMOTE_CRT_LOG异常：",e);
		}finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * 更新日志信息至
	 * A_REMOTE_CRT_LOG
	 */
	public void updateLogInfo(HighCostCtrlLogs ccl,Connection conn){
		// The date difference is taken in days, so multiplying by 24*60*60 gives seconds, e.g.
		// 1/1440 day becomes 60.
		String sql = new StringBuilder("UPDATE A_REMOTE_CRT_LOG SET END_TIME = SYSDATE,") .append("EXECUTE_TIME = (TIMESTAMPDIFF(SECOND, START_TIME, SYSDATE) / 86400)*24*60*60,")
						.append(" STATUS= ?,").append(" FAIL_MEMO = ?")
						.append("  ").append(" WHERE ID = ?")
						.toString();
		// Runs on the caller's connection, so the update commits or rolls back with the order's
		// transaction; SQL errors are only logged.
		PreparedStatement pstmt = null;
		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, String.valueOf(ccl.getStatus()));
			pstmt.setString(2, String.valueOf(ccl.getFailMemo()));
			pstmt.setInt(3, ccl.getId());
			pstmt.executeUpdate();
		}catch (SQLException e) {
			log.error("更新日志A_REMOTE_CRT_LOG异常：",e);
		}finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}
	
	private void sleep(long millis){
		try {
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (Exception e) {
			log.error("休眠发生异常：",e);
		}
	}
	}
