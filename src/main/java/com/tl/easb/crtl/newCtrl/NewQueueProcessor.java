/*
 * Holds the static in-memory queues shared by the worker threads. Pending and error orders feed
 * the two sender loops. Those loops put log records on the log queue for NewLog2DB and tokened
 * orders on the token queue.
 */
package com.tl.easb.crtl.newCtrl;

import com.tl.easb.crtl.newCtrl.model.CostCtrl;
import com.tl.easb.crtl.newCtrl.model.CostCtrlDetail;
import com.tl.easb.crtl.newCtrl.model.NewCostCtrlLogs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NewQueueProcessor   {

	/**
	 * LinkedBlockingQueue is created without a capacity, so put never waits for space and take
	 * waits until an element arrives.
	 */
	public static BlockingQueue<CostCtrl> disposedToDoOrdersQueue = new LinkedBlockingQueue<CostCtrl>();
	public static BlockingQueue<CostCtrl> disposedToDoErrorOrdersQueue = new LinkedBlockingQueue<CostCtrl>();
	public static BlockingQueue<CostCtrl> disposedToDoOrdersToken = new LinkedBlockingQueue<CostCtrl>();
	public static BlockingQueue<NewCostCtrlLogs> disposedToDoOrdersLog = new LinkedBlockingQueue<NewCostCtrlLogs>(); 
	
	public static BlockingQueue<CostCtrlDetail> disposedToDoOrdersDetail = new LinkedBlockingQueue<CostCtrlDetail>();
}
