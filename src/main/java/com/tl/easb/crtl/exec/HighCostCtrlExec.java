/*
 * Starts the same arrangement of background tasks as CostCtrlExec but runs HighCostCtrlOpera and
 * HighFrontEndProc. One checkAbnormalOrders task and one addToDoOrders task each go to their own
 * one-thread pool, and each thread of a front-end pool gets one frontEndProc task. Its pools are
 * separate static instances, so starting both classes runs two independent sets of threads.
 */
package com.tl.easb.crtl.exec;

import com.tl.easb.crtl.highCrtl.HighCostCtrlOpera;
import com.tl.easb.crtl.highCrtl.HighFrontEndProc;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * @ClassName: HighCostCtrlExec
 * @Description: (费控指令执行类)
 */
public class HighCostCtrlExec {
	static Logger log = Logger.getLogger(HighCostCtrlExec.class);
	private static int singleThread = 1;
	/**
	 * This is the same constant CostCtrlExec uses, so when both classes are started the two
	 * front-end pools together run twice COST_CTRL_THREAD_SIZE threads, for example 10 threads if
	 * the constant is 5.
	 */
	private static int crtlThreadPoolSize = ParamConstants.COST_CTRL_THREAD_SIZE;
	private static ExecutorService checkAbnormalOrdersThreadPool = null;
	private static ExecutorService addToDoOrdersThreadPool = null;
	private static ExecutorService disposeToDoOrdersThreadPool = null;
	private static ExecutorService frontEndProcThreadPool = null;

	static {
		// The name strings passed to TaskThreadPool match those in CostCtrlExec, so they alone do
		// not tell the two classes' pools apart.
		checkAbnormalOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("CheckAbnormalOrdersThreadPool"));
		addToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("AddToDoOrdersThreadPool"));
		disposeToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread, new TaskThreadPool("DisposeToDoOrdersThreadPool"));
		frontEndProcThreadPool = Executors.newFixedThreadPool(crtlThreadPoolSize, new TaskThreadPool("FrontEndProcThreadPool"));
	}

	public static void startThread() {
		checkAbnormalOrdersThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				new HighCostCtrlOpera().checkAbnormalOrders();
			}
		});
		addToDoOrdersThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				new HighCostCtrlOpera().addToDoOrders();
			}
		});
		// Submits exactly crtlThreadPoolSize tasks so that each front-end thread runs one
		// HighFrontEndProc; a task that returns is not resubmitted.
		for (int i = 0; i < crtlThreadPoolSize; i++) {
			frontEndProcThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					new HighFrontEndProc().frontEndProc();
				}
			});
		}
	}
}
