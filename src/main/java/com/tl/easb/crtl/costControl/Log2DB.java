/*
 * Keeps one database connection alive in an endless loop. When costLog holds a NewCostCtrlLogs
 * record, it writes that record to BR_REMOTE_CRT_LOG. Otherwise it sends a trivial probe query on
 * the connection. Any exception rolls back, closes and discards the connection, and the next pass
 * reopens it.
 */
package com.tl.easb.crtl.costControl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class Log2DB {
    static final Logger log =  Logger.getLogger(Log2DB.class);
    public void log2DB(){
        Connection conn = DBUtils.getConnection();
        PreparedStatement pstmt =null;
        NewCostCtrlLogs costLog = null;

        while (true){
            try {
                if(costLog!=null){
                    if(conn==null){
                        conn = DBUtils.getConnection();
                    }
                    // The connection's auto-commit mode is saved and switched off, so the write
                    // commits explicitly. The mode is restored only after a successful commit.
                    boolean isAutoCommit = conn.getAutoCommit();
                    conn.setAutoCommit(false);
                    // bs 0 inserts a log row with CR_TYPE '01' and START_TIME set to now. bs 1
                    // closes an existing row by ID and shard. Any other bs value runs no statement
                    // but still commits.
                    if(costLog.getBs()==0){
                        String sql = "INSERT INTO BR_REMOTE_CRT_LOG (CRID_N,CR_TYPE,CR_ID,USER_NO,USER_NAME,START_TIME,SHARD_NO) VALUES(?, '01', ?, ?, ?, SYSDATE(),?)";
                        pstmt = conn.prepareStatement(sql);
                        pstmt.setString(1, costLog.getCridN());
                        pstmt.setString(2, costLog.getCrId());
                        pstmt.setString(3, costLog.getUserNo());
                        pstmt.setString(4, costLog.getUserName());
                        pstmt.setString(5, costLog.getShardNo());
                        pstmt.executeUpdate();
                    }else if(costLog.getBs()==1){
                        // EXECUTE_TIME is the whole number of minutes between START_TIME and now.
                        // A row started 90 seconds earlier gets 1.
                        String sql = new StringBuilder("UPDATE BR_REMOTE_CRT_LOG ")
                                .append("SET END_TIME = SYSDATE(), ")
                                .append("EXECUTE_TIME = TIMESTAMPDIFF(MINUTE,DATE_FORMAT(START_TIME,'%Y-%m-%d %H:%i:%s'),SYSDATE()), ")
                                .append("STATUS= ?, ")
                                .append(" FAIL_MEMO =?  ")
                                .append(" WHERE ID = ? and shard_no = ?").toString();
                        pstmt = conn.prepareStatement(sql);
                        // Every value is passed through String.valueOf before binding, so the
                        // update sends text for status, ID and shard alike.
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
                    // The probe result is closed at once. If the probe fails, the catch below
                    // drops the connection so a fresh one is opened on the next pass.
                    DBUtils.close(DBUtils.executeQuery(conn,"select 1 from dual"));
                }
            }catch (Exception e){
                // Exceptions are swallowed without logging, and the loop simply continues with
                // conn set to null.
                DBUtils.close(pstmt);
                DBUtils.rollback(conn);
                DBUtils.close(conn);
                conn =null;
            }
        }
    }
}
