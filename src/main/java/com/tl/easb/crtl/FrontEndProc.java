package com.tl.easb.crtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.model.CostCtrl;
import com.tl.easb.crtl.model.CostCtrlLogs;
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
 * @title 复杂自控命令执行处理器
 */
public class FrontEndProc {
	
	static final Logger log = Logger.getLogger(FrontEndProc.class);
	
	private List<CostCtrl> toDoOrders;
	
	/**
	 * A success clears any earlier FAIL_MEMO.
	 */
	private static final String DISPOSE_SUCCESS_SQL = " UPDATE A_RCA_CTRLINFO SET RLT_FLAG = '1', FAIL_MEMO = '', WRITE_TIME = SYSDATE(), RUN_STATUS = '1' WHERE CR_ID = ? ";
	
	/**
	 * Outcomes (RUN_STATUS): success, then the communication states of SP_STANDARD_CODE, which the
	 * scan takes again while RUN_COUNT stays under 3.
	 */
	private static final String STAT_SUCCESS = "1";
	private static final String STAT_OFFLINE = "2";
	private static final String STAT_TIMEOUT = "3";
	private static final String STAT_REFUSED = "4";
	private static final String STAT_DECRYPT_FAIL = "5";
	private static final String STAT_ENCRYPT_FAIL = "6";
	/** A meter's normal answer to a control command. */
	private static final String ANSWER_DONE = "9C";
	/** Front-end processor calls: data forwarding to the meter, the terminal's clock; seconds to wait. */
	private static final int AFN_FORWARD = 16;
	private static final int FN_FORWARD = 1;
	private static final int AFN_STAT = 12;
	private static final int FN_STAT = 2;
	private static final int RECIEVE_TIMEOUT = 30;

	private static final String DISPOSE_FAIL_SQL = " UPDATE A_RCA_CTRLINFO SET RLT_FLAG = '0', FAIL_MEMO = (SELECT CODE_NAME FROM SP_STANDARD_CODE WHERE CODE_TYPE_CODE = 'communicationstate' AND CODE_VALUE = ?), WRITE_TIME = SYSDATE(), RUN_STATUS = ? WHERE CR_ID = ? ";
	
	/**
	 * 前置机处理
	 */
	public void frontEndProc() {	    
		// This loop never ends. take() blocks until a command is queued.
		while (true) {
			Connection conn = null;
			try {
				// 获取自控命令
                CostCtrl costCtrl = QueueProcessor.disposedToDoOrdersQueue.take();
                // The field is replaced on every pass, so it holds exactly the one command just
                // taken, and the size check below is always true.
                toDoOrders = new ArrayList<CostCtrl>(1);
                toDoOrders.add(costCtrl);
                // 执行自控命令
                if (toDoOrders.size() > 0) {
                    conn = DBUtils.getConnection();
                    // The auto-commit mode is saved so it can be restored, but this happens only
                    // after a successful commit.
                    boolean isAutoCommit = conn.getAutoCommit();
                    // 加密前置
                    conn.setAutoCommit(false);
                    send(conn);
                    // 解密前置
                    recieve(conn);
                    DBUtils.commit(conn);
                    conn.setAutoCommit(isAutoCommit);
                }
			} catch (Exception e) {
				// On any Exception the transaction is rolled back and the loop moves to the next
				// command. The command already taken is not put back on the queue: its order stays
				// issued (51) until the time-out check hands it back to the scan.
				log.error("\u590d\u6742\u81ea\u63a7\u547d\u4ee4\u6267\u884c\u5f02\u5e38\uff1a", e);
				DBUtils.rollback(conn);
				continue;
			} finally {
				// The connection is closed on every pass, including after continue.
				DBUtils.close(conn);
			}
		}
	}
	
	/**
	 * Opens each order's log row, ciphers its command and forwards it through the terminal to the
	 * meter (port, baud, parity, stop bits, byte size, meter address, then the cipher); an offline
	 * terminal gives no token.
	 */
	private void send(Connection connection) throws Exception {
		for (CostCtrl ctrl : toDoOrders) {
			ctrl.setLogId(findId(connection));
			HighCostCtrlLogs ctrLogs = new HighCostCtrlLogs();
			ctrLogs.setId(Integer.parseInt(ctrl.getLogId()));
			ctrLogs.setCrId(ctrl.getCrId());
			addNewLogInfo(connection, ctrLogs);
			List<String> cipher = EncryptionMachineProcess.encrypt(ctrl);
			if (cipher == null) {
				ctrl.setRunStatus(STAT_ENCRYPT_FAIL);
				continue;
			}
			String frame = ctrl.getPortNo() + "," + ctrl.getBaud() + "," + ctrl.getParity() + "," + ctrl.getStopbits() + ","
					+ ctrl.getByteSize() + "," + ctrl.getCommAddr() + "," + String.join(",", cipher);
			ctrl.setToken(CallMessageUtils.sendInService(ctrl.getAreaCode(), ctrl.getTmnlAddr(), AFN_FORWARD, FN_FORWARD,
					frame.getBytes("UTF-8")));
		}
	}

