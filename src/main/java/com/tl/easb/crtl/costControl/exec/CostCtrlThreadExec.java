/*
 * Starts the cost-control workers, one thread each for group import, group fetch, status receipt,
 * cancel monitoring and timeout monitoring. Each thread is built, registered with
 * ThreadUtils.addShutdownHook and started in turn, so a thread is registered before it runs. The
 * threads run concurrently, and nothing here orders their work or waits for them; they share state
 * only through whatever the invoked classes use.
 */
package com.tl.easb.crtl.costControl.exec;

import com.tl.easb.crtl.costControl.GetTmnlFromFeeGroup;
import com.tl.easb.crtl.costControl.MonitorOrder;
import com.tl.easb.crtl.costControl.RecieveStatus;
import com.tl.easb.crtl.costControl.SearchOrderImportFeeGroup;
import com.tl.easb.utils.ThreadUtils;

import org.apache.log4j.Logger;

public class CostCtrlThreadExec {
	static Logger log = Logger.getLogger(CostCtrlThreadExec.class);
	
	 /**
	  * Starts five named worker threads, each registered with ThreadUtils.addShutdownHook before
	  * it starts. The method returns at once, and calling it again starts another set.
	  */
	 public static void startThread(){
		 
		 	Thread importFeeGroupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A new instance per thread, so these entry methods share no instance state
					// through this class.
					new SearchOrderImportFeeGroup().searchOrderAndImport();
			}
		}, "FEE:IMPORT_GROUP_THREAD");
		 	ThreadUtils.addShutdownHook(importFeeGroupThread);
		 	importFeeGroupThread.start();
		 	
		   Thread getFeeGroupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					new GetTmnlFromFeeGroup().getTmnlFromFeeGroup();
			}
		}, "FEE:GET_GROUP_THREAD");
		   ThreadUtils.addShutdownHook(getFeeGroupThread);
		   getFeeGroupThread.start();
		   
		   Thread recieveStatusThread = new Thread(new Runnable() {
				@Override
				public void run() {
					new RecieveStatus().recieveStatus();
			}
		}, "FEE:RECIEVE_STATUS_THREAD");
		   ThreadUtils.addShutdownHook(recieveStatusThread);
		   recieveStatusThread.start();

		   Thread monitorCancelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The cancel and timeout monitors each get their own MonitorOrder instance and
					// thread.
					new MonitorOrder().monitorCancelFee();
			}
		}, "FEE:MONITOR_CANCEL_THREAD");
		   ThreadUtils.addShutdownHook(monitorCancelThread);
		   monitorCancelThread.start();
		   
		   Thread monitorTimeOutThread = new Thread(new Runnable() {
				@Override
				public void run() {
					new MonitorOrder().monitorTimeOut();
			}
		}, "FEE:MONITOR_TIMEOUT_THREAD");
		   ThreadUtils.addShutdownHook(monitorTimeOutThread);
		   monitorTimeOutThread.start();

	 }

}
