package com.tl.easb.crtl;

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

/**
 * Consumes orders from QueueProcessor.highDisposedToDoOrdersQueue one at a time and runs each in
 * its own transaction.
 */
public class HighFrontEndProc {
	static final Logger log = Logger.getLogger(HighFrontEndProc.class);
	private List<HighCostCtrl> toDoOrders;
	private static final String DISPOSE_SUCCESS_SQL = " UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '1',FAIL_TYPE='',FAIL_MEMO='', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT =?  WHERE CR_ID = ? ";
	private static final String DISPOSE_UNLIKE_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='8',FAIL_MEMO='召测终端状态与工单控制命令不相符', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT = ?  WHERE CR_ID = ? ";
	private static final String DISPOSE_FAIL_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='9',FAIL_MEMO='命令执行失败', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT = ?  WHERE CR_ID = ? ";
	private static final String DISPOSE_TIMEOUT_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='2',FAIL_MEMO='通信超时', CR_STATUS = '1', UP_TIME = SYSDATE() ,RUN_COUNT = ? WHERE CR_ID = ? ";
	private static final String DISPOSE_NOKNOW_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='1',FAIL_MEMO='终端不在线', CR_STATUS = '1', UP_TIME = SYSDATE() ,RUN_COUNT = ? WHERE CR_ID = ? ";
	private static final String DISPOSE_NO3OVER_SQL = "UPDATE A_RCA_FK_CTRLINFO SET RUN_COUNT = ?,CR_STATUS = '4', UP_TIME = SYSDATE()  WHERE CR_ID = ? ";
	/** Front-end processor calls: control command; seconds to wait for a reply. */
	private static final int AFN_CTRL = 5;
	private static final int RECIEVE_TIMEOUT = 30;

	/**
	 * 主方法
	 */
	public void frontEndProc() {
		// Never exits; take() blocks while the queue is empty, and any Exception only ends the
		// current order.
		while (true) {
			Connection conn = null;
			HighCostCtrl costCtrl = null;
			try {
				// 排队取出对象
				costCtrl = QueueProcessor.highDisposedToDoOrdersQueue.take();
				// The field is rebuilt on every pass and holds exactly the one order just taken.
				toDoOrders = new ArrayList<HighCostCtrl>(1);
				toDoOrders.add(costCtrl);
				if (toDoOrders.size() > 0) {// 判断列表是否为空
					conn = DBUtils.getConnection();
					// Auto-commit is switched off so that the writes from send and recieve commit
					// or roll back together; the old setting is restored only after the commit.
					boolean isAutoCommit = conn.getAutoCommit();
					conn.setAutoCommit(false);// 设置为手动提交
					send(conn);// 发送
					recieve(conn);// 接受
					DBUtils.commit(conn);// Commit事务
					conn.setAutoCommit(isAutoCommit);// 恢复原来的自动提交设置
				}
			} catch (Exception e) {// 回滚
				// The loop goes on to the next order, and the run counts as failed: the order is
				// pending again ('4') while its run count stays under 3, else it fails.
				log.error("费控-执行工单异常。", e);
				DBUtils.rollback(conn);
				if (costCtrl != null) {
					try {
						int runCount = Integer.parseInt(costCtrl.getRunCount()) + 1;
						DBUtils.executeUpdate(runCount < 3 ? DISPOSE_NO3OVER_SQL : DISPOSE_FAIL_SQL, runCount, costCtrl.getCrId());
					} catch (Exception e1) {
						log.error("费控-更新工单状态异常：" + costCtrl.getCrId(), e1);
					}
				}
			} finally {
				DBUtils.close(conn);
			}
		}

	}

	/**
	 * 向终端下发指令
	 * Opens each order's log row and sends its control command (AFN 5, FN its TYPE_CODE, the
	 * switch round as parameter); an offline terminal gives no token.
	 */
	private void send(Connection connection) throws Exception {
		for (HighCostCtrl ctrl : toDoOrders) {
			ctrl.setLogid(findId(connection));
			HighCostCtrlLogs ctrLogs = new HighCostCtrlLogs();
			ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
			ctrLogs.setCrId(ctrl.getCrId());
			ctrLogs.setUserNo(ctrl.getSysUserNo());
			ctrLogs.setUserName(ctrl.getSysUserName());
			addLogInfo(connection, ctrLogs);
			ctrl.setToken(CallMessageUtils.sendInService(ctrl.getAreaCode(), ctrl.getTerminalAddr(), AFN_CTRL,
					Integer.parseInt(ctrl.getTypeCode()), new byte[] { Byte.parseByte(ctrl.getSwitchNo()) }));
		}
	}

