/*
 * Holds two shared, bounded queues of pending control orders; HighFrontEndProc's loop blocks on
 * the second, taking one order at a time.
 */
package com.tl.easb.crtl;

import com.tl.easb.crtl.model.CostCtrl;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueProcessor {

	public static BlockingQueue<CostCtrl> disposedToDoOrdersQueue = new LinkedBlockingQueue<CostCtrl>(500);
	/**
	 * When 500 orders are waiting, put blocks and offer returns false.
	 */
	public static BlockingQueue<HighCostCtrl> highDisposedToDoOrdersQueue = new LinkedBlockingQueue<HighCostCtrl>(500);
}
