/*
 * Consumes orders from NewQueueProcessor.disposedToDoOrdersToken and writes their outcome to
 * BR_RCA_CTRLINFO. recieve routes each order to updateSuccess or updateFail, and both queue a
 * NewCostCtrlLogs entry on disposedToDoOrdersLog. updateFail also queues a CostCtrlDetail for
 * NewDetail2DB. Depending on run count and age, it either sends the order back through
 * disposedToDoErrorOrdersQueue or marks it as finally failed. Any exception requeues the order and
 * drops the connection.
 */
package com.tl.easb.crtl.newCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.newCtrl.model.CostCtrl;
import com.tl.easb.crtl.newCtrl.model.CostCtrlDetail;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;
import com.tl.easb.utils.DateUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NewFrontEndProcRecieve {
	static final Logger log = Logger.getLogger(NewFrontEndProcRecieve.class);
    private static final String DISPOSE_SUCCESS_SQL = new StringBuilder(" UPDATE BR_RCA_CTRLINFO ")
    		.append(" SET RLT_FLAG = '1', FAIL_MEMO = '成功', WRITE_TIME = SYSDATE(),")
    		.append("UP_TIME = SYSDATE(), CR_STATUS = '04',FINAL_PLATFORM='01' ")
    		.append("WHERE CR_ID = ?  and shard_no = ? ").toString();
    /**
     * Retry update: keeps status '02' and bumps RUN_COUNT. Rows in status '05' are skipped, so
     * executeUpdate returns 0 for them.
     */
    private static final String DISPOSE_FAIL_SQL = new StringBuilder(" UPDATE BR_RCA_CTRLINFO ")
    		.append(" SET RLT_FLAG = '0', FAIL_TYPE = ?,FAIL_MEMO = ?, WRITE_TIME = SYSDATE(),")
    		.append("UP_TIME = SYSDATE(),RUN_COUNT = IFNULL(RUN_COUNT, 0) + 1, CR_STATUS = '02' ")
    		.append("WHERE CR_ID = ? AND CR_STATUS <> '05'  and shard_no = ? ").toString();
    
    /**
     * Final failure sets status '04' and sets CURRENT_PLATFORM to '03' unless it is already '02'.
     */
    private static final String DISPOSE_FINAL_FAIL_SQL = new StringBuilder(" UPDATE BR_RCA_CTRLINFO ")
    		.append(" SET RLT_FLAG = '0', FAIL_TYPE = ?,FAIL_MEMO = ?, WRITE_TIME = SYSDATE(),")
    		.append("UP_TIME = SYSDATE(),")
    		.append("CURRENT_PLATFORM=(case when CURRENT_PLATFORM <> '02' then '03' else CURRENT_PLATFORM end), ")
    		.append("CR_STATUS = '04' ")
    		.append("WHERE CR_ID = ? AND CR_STATUS <> '05'  and shard_no = ? ").toString();
		public void frontEndProcRecieve() {
			CostCtrl costCtrl = null;
			Connection conn = DBUtils.getConnection();
			while (true) {
				try {
					// Waits up to 15 seconds; an empty poll just loops again.
					costCtrl = NewQueueProcessor.disposedToDoOrdersToken.poll(15, TimeUnit.SECONDS);
					
					if (costCtrl == null) 
					{
						continue;
					}
					
					if (conn == null) {
						conn = DBUtils.getConnection();
					}
					
					
					// An order handled less than 5 seconds ago waits a full 5 seconds, not the
					// remainder: one handled 2 s ago still waits 5 s. A null breakTime skips the
					// wait.
					if (costCtrl.getBreakTime() != null && System.currentTimeMillis() - costCtrl.getBreakTime() < 5000) {
						Thread.sleep(5000);
					}
					
					costCtrl.setBreakTime(System.currentTimeMillis());
					recieve(conn, costCtrl);

				} catch (Exception e) {
					log.error("NewFrontEndProcRecieve-frontEndProcRecieve异常", e);
					try {
						// Requeued so the order is tried again on a fresh connection.
						NewQueueProcessor.disposedToDoOrdersToken.put(costCtrl);
					} catch (InterruptedException e1) {

					}
					DBUtils.rollback(conn);
					DBUtils.close(conn);
					conn = null;
				}
			}
		}
	private void recieve(Connection conn, CostCtrl expCtrl)throws Exception
	{
			switch (0) {
			case 0:
				//接收到成功信息，运行状态修改为1
				String result = "1";
				if ("1".equals(result)) {
					log.info("接收到成功信息，修改run_status为 1");
					updateSuccess(conn, expCtrl);
				}
				else 
				{
					
					if (result.equals("")||result == "" || result == null || result == "null"){
						log.info("接收到null信息，修改run_status为 9");
						result="9";
					}
					
					expCtrl.setFailMemo("命令执行失败");
					expCtrl.setFailType("9");
					updateFail(conn, expCtrl);
				}
				break;
			case 1:
				//身份认证通信超时，加密机读取失败
				log.info("身份认证通信超时，修改run_status为 3");
				expCtrl.setFailMemo("加密机读取失败");
				expCtrl.setFailType("3");
				updateFail(conn, expCtrl);
				break;
			case 2:
				//接收超时
	            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
	            
	            // Both times are parsed as yyyyMMddHHmmss and the gap is cut to whole minutes.
	            // With a first receive at 10:00:00, 10:03:59 gives 3 and the order is requeued;
	            // 10:04:00 gives 4 and the order fails with type '2'.
	            String dqTime = DateUtil.getCurrentDateTime();
	            //获取已接收的分钟数
	            Long miSum = (sf.parse(dqTime).getTime()-sf.parse(expCtrl.getFirstRecieveTime()).getTime())/1000/60;
	           
	           if(miSum >= 4){
	        	   log.info("接收时间超过240秒，设置run_status为2，通信超时。");
	        	   expCtrl.setFailMemo("通信超时");
	        	   expCtrl.setFailType("2");
	        	   updateFail(conn, expCtrl);
	        	   
	           }
	           else 
	           {
	        	   NewQueueProcessor.disposedToDoOrdersToken.put(expCtrl);
	           }
				break;
			default:
				log.info("接收状态state不为 0、1、2");
				break;
			}
	}
	
	private void updateSuccess(Connection conn, CostCtrl costCtrl) throws Exception {
		if (costCtrl == null) {
			return;
		}
		Object[] objs = new Object[] { costCtrl.getCrId(),costCtrl.getShardNo() };
		DBUtils.executeUpdate(conn,DISPOSE_SUCCESS_SQL,objs);
		NewCostCtrlLogs ctrLogs=new NewCostCtrlLogs();
		ctrLogs.setStatus(costCtrl.getCrStatus());
		// The log key joins CR_ID and run count, so run count 3 gives '<CR_ID>_3'.
		ctrLogs.setCridN(costCtrl.getCrId() + "_" + costCtrl.getRunCount());
		ctrLogs.setBs(1);
		ctrLogs.setFailMemo(costCtrl.getFailMemo());
		ctrLogs.setShardNo(costCtrl.getShardNo());
		try {
			NewQueueProcessor.disposedToDoOrdersLog.put(ctrLogs);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}

	private void updateFail(Connection conn, CostCtrl ctrl) throws Exception {
		if (ctrl== null) {
			return;
		}
		//插入消息到db队列,某一时刻失败修改的中间状态记录
		NewCostCtrlLogs ctrLogs=new NewCostCtrlLogs();
		ctrLogs.setStatus(ctrl.getCrStatus());
		ctrLogs.setCridN(ctrl.getCrId() + "_" + ctrl.getRunCount());
		ctrLogs.setBs(1);
		ctrLogs.setFailMemo(ctrl.getFailMemo());
		ctrLogs.setShardNo(ctrl.getShardNo());
		// Queued before any table update, so the log entry stays even if a later step throws.
		NewQueueProcessor.disposedToDoOrdersLog.put(ctrLogs);
		//获取该工单从SG_TIME到当前时刻所占的分钟数
		Long miSum=(new Date().getTime()-DateUtil.parse(ctrl.getSgTime(),"yyyy-MM-dd HH:mm:ss").getTime())/1000/60;
		Object[] objs = new Object[] { ctrl.getFailType(), ctrl.getFailMemo(),
				ctrl.getCrId(),ctrl.getShardNo() };
		//明细信息，放入明细队列
		CostCtrlDetail ccdetail=new CostCtrlDetail();
		ccdetail.setCrId(ctrl.getCrId());
		ccdetail.setRunCounts(ctrl.getRunCount());
		ccdetail.setRunStatus(ctrl.getCrStatus());
		ccdetail.setFaildemo(ctrl.getFailMemo());
		ccdetail.setSetTime(ctrl.getSgTime());
		ccdetail.setShardNo(ctrl.getShardNo());
		//若执行次数达到15 或 距SG_TIME已达60分钟，更新CR_STATUS为最终失败
		if (Integer.parseInt(ctrl.getRunCount()) < 15 && miSum < 60 ) {
			int jg = DBUtils.executeUpdate(conn,DISPOSE_FAIL_SQL,objs);
			// Only when exactly one row changed is the order requeued and a detail queued; a row
			// in status '05' ends handling here.
			if (jg == 1) {
				//执行次数加1，清空中断时间后放入错误工单队列
				ctrl.setBreakTime(null);
				int run=Integer.parseInt(ctrl.getRunCount())+1;
				// Keeps the in-memory count in step with the RUN_COUNT the update just incremented
				// in the table.
				ctrl.setRunCount(String.valueOf(run));
				NewQueueProcessor.disposedToDoErrorOrdersQueue.put(ctrl);
				try {
					// Checked after the increment; bs 0 makes NewDetail2DB insert a new detail row
					// instead of updating one.
					if(Integer.parseInt(ctrl.getRunCount())==1) {
						ccdetail.setBs(0);
					}
		          NewQueueProcessor.disposedToDoOrdersDetail.put(ccdetail);
				}catch(Exception e) {
					log.error("操作工单执行明细队列失败");
				}
			}		
		} 
		else {
			//修改为最终失败状态
			DBUtils.executeUpdate(conn,DISPOSE_FINAL_FAIL_SQL,objs);
			//执行明细信息插入
			try {
				if(Integer.parseInt(ctrl.getRunCount())==1) {
					ccdetail.setBs(1);
				}
				NewQueueProcessor.disposedToDoOrdersDetail.put(ccdetail);
			}catch(Exception e) {
				log.error("操作工单执行明细队列失败");
			}
		}
	}
}
