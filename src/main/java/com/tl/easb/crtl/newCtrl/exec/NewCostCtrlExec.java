/*
 * Starts the cost-control background work. A static initializer builds seven single-thread
 * executors, each named through its own TaskThreadPool factory, and startThread gives each
 * executor one task that creates a fresh worker object and calls its entry method. The seven tasks
 * share no state in this class and run on separate threads, so the order of the execute calls does
 * not fix the order in which they start or run. The executors exist as soon as the class is
 * loaded, before startThread is first called.
 */
package com.tl.easb.crtl.newCtrl.exec;

import com.tl.easb.crtl.newCtrl.NewCostCtrlOpera;
import com.tl.easb.crtl.newCtrl.NewDetail2DB;
import com.tl.easb.crtl.newCtrl.NewFrontEndProcRecieve;
import com.tl.easb.crtl.newCtrl.NewFrontEndProcSend;
import com.tl.easb.crtl.newCtrl.NewLog2DB;
import com.tl.easb.crtl.newCtrl.NewMonitiorOrders;
import com.tl.easb.crtl.newCtrl.TwoNewFrontEndProcSend;
import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 费控执行线程
 */
public class NewCostCtrlExec {

	static Logger log = Logger.getLogger(NewCostCtrlExec.class);
	
	/**监测线程**/
	private static ExecutorService monitiorOrdersThreadPool= null;

	/**增加待办任务**/
	private static ExecutorService addToDoOrdersThreadPool= null;
	
	/**费控发送线程组**/
	private static ExecutorService frontEndProcSendThreadPool= null;
	
	/**费控recieve线程组**/
	private static ExecutorService frontEndProcRecieveThreadPool= null;
	
	/**费控第二发送线程组**/
	private static ExecutorService frontEndProcCountThreadPool= null;
	
	/**日志线程**/
	private static ExecutorService log2dbThreadPool= null;
	
	/**detail日志线程**/
	private static ExecutorService detail2dbThreadPool= null;
	
	static {
		// Each executor has exactly one thread, so work submitted to it runs strictly one task
		// after another.
		monitiorOrdersThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("monitiorOrdersThreadPool"));
		addToDoOrdersThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("AddToDoOrdersThreadPool"));
		frontEndProcSendThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("frontEndProcSendThreadPool"));
		frontEndProcRecieveThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("frontEndProcRecieveThreadPool"));
		frontEndProcCountThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("frontEndProcCountThreadPool"));
		log2dbThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("log2dbThreadPool"));
		detail2dbThreadPool= Executors.newSingleThreadExecutor(new TaskThreadPool("detail2dbThreadPool"));
	}

	/**创建执行监控的线程**/
	public static void startThread() {
		// A second call to startThread queues a second copy of each task behind the first on the
		// same thread, so that copy only starts when the first task's method returns.
		addToDoOrdersThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewCostCtrlOpera().addToDoOrders();
			}
		});
		
		monitiorOrdersThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewMonitiorOrders().checkAbnormalOrders();
			}
		});
		
		frontEndProcSendThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewFrontEndProcSend().frontEndProcSend();
			}
		});
		
		frontEndProcCountThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new TwoNewFrontEndProcSend().frontEndProcSend();
			}
		});
		
		frontEndProcRecieveThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewFrontEndProcRecieve().frontEndProcRecieve();
			}
		});
		
		log2dbThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewLog2DB().newLog2DB();
			}
		});
		
		detail2dbThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				new NewDetail2DB().newDetail2DB();
			}
		});
	}
}
