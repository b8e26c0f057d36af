package com.tl.easb.crtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrlLogs;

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

	/**
	 * 主方法
	 */
	public void frontEndProc() {
		// Never exits; take() blocks while the queue is empty, and any Exception only ends the
		// current order.
		while (true) {
			Connection conn = null;
			try {
				// 排队取出对象
				HighCostCtrl costCtrl = QueueProcessor.highDisposedToDoOrdersQueue.take();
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
				// The exception is not logged; the loop goes on to the next order.
				DBUtils.rollback(conn);
			} finally {
				DBUtils.close(conn);
			}
		}

	}

	/**
	 * 向终端下发指令
	 */
	private void send(Connection connection) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tCallMessageUtils cannot be resolved\n");
	}

	/**
	 * 接收终端上发的回执
	 */
	private void recieve(Connection connection) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tDataTransmitProcessor cannot be resolved\n\tCallMessageUtils cannot be resolved\n");
	}

	/**
	 * 指令调用方法
	 */
	public String callStat(HighCostCtrl ctrl) {
		throw new Error("Unresolved compilation problems: \n\tCallMessageUtils cannot be resolved\n\tDataTransmitProcessor cannot be resolved\n\tCallMessageUtils cannot be resolved\n");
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
			DBUtils.execBatchUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='1',FAIL_MEMO='终端不在线', CR_STATUS = '1', UP_TIME = SYSDATE() ,RUN_COUNT = ? WHERE CR_ID = ? ", params.toArray(new Object[0][]));
		} else if (types.equals("success")) {// 此方法对于没有回执通知的 成功 命令主动更新
			DBUtils.execBatchUpdate(conn, " UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '1',FAIL_TYPE='',FAIL_MEMO='', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT =?  WHERE CR_ID = ? ", params.toArray(new Object[0][]));
		} else if (types.equals("fail")) {
			DBUtils.execBatchUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='9',FAIL_MEMO='命令执行失败', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT = ?  WHERE CR_ID = ? ", params.toArray(new Object[0][]));
		} else if (types.equals("timeOut")) {// 此方法对于没有回执通知的超时主动更新
			DBUtils.execBatchUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='2',FAIL_MEMO='通信超时', CR_STATUS = '1', UP_TIME = SYSDATE() ,RUN_COUNT = ? WHERE CR_ID = ? ", params.toArray(new Object[0][]));
		} else if (types.equals("unlike")) {// 不相符
			DBUtils.execBatchUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='8',FAIL_MEMO='召测终端状态与工单控制命令不相符', CR_STATUS = '1', UP_TIME = SYSDATE(),RUN_COUNT = ?  WHERE CR_ID = ? ", params.toArray(new Object[0][]));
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
		DBUtils.execBatchUpdate(conn, "UPDATE A_RCA_FK_CTRLINFO SET RUN_COUNT = ?,CR_STATUS = '4', UP_TIME = SYSDATE()  WHERE CR_ID = ? ", params.toArray(new Object[0][]));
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
		String sql = new StringBuilder("UPDATE A_REMOTE_CRT_LOG SET END_TIME = SYSDATE(),").append("EXECUTE_TIME = (STR_TO_DATE(SYSDATE(),'%Y-%m-%d %H:%i:%s')-STR_TO_DATE(START_TIME,'%Y-%m-%d %H:%i:%s'))*24*60*60,")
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
