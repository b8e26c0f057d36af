/*
 * Runs an endless consumer that takes each order from the shared pending-order queue and hands it
 * to send. send first queues an insert-type log record for the order. It then sets the order's
 * token and receive time and passes it on to the token queue. An exception on one order is logged
 * and the loop goes on to the next.
 */
package com.tl.easb.crtl.newCtrl;

import com.tl.easb.crtl.newCtrl.model.CostCtrl;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;
import com.tl.easb.utils.DateUtil;

import org.apache.log4j.Logger;

public class NewFrontEndProcSend {
	static final Logger log = Logger.getLogger(NewFrontEndProcSend.class);
	
	public void frontEndProcSend() {
		for(;;){
			try{
				CostCtrl costCtrl = NewQueueProcessor.disposedToDoOrdersQueue.take();
				if(costCtrl!=null){
					send(costCtrl);
				}
			}catch(Exception e){
				log.error("NewFrontEndProcSend.frontEndProcSend异常：", e);
			}
		}
	}
	private void send(CostCtrl expCtrl)throws Exception{
		NewCostCtrlLogs ctrLogs = new NewCostCtrlLogs();
		// The log key joins the order id and its run count, so order A12 on its third run gives
		// A12_3.
		ctrLogs.setCridN(expCtrl.getCrId()+"_"+expCtrl.getRunCount());
		ctrLogs.setCrId(expCtrl.getCrId());
		ctrLogs.setUserNo("EASB");
		ctrLogs.setUserName("EASB");
		ctrLogs.setShardNo(expCtrl.getShardNo());
		// A bs of 0 makes NewLog2DB insert a new log row rather than update one.
		ctrLogs.setBs(0);
		NewQueueProcessor.disposedToDoOrdersLog.put(ctrLogs);
		log.info("first send ...........");
		//获取token并放入发送队列中
		String token = expCtrl.getAreaCode() +"_"+expCtrl.getTmnlAddr()+"_1";
		expCtrl.setToken(token);
		expCtrl.setFirstRecieveTime(DateUtil.getCurrentDateTime());
		NewQueueProcessor.disposedToDoOrdersToken.put(expCtrl);
	}
}
