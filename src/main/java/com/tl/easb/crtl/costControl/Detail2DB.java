/*
 * Moves cost-control detail records from an in-memory queue into BR_RCA_CTRLINFO_DETAIL, one
 * record per pass of an endless loop. Each record is either inserted or used to update an existing
 * row, and is committed on its own. A connection opened before the loop is kept across passes. Any
 * exception rolls back, closes and discards that connection, and the next pass opens a new one.
 */
package com.tl.easb.crtl.costControl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.newCtrl.NewQueueProcessor;
import com.tl.easb.crtl.newCtrl.model.CostCtrlDetail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Writes the CostCtrlDetail records of NewQueueProcessor.disposedToDoOrdersDetail to
 * BR_RCA_CTRLINFO_DETAIL in an endless loop, reusing one connection across passes until a failure
 * drops it.
 */
public class Detail2DB {
    static final Logger log =  Logger.getLogger(Detail2DB.class);
    /**
     * Blocks forever, so the caller has to give it a dedicated thread. The flag from getBs() picks
     * the statement: 0 inserts a new row, and any other value updates the row matched by cr_id and
     * shard_no.
     */
    public void detail2DB(){
        Connection conn = DBUtils.getConnection();
        PreparedStatement pstmt =null;
        CostCtrlDetail ctrlDetai = null;
        while (true){
            try {
                // Waits at most 10 seconds and returns null on timeout, which sends the pass to
                // the else branch instead of the write.
                ctrlDetai = NewQueueProcessor.disposedToDoOrdersDetail.poll(10, TimeUnit.SECONDS);
                if(ctrlDetai!=null){
                    // A failed pass leaves conn null, so the connection is reopened lazily here
                    // before the statement is prepared.
                    if(conn==null){
                        conn = DBUtils.getConnection();
                    }
                    String sql = "";
                    if(ctrlDetai.getBs()==0){
                        // The insert fixes useage_type to '02' and stamps auto_run_last_time and
                        // insert_time with sysdate(). Every remote_* and manual_* column is left
                        // null, and setTime is cut to its yyyy-MM-dd date part.
                        sql = "insert into BR_RCA_CTRLINFO_DETAIL(cr_id,useage_type,data_date,auto_run_count,auto_run_status,auto_run_last_time,remote_user_name,remote_run_count,remote_run_status,remote_run_last_time,manual_user_name,manual_mobile,manual_status,manual_time,manual_run_status,insert_time,shard_no)  values (?,'02',DATE_FORMAT(?,'%Y-%m-%d'),?,?,sysdate(),null,null,null,null,null,null,null,null,null,sysdate(),?)";
                        pstmt = conn.prepareStatement(sql);
                        pstmt.setString(1,ctrlDetai.getCrId());
                        pstmt.setString(2,ctrlDetai.getSetTime());
                        pstmt.setString(3, ctrlDetai.getRunCounts());
                        pstmt.setString(4, ctrlDetai.getFaildemo());
                        pstmt.setString(5,ctrlDetai.getShardNo());
                        pstmt.executeUpdate();
                    }else{
                        // The update refreshes insert_time and auto_run_last_time to now and
                        // overwrites the run count, status and data date. A record whose
                        // cr_id/shard_no pair has no row changes nothing and still commits.
                        sql = new StringBuilder("update BR_RCA_CTRLINFO_DETAIL a set a.insert_time=sysdate(),")
                                .append("a.AUTO_RUN_COUNT =?,")
                                .append("a.AUTO_RUN_STATUS =?,")
                                .append("a.AUTO_RUN_LAST_TIME =sysdate(),")
                                .append("a.DATA_DATE = DATE_FORMAT(?,'%Y-%m-%d')  ")
                                .append("where a.cr_id=? and a.shard_no=?").toString();
                        pstmt = conn.prepareStatement(sql);
                        pstmt.setString(1, ctrlDetai.getRunCounts());
                        pstmt.setString(2, ctrlDetai.getFaildemo());
                        pstmt.setString(3, ctrlDetai.getSetTime());
                        pstmt.setString(4, ctrlDetai.getCrId());
                        pstmt.setString(5, ctrlDetai.getShardNo());
                        pstmt.executeUpdate();
                    }
                    // The statement is closed only after the commit. On an exception, the catch
                    // block closes it instead.
                    DBUtils.commit(conn);
                    DBUtils.close(pstmt);
                }else{
                    // An empty poll is also used to restore a connection that an earlier failure
                    // dropped.
                    if(conn==null){
                        conn = DBUtils.getConnection();
                    }
                }
            }catch (Exception e){
                // The record polled in this pass is not put back on the queue, so it is not
                // written again.
                log.error("NewDetail2DB", e);
                DBUtils.close(pstmt);
                DBUtils.rollback(conn);
                DBUtils.close(conn);
                conn =null;
            }
        }
    }
}