	/**
	 * 接收终端上发的回执
	 * No token is offline, no reply a time-out, a reply other than 1 a refusal; a confirmed
	 * command is a success when the switch round stands as the command asks (tripped for a power
	 * cut, TYPE_CODE 03), else unlike, and a time-out when the terminal does not answer the
	 * switch-state query. Success and unlike are final; the others go round again while the run
	 * count stays under 3.
	 */
	private void recieve(Connection connection) throws Exception {
		List<HighCostCtrl> success = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> unlike = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> noKnow = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> timeOut = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> fail = new ArrayList<HighCostCtrl>();
		for (HighCostCtrl ctrl : toDoOrders) {
			RxMessage reply = ctrl.getToken() == null ? null : DataTransmitProcessor.recieve(ctrl.getToken(), RECIEVE_TIMEOUT);
			if (ctrl.getToken() == null) {
				noKnow.add(ctrl);
			} else if (reply == null) {
				timeOut.add(ctrl);
			} else if (reply.getMsgs().get(0).getData()[0] != 1) {
				fail.add(ctrl);
			} else {
				String stat = callStat(ctrl);
				if (stat == null) {
					timeOut.add(ctrl);
				} else if (stat.equals("03".equals(ctrl.getTypeCode()) ? "1" : "0")) {
					success.add(ctrl);
				} else {
					unlike.add(ctrl);
				}
			}
		}
		updateOver(connection, success, "success");
		updateOver(connection, unlike, "unlike");
		updateRound(connection, noKnow, "noKnow");
		updateRound(connection, timeOut, "timeOut");
		updateRound(connection, fail, "fail");
	}

	/** Final once this run is the third, otherwise sent round again. */
	private void updateRound(Connection conn, List<HighCostCtrl> orders, String types) {
		List<HighCostCtrl> over = new ArrayList<HighCostCtrl>();
		List<HighCostCtrl> noOver = new ArrayList<HighCostCtrl>();
		for (HighCostCtrl ctrl : orders) {
			(Integer.parseInt(ctrl.getRunCount()) + 1 < 3 ? noOver : over).add(ctrl);
		}
		updateOver(conn, over, types);
		updateNoOver(conn, noOver, types);
	}

	/**
	 * 指令调用方法
	 * Asks the terminal for its switch state (AFN 12, FN 9): "1" when the order's round is tripped,
	 * "0" when it is closed, null without an answer.
	 */
	public String callStat(HighCostCtrl ctrl) {
		return new com.tl.easb.crtl.highCrtl.HighFrontEndProc().callStat(ctrl);
	}

	/**
	 * 指令更新表(指令数据表)
	 * 
	 * @param conn 数据库连接
	 * @param orders 通道命令队列
	 * @param types noKnow/tokenIsNull/fail/timeOut/success/unlike
	 */
	private void updateOver(Connection conn, List<HighCostCtrl> orders, String types) {
		// An empty list writes neither log rows nor control rows.
		if (orders.size() == 0) {
			return;
		}

		List<Object[]> params = new ArrayList<Object[]>();
		HighCostCtrlLogs ctrLogs = null;
		for (HighCostCtrl ctrl : orders) {
			ctrLogs = new HighCostCtrlLogs();
			ctrLogs.setStatus(ctrl.getCrStatus());
			// The log id and run count must be numeric strings; a NumberFormatException here stops
			// the method before the batch update runs.
			ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
			// Any other type leaves the fail memo unset.
			if (types.equals("noKnow")) {// 终端不在线
				ctrLogs.setFailMemo("终端不在线");
			} else if (types.equals("tokenIsNull")) {
				ctrLogs.setFailMemo("通信超时");
			} else if (types.equals("fail")) {
				ctrLogs.setFailMemo("命令执行失败");
			} else if (types.equals("timeOut")) {
				ctrLogs.setFailMemo("通信超时");
			} else if (types.equals("success")) {
				ctrLogs.setFailMemo("执行成功");
			} else if (types.equals("unlike")) {
				ctrLogs.setFailMemo("召测终端状态与工单控制命令不相符");
			}
			updateLogInfo(conn, ctrLogs);
			// Stored run count is one more than the order's, e.g. "2" is written as 3.
			Object[] objs = { Integer.parseInt(ctrl.getRunCount()) + 1, ctrl.getCrId() };
			params.add(objs);
		}
		// 批量回执指令实现方式
		if (types.equals("noKnow")) {// 此方法对于没有回执通知的不在线命令主动更新
			DBUtils.execBatchUpdate(conn, DISPOSE_NOKNOW_SQL, params.toArray(new Object[0][]));
		} else if (types.equals("success")) {// 此方法对于没有回执通知的 成功 命令主动更新
			DBUtils.execBatchUpdate(conn, DISPOSE_SUCCESS_SQL, params.toArray(new Object[0][]));
		} else if (types.equals("fail")) {
			DBUtils.execBatchUpdate(conn, DISPOSE_FAIL_SQL, params.toArray(new Object[0][]));
		} else if (types.equals("timeOut")) {// 此方法对于没有回执通知的超时主动更新
			DBUtils.execBatchUpdate(conn, DISPOSE_TIMEOUT_SQL, params.toArray(new Object[0][]));
		} else if (types.equals("unlike")) {// 不相符
			DBUtils.execBatchUpdate(conn, DISPOSE_UNLIKE_SQL, params.toArray(new Object[0][]));
		} 
		
	}