	/**
	 * Reads each meter's answer and deciphers it: success when the meter did the command, else the
	 * communication state (no answer: see callStat; refused, or an answer that fails its MAC).
	 * Writes the M_OP_EXE record, then finishes the orders.
	 */
	private void recieve(Connection connection) throws Exception {
		List<CostCtrl> success = new ArrayList<CostCtrl>();
		List<CostCtrl> fail = new ArrayList<CostCtrl>();
		for (CostCtrl ctrl : toDoOrders) {
			if (ctrl.getRunStatus() == null) {
				RxMessage reply = ctrl.getToken() == null ? null : DataTransmitProcessor.recieve(ctrl.getToken(), RECIEVE_TIMEOUT);
				String answer = reply == null ? null : EncryptionMachineProcess.decrypt(ctrl, reply.getMsgs().get(0).getData());
				if (reply == null) {
					ctrl.setRunStatus(callStat(ctrl));
				} else if (answer == null) {
					ctrl.setRunStatus(STAT_DECRYPT_FAIL);
				} else {
					ctrl.setRunStatus(answer.startsWith(ANSWER_DONE) ? STAT_SUCCESS : STAT_REFUSED);
				}
			}
			(STAT_SUCCESS.equals(ctrl.getRunStatus()) ? success : fail).add(ctrl);
			CostCtrlLogs opLog = new CostCtrlLogs();
			opLog.setDataItemId(changeTypeCmdToDataItemId(ctrl.getTypeCmd()));
			opLog.setObjId(ctrl.getMeterId());
			opLog.setState(ctrl.getRunStatus());
			opLog.setCpNo(ctrl.getCpNo());
			addLogInfo(connection, opLog);
		}
		updateSuccess(connection, success);
		updateFail(connection, fail);
	}

