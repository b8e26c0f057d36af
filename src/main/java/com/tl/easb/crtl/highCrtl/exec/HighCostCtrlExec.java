/*
 * Starts the high cost-control workers on four executors that are built once, when the class
 * loads. Three single-thread pools each run one task: abnormal-order checks and to-do order adds
 * through HighCostCtrlOpera, and detail writes through HighDetail2DB. A fourth pool, sized by
 * ParamConstants.COST_CTRL_THREAD_SIZE, runs that many HighFrontEndProc copies side by side.
 * startThread submits every task in one call, and calling it again submits a further set to the
 * same pools.
 */
package com.tl.easb.crtl.highCrtl.exec;

import com.tl.easb.crtl.highCrtl.HighCostCtrlOpera;
import com.tl.easb.crtl.highCrtl.HighDetail2DB;
import com.tl.easb.crtl.highCrtl.HighFrontEndProc;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class HighCostCtrlExec {
	static Logger log = Logger.getLogger(HighCostCtrlExec.class);

	private static int singleThread = 1;
	/**
	 * The size is copied when the class loads, so it fixes both the front-end pool size and the
	 * number of tasks startThread submits to that pool.
	 */
	private static int crtlThreadPoolSize = ParamConstants.COST_CTRL_THREAD_SIZE;
	private static ExecutorService checkAbnormalOrdersThreadPool = null;
	private static ExecutorService addToDoOrdersThreadPool = null;
	private static ExecutorService disposeToDoOrdersThreadPool = null;
	private static ExecutorService frontEndProcThreadPool = null;

	static {
		// The named TaskThreadPool factories give each pool's threads a recognisable name; the
		// pools are never shut down here.
		checkAbnormalOrdersThreadPool = Executors.newFixedThreadPool(singleThread,
				new TaskThreadPool("CheckAbnormalOrdersThreadPool"));
		addToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread,
				new TaskThreadPool("AddToDoOrdersThreadPool"));
		disposeToDoOrdersThreadPool = Executors.newFixedThreadPool(singleThread,
				new TaskThreadPool("DisposeToDoOrdersThreadPool"));
		frontEndProcThreadPool = Executors.newFixedThreadPool(crtlThreadPoolSize,
				new TaskThreadPool("FrontEndProcThreadPool"));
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
		disposeToDoOrdersThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				new HighDetail2DB().newDetail2DB();
			}

		});
		// One task is submitted per pool thread, so each thread runs its own HighFrontEndProc
		// instance; for example, a size of 4 gives 4 concurrent copies.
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