	/**
	 * 指令更新表(指令数据表)
	 * 
	 * @param conn 数据库连接
	 * @param orders 通道命令队列
	 * @param types noKnow/tokenIsNull/fail/timeOut
	 */
	private void updateNoOver(Connection conn, List<HighCostCtrl> orders, String types) {
		if (orders.size() == 0) {// 集合为空
			return;
		}
		List<Object[]> params = new ArrayList<Object[]>();

		for (HighCostCtrl ctrl : orders) {
			HighCostCtrlLogs ctrLogs = new HighCostCtrlLogs();
			ctrLogs.setStatus(ctrl.getCrStatus());
			ctrLogs.setId(Integer.parseInt(ctrl.getLogid()));
			if (types.equals("noKnow")) {// 终端不在线
				ctrLogs.setFailMemo("终端不在线");
			} else if (types.equals("tokenIsNull")) {
				ctrLogs.setFailMemo("终端不在线");// 因为同noKnow操作一样 不做分别
			} else if (types.equals("fail")) {
				ctrLogs.setFailMemo("命令执行失败");
			} else if (types.equals("timeOut")) {
				ctrLogs.setFailMemo("通信超时");
			}
			updateLogInfo(conn, ctrLogs);
			Object[] objs = { Integer.parseInt(ctrl.getRunCount()) + 1, ctrl.getCrId() };
			params.add(objs);
		}
		// The same statement runs for every type: CR_STATUS becomes '4' and the run count goes up,
		// while RLT_FLAG and the fail fields are left unchanged.
		DBUtils.execBatchUpdate(conn, DISPOSE_NO3OVER_SQL, params.toArray(new Object[0][]));
	}

	

	
	/**
	 * 生成主键ID
	 */
	public String findId(Connection conn) {
		String sql = "select SEQ_A_CTL_LOG.NEXTVAL as logId from dual";
		String id = "";
		ResultSet rs = null;
		try {
			rs = DBUtils.executeQuery(conn, sql, new Object[0]);
			// If several rows come back, the last one wins; with no row or an SQLException the
			// result is the empty string.
			while (rs.next()) {
				id = rs.getString("logId");
			}
		} catch (SQLException e) {
			log.error("查询主键ID异常", e);
		}
		return id;
	}

	/**
	 * 增加 日志监控 表
	 */
	public void addLogInfo(Connection conn, HighCostCtrlLogs ccl) {
		// 向日志表中插入一条开始执行的记录
		String sql = "INSERT INTO A_REMOTE_CRT_LOG (ID,CR_TYPE,CR_ID,USER_NO,USER_NAME,START_TIME) VALUES(?, '02', ?, ?, ?, SYSDATE())";
		PreparedStatement pstmt = null;
		try {
			// CR_TYPE is fixed at '02'. SQL errors are logged and swallowed, so the caller's
			// transaction goes on.
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, ccl.getId());
			pstmt.setString(2, ccl.getCrId());
			pstmt.setString(3, ccl.getUserNo());
			pstmt.setString(4, ccl.getUserName());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			log.error("插入日志A_REMOTE_CRT_LOG异常：", e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
		log.info("add log.............~");

	}

	/**
	 * 更新 日志监控 表
	 */
	public void updateLogInfo(Connection conn, HighCostCtrlLogs ccl) {
		// 更新日志表中该记录的结束时间、执行时长、状态和失败原因
		String sql = new StringBuilder("UPDATE A_REMOTE_CRT_LOG SET END_TIME = SYSDATE(),").append("EXECUTE_TIME = TIMESTAMPDIFF(SECOND, START_TIME, SYSDATE()),")
				.append(" STATUS= ?, FAIL_MEMO = ? ").append(" WHERE ID = ?").toString();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, ccl.getStatus());
			pstmt.setString(2, ccl.getFailMemo());
			pstmt.setInt(3, ccl.getId());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			log.error("更新日志A_REMOTE_CRT_LOG异常：", e);
		} finally {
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
	 * 休眠指定的毫秒数
	 */
	private void sleep(long millis) {
		try {
			// An interrupt ends the sleep early; it is logged and not rethrown.
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (Exception e) {
			log.error("休眠发生异常：", e);
		}
	}

}