	/**
	 * @description 查询主键id
	 * @param conn
	 * @return
	 */
	public String findId(Connection conn){
	    String sql = "select SEQ_A_CTL_LOG.NEXTVAL as logId from dual";
	    // Returns an empty string if the query yields no row or throws SQLException. If several
	    // rows come back, the last one wins.
	    String id = "";
	    ResultSet rs = null;
	    try {
	        rs = DBUtils.executeQuery(conn, sql);
	        while(rs.next()){
	            id = rs.getString("logId");
	        }
	    } catch (SQLException e) {
	        log.error("\u67e5\u8be2\u4e3b\u952eID\u5f02\u5e38",e);
	    } 
	    return id;
	}
	/** 插入日志 */
	public void addNewLogInfo(Connection conn, HighCostCtrlLogs ccl) {
	    String sql = "INSERT INTO A_REMOTE_CRT_LOG"
	            + " (ID,CR_TYPE,CR_ID,USER_NO,USER_NAME,START_TIME) VALUES"
	            + "(?, '01', ?, ?, ?, SYSDATE())";
	    PreparedStatement pstmt = null;
	    try {
	        pstmt = conn.prepareStatement(sql);
	        pstmt.setInt(1, ccl.getId());
	        pstmt.setString(2, ccl.getCrId());
	        pstmt.setString(3, ccl.getUserNo());
	        pstmt.setString(4, ccl.getUserName());
	        pstmt.executeUpdate();

	    } catch (SQLException e) {
	        log.error("\u63d2\u5165\u65e5\u5fd7A_REMOTE_CRT_LOG\u5f02\u5e38\uff1a", e);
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
	 * @description 更新日志
	 * @param conn
	 * @param ccl
	 */
	public void updateNewLogInfo(Connection conn, HighCostCtrlLogs ccl) {
	    String sql = new StringBuilder("UPDATE A_REMOTE_CRT_LOG SET")
	            .append(" END_TIME = SYSDATE(),")
	            .append(" EXECUTE_TIME = TIMESTAMPDIFF(SECOND, START_TIME, SYSDATE()), ")
	            .append(" STATUS= ?, ")
	            .append(" FAIL_MEMO =(SELECT CODE_NAME FROM SP_STANDARD_CODE WHERE CODE_TYPE_CODE = 'communicationstate' AND CODE_VALUE =  ? ) ")
	            .append(" WHERE ID = ?").toString();
	    PreparedStatement pstmt = null;
	    try {
	        pstmt = conn.prepareStatement(sql);
	        // The status is bound twice, once as STATUS and once as the code value whose name
	        // fills FAIL_MEMO.
	        pstmt.setString(1, ccl.getStatus());
	        pstmt.setString(2, ccl.getStatus());
	        pstmt.setInt(3, ccl.getId());
	        pstmt.executeUpdate();
	    } catch (SQLException e) {
	        log.error("\u66f4\u65b0\u65e5\u5fd7A_REMOTE_CRT_LOG\u5f02\u5e38\uff1a", e);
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
	 * The communication state of an order whose meter gave no answer: asks the terminal for its
	 * clock; offline when it takes no call, else the meter timed out.
	 */
	public String callStat(CostCtrl ctrl) {
		return CallMessageUtils.callInService(ctrl.getAreaCode(), ctrl.getTmnlAddr(), AFN_STAT, FN_STAT, null) == null
				? STAT_OFFLINE : STAT_TIMEOUT;
	}
	
	/** UPDATE SUCCESS DATE*/
	private void updateSuccess(Connection conn, List<CostCtrl> orders) {
		// An empty list returns before any database write.
		if (orders.size() == 0) {
			return;
		}
		List<Object[]> params = new ArrayList<Object[]>();
		// 远程控制日志
		HighCostCtrlLogs ctrLogs = null;
		for (CostCtrl ctrl : orders) {
		    Object[] objs = new Object[] {ctrl.getCrId()};
		    params.add(objs);
		    // 添加日志执行结果
	        ctrLogs = new HighCostCtrlLogs();
	        ctrLogs.setStatus(ctrl.getRunStatus());
	        // The log id must be numeric. Integer.parseInt throws on null or non-numeric text
	        // before the batch update runs, while earlier log updates stay in the open
	        // transaction.
	        ctrLogs.setId(Integer.parseInt(ctrl.getLogId()));
	        // Each log update logs its own SQLException and does not rethrow, so a failed log
	        // write never stops the batch below.
	        updateNewLogInfo(conn, ctrLogs);
		}
		DBUtils.execBatchUpdate(conn, DISPOSE_SUCCESS_SQL, params.toArray(new Object[][]{}));
	}
	
	/**
	 * UPDATE FAIL ORDER TO DB
	 * @param conn
	 * @param orders
	 */
	private void updateFail(Connection conn, List<CostCtrl> orders) {
		if (orders.size() == 0) {
			return;
		}
		HighCostCtrlLogs ctrLogs = null;
		log.info("\u5728\u8d85\u65f6\u65f6\u95f4\u4ee5\u5185\u4efb\u7136\u6ca1\u6709\u83b7\u53d6\u5230\u7ed3\u679c\uff0c\u8bbe\u7f6e\u901a\u4fe1\u8d85\u65f6\u3002");
		List<Object[]> params = new ArrayList<Object[]>();
		for (CostCtrl ctrl : orders) {
		    // Parameter order follows DISPOSE_FAIL_SQL: the run status is used once as the code
		    // looked up for FAIL_MEMO and once as RUN_STATUS, then CR_ID.
		    Object[] objs = new Object[] {ctrl.getRunStatus(), ctrl.getRunStatus(), ctrl.getCrId()};
		    params.add(objs);
		 // 远程控制日志
            ctrLogs = new HighCostCtrlLogs();
            ctrLogs.setStatus(ctrl.getRunStatus());
            ctrLogs.setId(Integer.parseInt(ctrl.getLogId()));
            updateNewLogInfo(conn, ctrLogs);
		}
		DBUtils.execBatchUpdate(conn, DISPOSE_FAIL_SQL, params.toArray(new Object[][]{}));
	}
	
	/**
	 * @description 插入日志
	 * @param conn 连接对象
	 * @param ccl pojo
	 */
	public void addLogInfo(Connection conn, CostCtrlLogs ccl) {
	    String sql = "insert into M_OP_EXE(CONS_EXE_ID,DATAITEM_ID,OBJ_TYPE,OBJ_ID,OPER_NAME,OPER_DATE,STATE,CP_NO,FAILURE_MEMO,ORG_NO) "
	            + " values(SEQ_M_OP_EXE_ID.NEXTVAL,?,'02',?,'EASB',sysdate(),?,?,?,?)";
	    PreparedStatement pstmt = null;
	    try {
	        pstmt = conn.prepareStatement(sql);
	        pstmt.setInt(1, ccl.getDataItemId());
	        pstmt.setString(2, ccl.getObjId());
	        pstmt.setString(3, ccl.getState());
	        pstmt.setString(4, ccl.getCpNo());
	        pstmt.setString(5, ccl.getFailureMemo());
	        pstmt.setString(6, ccl.getOrgNo());
	        pstmt.executeUpdate();
	    } catch (SQLException e) {
	        log.error("\u63d2\u5165\u65e5\u5fd7M_OP_EXE\u5f02\u5e38\uff1a", e);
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
	 * 自控命令类型转成数据项库中对应值
	 * 
	 * @param typCmd 自控类型
	 * @return 数据项id
	 */
	private  int changeTypeCmdToDataItemId(String typCmd){
		// A null or unlisted command type yields 0.
		int dataItemId=0;
        if("1A".equals(typCmd)){
        	dataItemId=170008;
        }else if("1B".equals(typCmd)){
        	dataItemId=120001;
        }else if("2A".equals(typCmd)){
        	dataItemId=170010;
        }else if("2B".equals(typCmd)){
        	dataItemId=170011;
        }else if("3A".equals(typCmd)){
        	dataItemId=120014;
        }else if("3B".equals(typCmd)){
        	dataItemId=120020;
        }else if("1C".equals(typCmd)){
        	dataItemId=170009;
        }
        return dataItemId;
	}
	
	/**
	 * @description 休眠
	 * @param millis 休眠时间毫秒
	 */
	private void sleep(long millis) {
		try {
			// An interrupt ends the sleep early and is only logged.
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (Exception e) {
			log.error("\u4f11\u7720\u53d1\u751f\u5f02\u5e38\uff1a",e);
		}
	}
}
