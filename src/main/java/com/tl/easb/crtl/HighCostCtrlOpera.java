/*
 * Runs two endless polling loops over the control-order table A_RCA_FK_CTRLINFO, each on a fresh
 * connection per pass. checkAbnormalOrders marks orders still in status '0' as failed (status '3')
 * once they age out. addToDoOrders cancels, by terminal and switch, any order that shares that
 * pair with another. It then moves a batch to status '2' and hands the survivors to
 * QueueProcessor.highDisposedToDoOrdersQueue. The loops share only the table rows and the static
 * configuration, so they are meant to run on separate threads.
 */
package com.tl.easb.crtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;
import com.tl.easb.task.param.ParamConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HighCostCtrlOpera {
	static final Logger log = Logger.getLogger(HighCostCtrlOpera.class);
	/**
	 * Both sleep values are passed to sleep(long), which reads them as milliseconds.
	 */
	public static final long CHECK_ORDERS_ABNORMAL_SLEEP_TIME = ParamConstants.COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP;
	public static final long DISPOSE_TO_DO_ORDERS_SLEEP_TIME = ParamConstants.COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP;
	/**
	 * Bound to the ROWNUM placeholder of SCAN_TO_DO_ORDERS_SQL, so it caps how many orders one
	 * pass of addToDoOrders dispatches.
	 */
	private static int SCAN_NUM_OF_TO_DO_ORDERS = ParamConstants.NUM_TO_DO_ORDERS;
	/**
	 * Seconds since UP_TIME divided by 86400 and times 1440 gives minutes. For example, 300
	 * seconds gives 300 / 86400 * 1440 = 5, so an order in status '0' for five minutes fails with
	 * type '2'.
	 */
	private static final String CHECK_ORDERS_TIMEOUT_SQL = "UPDATE A_RCA_FK_CTRLINFO C "
			+ "SET C.RLT_FLAG = '0',"
			+ "C.FAIL_TYPE = '2',"
			+ "C.FAIL_MEMO = '通信超时',"
			+ "C.WRITE_TIME = SYSDATE(), "
			+ "C.CR_STATUS = '3' "
			+ "WHERE (TIMESTAMPDIFF(SECOND, C.UP_TIME, SYSDATE()) / 86400) * 24 * 60 >= 5 AND  C.CR_STATUS = '0'";
	/**
	 * The same minutes formula is measured from SG_TIME with a 30-minute limit, giving type '5'.
	 * Both updates require CR_STATUS '0', so a row already failed by the first is left alone by
	 * the second.
	 */
	private static final String CHECK_ORDERS_30_TIMEOUT_SQL = "UPDATE A_RCA_FK_CTRLINFO C "
			+ "SET C.RLT_FLAG = '0',"
			+ "C.FAIL_TYPE = '5',"
			+ "C.FAIL_MEMO = '工单超时',"
			+ "C.UP_TIME = SYSDATE(), "
			+ "C.CR_STATUS = '3' "
			+ "WHERE (TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE()) / 86400) * 24 * 60 >= 30 AND  C.CR_STATUS = '0'";

	 private static final String CHECK_ORDERS_TIMEEND_SQL = "UPDATE A_RCA_FK_CTRLINFO C "
	 		+ " SET C.RLT_FLAG   = '0',"
	 		+ "  C.FAIL_TYPE = '6',"
	 		+ "  C.CR_STATUS = '3',"
	 		+ " C.FAIL_MEMO  = '停电命令无效' ,"
	 		+ "C.UP_TIME = SYSDATE() "
	 		+ "WHERE C.CR_STATUS = '0' AND C.TYPE_CODE = '03' AND SYSDATE() >= to_date(to_char(sysdate(), 'yyyymmdd') || ' 17:50:00',  'yyyymmdd hh24:mi:ss')";

	/**
	 * Picks orders in status '0' or '4' with RUN_COUNT below 3 whose CP_NO has no row with
	 * RLT_FLAG '1'. Because dispatch adds 1 to RUN_COUNT, an order stops being picked after its
	 * third dispatch.
	 */
	private static final String SCAN_TO_DO_ORDERS_SQL = "SELECT CR_BATCH_NO,CR_ID, CP_NO, ORG_NO, CONS_NO, NAME, TYPE_CODE, "
			+ "PLAN_EXEC_DATE, SG_TIME, SYS_USER_NO,SYS_USER_NAME,USER_COMPUTER,IP_ADDR, CHECK_CODE,TERMINAL_ID,"
			+ "SWITCH_NO,RLT_FLAG,FAIL_TYPE,FAIL_MEMO,UP_TIME, MEMO, CR_STATUS ,RUN_COUNT,UP_FLAG, WRITE_TIME,TERMINAL_ADDR,AREA_CODE  "
			+ " FROM A_RCA_FK_CTRLINFO A WHERE A.CR_ID IN (SELECT C.CR_ID FROM A_RCA_FK_CTRLINFO C WHERE C.CR_STATUS in ('0', '4') and RUN_COUNT<3 AND C.CP_NO not in  (SELECT B.CP_NO  FROM A_RCA_FK_CTRLINFO B WHERE C.CP_NO = B.CP_NO  AND B.RLT_FLAG = '1') ) AND ROWNUM <= ? ORDER BY SG_TIME";
	/**
	 * Same filter as above, with a fixed limit of 100 and FOR UPDATE, so the rows read for
	 * duplicate detection are locked for this connection's transaction.
	 */
	private static final String SCAN_TO_DO_ORDERS_SQL_100 = "SELECT CR_BATCH_NO,CR_ID, CP_NO, ORG_NO, CONS_NO, NAME, TYPE_CODE, "
			+ "PLAN_EXEC_DATE, SG_TIME, SYS_USER_NO,SYS_USER_NAME,USER_COMPUTER,IP_ADDR, CHECK_CODE,TERMINAL_ID,"
			+ "SWITCH_NO,RLT_FLAG,FAIL_TYPE,FAIL_MEMO,UP_TIME, MEMO, CR_STATUS ,RUN_COUNT,UP_FLAG, WRITE_TIME,TERMINAL_ADDR,AREA_CODE  "
			+ " FROM A_RCA_FK_CTRLINFO A WHERE A.CR_ID IN (SELECT C.CR_ID FROM A_RCA_FK_CTRLINFO C WHERE C.CR_STATUS in ('0', '4') and RUN_COUNT<3 AND C.CP_NO not in  (SELECT B.CP_NO  FROM A_RCA_FK_CTRLINFO B WHERE C.CP_NO = B.CP_NO  AND B.RLT_FLAG = '1') ) AND ROWNUM <= 100 ORDER BY SG_TIME for update";

	/**
	 * The caller appends a parenthesised list of ? markers. NVL makes a null RUN_COUNT count as 0,
	 * so it becomes 1.
	 */
	private static final String UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL = "UPDATE A_RCA_FK_CTRLINFO A "
			+ " SET A.CR_STATUS = '2',  "
			+ " A.RUN_COUNT  = NVL(RUN_COUNT, 0) + 1 "

			+ " WHERE A.CR_ID IN ";
	/**
	 * Also completed by an appended "( ?, ... )" list of CR_IDs. Sets status '3' with fail type
	 * '7'.
	 */
	private static final String DISPOSE_REPEAT_METER_ID_ORDERS_SQL = " UPDATE A_RCA_FK_CTRLINFO SET RLT_FLAG = '0',FAIL_TYPE='7', FAIL_MEMO = '同一时刻的同一终端的同一轮次操作不允许执行多条费控指令，费控指令取消。', UP_TIME = SYSDATE(), CR_STATUS = '3' WHERE CR_ID IN ";

	/**
	 * Never returns: each pass opens a connection, runs the timeout updates and logs any
	 * exception, so one failed pass does not stop the loop.
	 */
	public void checkAbnormalOrders() {
		while (true) {
			Connection conn = null;
			try {
				conn = DBUtils.getConnection();
				checkOrdersTimeout(conn);
			} catch (Exception e) {
				log.error("费控-检测工单是否超时发生异常。", e);
			} finally {
				DBUtils.close(conn);
				// Sleeping in finally makes the pause happen after failures too, so a broken
				// database is not polled without a pause.
				sleep(CHECK_ORDERS_ABNORMAL_SLEEP_TIME);
			}
		}
	}

	private void checkOrdersTimeout(Connection conn) {
		// 检测工单是否超时
		DBUtils.executeUpdate(conn, CHECK_ORDERS_TIMEOUT_SQL, new Object[] {});
		//检测工单是否超时
		DBUtils.executeUpdate(conn, CHECK_ORDERS_30_TIMEOUT_SQL, new Object[] {});

	}

	
	private void checkOrdersTimeEnd(Connection conn) {
		// 17:50 后仍未执行的停电工单置为无效
		DBUtils.executeUpdate(conn, CHECK_ORDERS_TIMEEND_SQL, new Object[] {});
	}
	
	/**
	 * Never returns. Each pass expires late type '03' orders, cancels duplicates among up to 100
	 * pending orders, then dispatches a batch. Each of the two scans sleeps on its own when it
	 * finds nothing.
	 */
	public void addToDoOrders() {

		while (true) {
			Connection conn = null;
			try {
				conn = DBUtils.getConnection();

				// Runs before the scans, so orders expired here are already in status '3' and are
				// not selected below.
				checkOrdersTimeEnd(conn);
				
				// 去除同一终端同一轮次的重复工单
				List<HighCostCtrl> allToDoOrders = getAllToDoOrders(conn);
				if (allToDoOrders.size() >= 1) {
					removeToDoOrders(conn, allToDoOrders);
				} else {
					sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);
				}

				
				// 选择SCAN_NUM_OF_TO_DO_ORDERS条工单
				List<HighCostCtrl> toDoOrders = getToDoOrders(conn);

				// 有工单则分配工单
				if (toDoOrders.size() >= 1) {
					disposeToDoOrders(conn, toDoOrders);
					// 没有工单则休眠
				} else {
					sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);
				}

			} catch (Exception e) {
				// On any failure in the pass, rollback is called on the same connection before
				// finally closes it.
				DBUtils.rollback(conn);
				log.error("费控-处理待办工单异常。", e);
			} finally {
				DBUtils.close(conn);
			}
		}
	}

	/**
	 * Maps every column of the locked 100-row scan into a HighCostCtrl, all read as strings,
	 * keeping the query's SG_TIME order.
	 */
	private List<HighCostCtrl> getAllToDoOrders(Connection conn)
			throws SQLException {
		ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL_100, new Object[] {});

		List<HighCostCtrl> toDoOrders = new ArrayList<HighCostCtrl>();
		while (rs.next()) {

			HighCostCtrl expCtrl = new HighCostCtrl();
			expCtrl.setCrBatchNo(rs.getString("CR_BATCH_NO"));
			expCtrl.setCrId(rs.getString("CR_ID"));
			expCtrl.setCpNo(rs.getString("CP_NO"));
			expCtrl.setOrgNo(rs.getString("ORG_NO"));
			expCtrl.setConsNo(rs.getString("CONS_NO"));
			expCtrl.setName(rs.getString("NAME"));
			expCtrl.setTypeCode(rs.getString("TYPE_CODE"));
			expCtrl.setPlanExecDate(rs.getString("PLAN_EXEC_DATE"));
			expCtrl.setSgTime(rs.getString("SG_TIME"));
			expCtrl.setSysUserNo(rs.getString("SYS_USER_NO"));
			expCtrl.setSysUserName(rs.getString("SYS_USER_NAME"));
			expCtrl.setUserComputer(rs.getString("USER_COMPUTER"));
			expCtrl.setIpAddr(rs.getString("IP_ADDR"));
			expCtrl.setCheckCode(rs.getString("CHECK_CODE"));
			expCtrl.setTerminalId(rs.getString("TERMINAL_ID"));
			expCtrl.setSwitchNo(rs.getString("SWITCH_NO"));
			expCtrl.setRltFlag(rs.getString("RLT_FLAG"));
			expCtrl.setFailType(rs.getString("FAIL_TYPE"));
			expCtrl.setFailMemo(rs.getString("FAIL_MEMO"));
			expCtrl.setUpTime(rs.getString("UP_TIME"));
			expCtrl.setMemo(rs.getString("MEMO"));
			expCtrl.setCrStatus(rs.getString("CR_STATUS"));
			expCtrl.setRunCount(rs.getString("RUN_COUNT"));
			expCtrl.setUpFlag(rs.getString("UP_FLAG"));
			expCtrl.setWriteTime(rs.getString("WRITE_TIME"));
			expCtrl.setTerminalAddr(rs.getString("TERMINAL_ADDR"));
					
			expCtrl.setAreaCode(rs.getString("AREA_CODE"));
			
			toDoOrders.add(expCtrl);
		}
		
		DBUtils.close(rs);


		return toDoOrders;
	}
	
	private List<HighCostCtrl> getToDoOrders(Connection conn)
			throws SQLException {
		// SCAN_NUM_OF_TO_DO_ORDERS fills the single ROWNUM placeholder. The mapping below matches
		// getAllToDoOrders column for column.
		ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL, new Object[] { SCAN_NUM_OF_TO_DO_ORDERS });

		List<HighCostCtrl> toDoOrders = new ArrayList<HighCostCtrl>();
		while (rs.next()) {

			HighCostCtrl expCtrl = new HighCostCtrl();
			expCtrl.setCrBatchNo(rs.getString("CR_BATCH_NO"));
			expCtrl.setCrId(rs.getString("CR_ID"));
			expCtrl.setCpNo(rs.getString("CP_NO"));
			expCtrl.setOrgNo(rs.getString("ORG_NO"));
			expCtrl.setConsNo(rs.getString("CONS_NO"));
			expCtrl.setName(rs.getString("NAME"));
			expCtrl.setTypeCode(rs.getString("TYPE_CODE"));
			expCtrl.setPlanExecDate(rs.getString("PLAN_EXEC_DATE"));
			expCtrl.setSgTime(rs.getString("SG_TIME"));
			expCtrl.setSysUserNo(rs.getString("SYS_USER_NO"));
			expCtrl.setSysUserName(rs.getString("SYS_USER_NAME"));
			expCtrl.setUserComputer(rs.getString("USER_COMPUTER"));
			expCtrl.setIpAddr(rs.getString("IP_ADDR"));
			expCtrl.setCheckCode(rs.getString("CHECK_CODE"));
			expCtrl.setTerminalId(rs.getString("TERMINAL_ID"));
			expCtrl.setSwitchNo(rs.getString("SWITCH_NO"));
			expCtrl.setRltFlag(rs.getString("RLT_FLAG"));
			expCtrl.setFailType(rs.getString("FAIL_TYPE"));
			expCtrl.setFailMemo(rs.getString("FAIL_MEMO"));
			expCtrl.setUpTime(rs.getString("UP_TIME"));
			expCtrl.setMemo(rs.getString("MEMO"));
			expCtrl.setCrStatus(rs.getString("CR_STATUS"));
			expCtrl.setRunCount(rs.getString("RUN_COUNT"));
			expCtrl.setUpFlag(rs.getString("UP_FLAG"));
			expCtrl.setWriteTime(rs.getString("WRITE_TIME"));
			expCtrl.setTerminalAddr(rs.getString("TERMINAL_ADDR"));
					
			expCtrl.setAreaCode(rs.getString("AREA_CODE"));
			
			toDoOrders.add(expCtrl);
		}
		DBUtils.close(rs);


		return toDoOrders;
	}

	
	
	/**
	 * Cancels every order whose TerminalId_SwitchNo key occurs more than once in the list. All
	 * orders sharing that key are cancelled, not just the extra ones.
	 */
	public void removeToDoOrders(Connection conn,
			List<HighCostCtrl> toDoOrders) {
		List<Object> params = new ArrayList<Object>();
		StringBuffer wheresql = new StringBuffer();

		// 按终端ID_轮次分组
		Map<String, List<HighCostCtrl>> map = new HashMap<String, List<HighCostCtrl>>();
		for (HighCostCtrl expCtrl : toDoOrders) {

			// String concatenation turns a null id into the text "null", so orders with null
			// fields still group under a common key.
			if (map.get(expCtrl.getTerminalId() + "_"
					+ expCtrl.getSwitchNo()) == null) {
				List<HighCostCtrl> list = new ArrayList<HighCostCtrl>();
				list.add(expCtrl);
				map.put(expCtrl.getTerminalId() + "_" + expCtrl.getSwitchNo(),
						list);
			} else {
				map.get(expCtrl.getTerminalId() + "_" + expCtrl.getSwitchNo())
						.add(expCtrl);
			}
		}

		wheresql.append(" (");

		Iterator<Map.Entry<String, List<HighCostCtrl>>> it = map.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<HighCostCtrl>> entry = it.next();

			List<HighCostCtrl> list = entry.getValue();

			if (list.size() > 1) {
				for (HighCostCtrl expCtrl : list) {
					wheresql.append(" ?,");
					params.add(expCtrl.getCrId());
					
				}
			}

		}
		// Removes the trailing comma, turning " ( ?, ?," into " ( ?, ?" before the closing
		// parenthesis. With no duplicates it removes the "(" instead, but the update is then
		// skipped.
		wheresql.deleteCharAt(wheresql.length() - 1);
		wheresql.append(" ) ");

		// Any group that adds ids adds at least two, so this check runs the update exactly when
		// some duplicate was found.
		if (params.size() > 1) {
			DBUtils.executeUpdate(
					conn,
					DISPOSE_REPEAT_METER_ID_ORDERS_SQL + wheresql.toString(),
					params.toArray());
		}

	}
	
	
	/**
	 * Needs a non-empty list, or the IN clause would be empty. The list is changed in place:
	 * duplicates are removed and only the rest are queued.
	 */
	public void disposeToDoOrders(Connection conn,
			List<HighCostCtrl> toDoOrders) {
		
		List<Object> params = new ArrayList<Object>();
		StringBuffer wheresql = new StringBuffer();

		// 构建参数，并链接参数
		wheresql.append(" (");
		// 按终端ID_轮次分组
		Map<String, List<HighCostCtrl>> map = new HashMap<String, List<HighCostCtrl>>();
		for (HighCostCtrl expCtrl : toDoOrders) {

			// Every order, duplicates included, gets a placeholder here, so all of them are first
			// moved to status '2'.
			wheresql.append(" ?,");
			params.add(expCtrl.getCrId());
			if (map.get(expCtrl.getTerminalId() + "_"
					+ expCtrl.getSwitchNo()) == null) {
				List<HighCostCtrl> list = new ArrayList<HighCostCtrl>();
				list.add(expCtrl);
				
			
				map.put(expCtrl.getTerminalId() + "_" + expCtrl.getSwitchNo(),
						list);
			} else {
				map.get(expCtrl.getTerminalId() + "_" + expCtrl.getSwitchNo())
						.add(expCtrl);
			}
		}
		wheresql.deleteCharAt(wheresql.length() - 1);
		wheresql.append(" ) ");

		// This update must come before the cancellation below, because the later status '3' has to
		// overwrite the '2' for duplicates. The RUN_COUNT increment remains on cancelled rows too.
		DBUtils.executeUpdate(conn, UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL
				+ wheresql.toString(), params.toArray());
		
		
		
		
		// Reuses params for the second statement. It is cleared so the run-status ids do not leak
		// into the cancellation bindings.
		params.clear();
		wheresql = new StringBuffer();
		wheresql.append(" ( ");
		Iterator<Map.Entry<String, List<HighCostCtrl>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<HighCostCtrl>> entry = it.next();

			List<HighCostCtrl> list = entry.getValue();

			// Duplicate orders are taken back out of the list. The update below then sets their
			// status to '3', overwriting the '2' written above.
			if (list.size() > 1) {
				for (HighCostCtrl expCtrl : list) {
					wheresql.append(" ?,");
					params.add(expCtrl.getCrId());
					
					toDoOrders.remove(expCtrl);
				}
			}
		}
		wheresql.deleteCharAt(wheresql.length() - 1);
		wheresql.append(" ) ");
		if (params.size() > 1) {
			DBUtils.executeUpdate(
					conn,
					DISPOSE_REPEAT_METER_ID_ORDERS_SQL + wheresql.toString(),
					params.toArray());
		}
		// 构建并放入工单: only now, so that no consumer takes a cancelled duplicate
		for (HighCostCtrl expCtrl : toDoOrders) {
			try {
				// If put is interrupted, that order is logged and skipped, and the loop goes on
				// with the remaining orders.
				QueueProcessor.highDisposedToDoOrdersQueue.put(expCtrl);
			} catch (InterruptedException e) {
				log.error("Put CostCtrl to queue exception:", e);
			}
		}
	}

	/**
	 * Any exception, an interrupt included, is logged and swallowed, so neither polling loop ends
	 * because of an interrupt.
	 */
	private void sleep(long millis) {
		try {
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (Exception e) {
			log.error("休眠发生异常：", e);
		}
	}
}
