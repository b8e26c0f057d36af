/*
 * Drains the shared log queue into BR_REMOTE_CRT_LOG on one long-lived connection. A record with
 * bs 0 inserts a row stamped with the start time. A record with bs 1 updates an existing row's end
 * time, duration, status and memo. When no record arrives within ten seconds, it runs a trivial
 * query on the connection instead. Any exception rolls back and closes the connection, then drops
 * it so the next pass opens a fresh one.
 */
package com.tl.easb.crtl.newCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NewLog2DB {
	

	static final Logger log = Logger.getLogger(NewLog2DB.class);
	
	public void newLog2DB(){
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		NewCostCtrlLogs costLog = null;
		for(;;){
			try{
				costLog = NewQueueProcessor.disposedToDoOrdersLog.poll(10,TimeUnit.SECONDS);
				if(costLog!=null){
					String sql = "";
					if(conn==null){
						conn = DBUtils.getConnection();
					}
					// The connection's auto-commit mode is saved here and restored after the
					// explicit commit, so the connection is left in the mode it had.
					boolean isAutoCommit = conn.getAutoCommit();
					conn.setAutoCommit(false);
					if(costLog.getBs() == 0){//插入
						sql = "INSERT INTO BR_REMOTE_CRT_LOG (CRID_N,CR_TYPE,CR_ID,USER_NO,USER_NAME,START_TIME,SHARD_NO) VALUES(?, '01', ?, ?, ?, SYSDATE(),?)";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, costLog.getCridN());
						pstmt.setString(2, costLog.getCrId());
						pstmt.setString(3, costLog.getUserNo());
						pstmt.setString(4, costLog.getUserName());
						pstmt.setString(5, costLog.getShardNo());
						pstmt.executeUpdate();
					}
					else if(costLog.getBs() == 1){//更新
						// EXECUTE_TIME is the whole minutes from START_TIME to now; the row is
						// matched by both ID and shard number.
						sql = "UPDATE BR_REMOTE_CRT_LOG SET END_TIME = SYSDATE(), EXECUTE_TIME = TIMESTAMPDIFF(MINUTE,DATE_FORMAT(START_TIME,'%Y-%m-%d %H:%i:%s'),SYSDATE()), STATUS= ?" + 
								", " + " FAIL_MEMO = ?" + "  " + " WHERE ID = ?" + " and shard_no = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, String.valueOf(costLog.getStatus()));
						pstmt.setString(2, String.valueOf(costLog.getFailMemo()));
						pstmt.setString(3, String.valueOf(costLog.getId()));
						pstmt.setString(4, String.valueOf(costLog.getShardNo()));
						pstmt.executeUpdate();
					}
					DBUtils.commit(conn);
					DBUtils.close(pstmt);
					conn.setAutoCommit(isAutoCommit);
				}else{
					if(conn==null){
						conn = DBUtils.getConnection();
					}
					DBUtils.close(DBUtils.executeQuery(conn, "select 1 from dual", new Object[0]));
				}
			}catch(Exception e){
				log.error("NewLog2DB写日志异常", e);
				DBUtils.close(pstmt);
				DBUtils.rollback(conn);
				DBUtils.close(conn);
				// Clearing the reference makes the next record or idle tick call getConnection
				// again.
				conn = null;
			}
		}
	}
}
