/*
 * Endless consumer that takes CostCtrlDetail items from
 * NewQueueProcessor.disposedToDoOrdersDetail, which NewFrontEndProcRecieve.updateFail fills. It
 * writes each item to BR_RCA_CTRLINFO_DETAIL as one committed insert or update. On any exception
 * the item is put back on the queue, and the connection is rolled back, closed and reopened on a
 * later pass.
 */
package com.tl.easb.crtl.newCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.newCtrl.model.CostCtrlDetail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 将工单详细信息插入库
 *
 * @Name: NewDetail2DB
*/
public class NewDetail2DB {
	static final Logger log = Logger.getLogger(NewDetail2DB.class);

		public void newDetail2DB() {
			Connection conn = DBUtils.getConnection();
			PreparedStatement pstmt = null;
			String sql = "";
			CostCtrlDetail ctrlDetai = null;
			while (true) {
				try {
					// Waits up to 10 seconds; an empty poll is also used to reopen a dropped
					// connection.
					ctrlDetai = NewQueueProcessor.disposedToDoOrdersDetail.poll(10, TimeUnit.SECONDS);
					if (ctrlDetai == null) {
						if (conn == null) {
							conn = DBUtils.getConnection();
						}
						continue;
					}
					if (conn == null) {
						conn = DBUtils.getConnection();
					}
					// bs 0 inserts a new detail row with usage type '02' and the date part of the
					// SG time. Any other value updates the row matched by cr_id and shard_no. In
					// both cases the fail memo is stored in the auto run status column.
					if (ctrlDetai.getBs() == 0) {
						sql="insert into BR_RCA_CTRLINFO_DETAIL(cr_id,useage_type,data_date,auto_run_count,auto_run_status,auto_run_last_time,remote_user_name,remote_run_count,remote_run_status,remote_run_last_time,manual_user_name,manual_mobile,manual_status,manual_time,manual_run_status,insert_time,shard_no) "
								+ " values (?,'02',DATE_FORMAT(?,'%Y-%m-%d'),?,?,sysdate(),null,null,null,null,null,null,null,null,null,sysdate(),?)";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, ctrlDetai.getCrId());
						pstmt.setString(2, ctrlDetai.getSetTime());
						pstmt.setString(3, ctrlDetai.getRunCounts());
						pstmt.setString(4, ctrlDetai.getFaildemo());
						pstmt.setString(5, ctrlDetai.getShardNo());
						pstmt.executeUpdate();
					} else {
						sql="update BR_RCA_CTRLINFO_DETAIL a set a.insert_time=sysdate(),a.AUTO_RUN_COUNT =?"
						+",a.AUTO_RUN_STATUS =?,a.AUTO_RUN_LAST_TIME =sysdate(),a.DATA_DATE = DATE_FORMAT(?,'%Y-%m-%d') "
						+ " where a.cr_id=? and a.shard_no=?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, ctrlDetai.getRunCounts());
						pstmt.setString(2, ctrlDetai.getFaildemo());
						pstmt.setString(3, ctrlDetai.getSetTime());
						pstmt.setString(4, ctrlDetai.getCrId());
						pstmt.setString(5, ctrlDetai.getShardNo());
						pstmt.executeUpdate();
					}
					DBUtils.commit(conn);
					DBUtils.close(pstmt);
				} catch (Exception e) {
					log.error("NewDetail2DB", e);
					try {
						// Requeuing makes a later pass try the same item again, with no retry
						// limit.
						NewQueueProcessor.disposedToDoOrdersDetail.put(ctrlDetai);
					} catch (InterruptedException e1) {
						log.error("NewQueueProcessor.disposedToDoOrdersDetail.put", e);
					}
					DBUtils.close(pstmt);
					DBUtils.rollback(conn);
					DBUtils.close(conn);
					conn = null;
				}
			}
		}
}
