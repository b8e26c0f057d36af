/*
 * Starts the cost-control background work on thread pools that are created once, when the class is
 * first initialised. startThread submits a checkAbnormalOrders task and an addToDoOrders task,
 * each to its own one-thread pool, then fills the front-end pool with exactly one frontEndProc
 * task per thread. Each task builds its own CostCtrlOpera or FrontEndProc, so this class shares no
 * state between tasks beyond the pools.
 */
package com.tl.easb.crtl.exec;

import com.tl.easb.crtl.CostCtrlOpera;
import com.tl.easb.crtl.FrontEndProc;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * @ClassName: CostCtrlExec
 * @Description: (费控指令执行类)
 */
public class CostCtrlExec {
	static Logger log = Logger.getLogger(CostCtrlExec.class);
	private static int singleThread = 1;
	/**
	 * Read once at class initialisation; it both sizes the front-end pool and bounds the submit
	 * loop, and a value of 0 or less makes newFixedThreadPool throw, which fails class
	 * initialisation.
	 */
	private static int crtlThreadPoolSize = ParamConstants.COST_CTRL_THREAD_SIZE;
	private static ExecutorService checkAbnormalOrdersThreadPool = null;
	private static ExecutorService addToDoOrdersThreadPool = null;
	private static ExecutorService disposeToDoOrdersThreadPool = null;
	private static ExecutorService frontEndProcThreadPool = null;

	static {
		checkAbnormalOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("CheckAbnormalOrdersThreadPool"));
		addToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("AddToDoOrdersThreadPool"));
		disposeToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("DisposeToDoOrdersThreadPool"));
		frontEndProcThreadPool = Executors.newFixedThreadPool(crtlThreadPoolSize, new TaskThreadPool("FrontEndProcThreadPool"));
	}

	/**
	 * Calling this more than once queues the extra tasks behind the running ones, because a
	 * one-thread pool starts its next task only after the current run returns.
	 */
	public static void startThread() {
		checkAbnormalOrdersThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				new CostCtrlOpera().checkAbnormalOrders();
			}
		});
		addToDoOrdersThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				new CostCtrlOpera().addToDoOrders();
			}
		});
		// Submits one task per pool thread; if a frontEndProc call returns, its thread sits idle,
		// since nothing here resubmits the task.
		for (int i = 0; i < crtlThreadPoolSize; i++) {
			frontEndProcThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					new FrontEndProc().frontEndProc();
				}
			});
		}
	}
}
