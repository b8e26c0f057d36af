/*
 * Drains executed control orders from the shared detail queue and upserts one row per order into
 * A_RCA_CTRLINFO_DETAIL, keyed on CR_ID, holding its run count, fail type and last write time. It
 * loops forever on one connection kept across passes, and runs a trivial query on that connection
 * after each 10-second empty poll. On any exception the order goes back on the queue, and the
 * connection is rolled back, closed and nulled so the next pass opens a new one.
 */
package com.tl.easb.crtl.highCrtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HighDetail2DB {
	static final Logger log = Logger.getLogger(HighDetail2DB.class);

	/**
	 * 详单插入数据库
	 * 
	 */
	public void newDetail2DB(){
		Connection conn = DBUtils.getConnection();
        PreparedStatement pstmt = null;
        HighCostCtrl ctrl = null;
        // The pattern must match the to_date mask in the merge, or the write time fails to
        // convert.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while(true){
        	try {
        		// Returns null after 10 idle seconds, which leads to the query in the else branch.
        		ctrl = HighQueueProcessor.disposedToDoOrdersDetail.poll(10,TimeUnit.SECONDS);
        		if (ctrl != null) {
        			if(conn == null){
        				conn = DBUtils.getConnection();
        			}
        			// Auto-commit is restored only after a successful commit; on failure the
        			// connection is closed instead.
        			boolean isAutoCommit = conn.getAutoCommit();
        			conn.setAutoCommit(false);
        			// Set only when missing, so an order put back after a failure keeps the time
        			// from its first try.
        			if(ctrl.getWriteTime()==null){ // 最后插入时间为空
        				ctrl.setWriteTime(sf.format(new Date()));
        			}
            		// The insert branch lists values without column names, so it depends on the
            		// column order of A_RCA_CTRLINFO_DETAIL.
            		String sql = new StringBuilder("merge into A_RCA_CTRLINFO_DETAIL a ")
            			.append(" using (select ? as cr_id,'' as set_time,? as run_counts,? as run_status,")
            			.append("to_date(?,'yyyy-mm-dd hh24:mi:ss') as write_time ")
            			.append(" from dual) c ")
                		.append(" on (a.CR_ID=c.cr_id) ")
                		.append(" when matched then ")
                		.append(" update  SET a.insert_time=sysdate,")
                		.append(" a.AUTO_RUN_COUNT =c.run_counts, ")
                		.append(" a.AUTO_RUN_STATUS =c.run_status,")
                		.append(" a.AUTO_RUN_LAST_TIME = c.write_time,")
                		.append(" a.DATA_DATE = c.set_time ")
                		.append(" when not matched then ")
                		.append(" insert values (c.cr_id,'01',c.set_time,c.run_counts,c.run_status,c.write_time,null,null,null,null,null,null,null,null,null,sysdate)").toString();

            		pstmt = conn.prepareStatement(sql);
            		pstmt.setString(1, String.valueOf(ctrl.getCrId()));
            		pstmt.setString(2, String.valueOf(ctrl.getRunCount()));
            		pstmt.setString(3, String.valueOf(ctrl.getFailType()));
            		pstmt.setString(4, String.valueOf(ctrl.getWriteTime()));
            		pstmt.executeUpdate();
	                DBUtils.commit(conn);
	                DBUtils.close(pstmt);
            		conn.setAutoCommit(isAutoCommit);
            	} else {
            		if(conn == null){
            			conn = DBUtils.getConnection();
            		}
            		DBUtils.close(DBUtils.executeQuery(conn,"select 1 from dual"));
            	}
        	} catch (Exception e) {
        		log.error("NewDetail2DB",e);
        		// 处理失败的工单重新放回队列
        		if (ctrl != null) {
        			try {
						// Blocks while the queue already holds its 500 orders.
						HighQueueProcessor.disposedToDoOrdersDetail.put(ctrl);
					} catch (InterruptedException e1) {
						log.error("NewQueueProcessor.disposedToDoOrdersDetail.put",e1);
					}
        		}
        		DBUtils.close(pstmt);
        		DBUtils.rollback(conn);
                DBUtils.close(conn);
                conn = null;
        	}
        }
		
	}

}
