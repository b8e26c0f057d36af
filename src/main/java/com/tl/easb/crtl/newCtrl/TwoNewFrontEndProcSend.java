/*
 * Repeats the pending-order sender's flow for orders taken from the error-order queue. Each order
 * gets an insert-type log record queued first. It is then given a token and a receive time and is
 * put on the shared token queue. An exception on one order is logged, and the loop keeps taking
 * the next.
 */
package com.tl.easb.crtl.newCtrl;

import com.tl.easb.crtl.newCtrl.model.CostCtrl;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;
import com.tl.easb.utils.DateUtil;

import org.apache.log4j.Logger;

public class TwoNewFrontEndProcSend {
	static final Logger log = Logger.getLogger(TwoNewFrontEndProcSend.class);
	
	public void frontEndProcSend() {
		for(;;){
			try{
				CostCtrl costCtrl = NewQueueProcessor.disposedToDoErrorOrdersQueue.take();
				if(costCtrl!=null){
					send(costCtrl);
				}
			}catch(Exception e){
				log.error("TwoNewFrontEndProcSend.frontEndProcSend异常：", e);
			}
		}
	}
	private void send(
			CostCtrl expCtrl)throws Exception{
		log.info("two send..............");
		NewCostCtrlLogs ctrLogs = new NewCostCtrlLogs();
		// The log key is the order id plus "_" plus the run count, so A12 on run 3 gives A12_3.
		ctrLogs.setCridN(expCtrl.getCrId()+"_"+expCtrl.getRunCount());
		ctrLogs.setCrId(expCtrl.getCrId());
		ctrLogs.setUserNo("EASB");
		ctrLogs.setUserName("EASB");
		ctrLogs.setShardNo(expCtrl.getShardNo());
		// A bs of 0 selects the INSERT branch in NewLog2DB.
		ctrLogs.setBs(0);
		NewQueueProcessor.disposedToDoOrdersLog.put(ctrLogs);
		//获取token并放入发送队列中
		String token = expCtrl.getAreaCode() +"_"+expCtrl.getTmnlAddr()+"_1";
		expCtrl.setToken(token);
		expCtrl.setFirstRecieveTime(DateUtil.getCurrentDateTime());
		NewQueueProcessor.disposedToDoOrdersToken.put(expCtrl);

	}

}
