/*
 * Two shared queues, each bounded at 500, link the stages: orders waiting for execution, and
 * executed orders awaiting their detail row.
 */
package com.tl.easb.crtl.highCrtl;

import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HighQueueProcessor {
    // 生产日志队列
    public static BlockingQueue<HighCostCtrl> disposedToDoOrdersDetail = new LinkedBlockingQueue<HighCostCtrl>(500);
    // 待执行队列
    public static BlockingQueue<HighCostCtrl> highDisposedToDoOrdersQueue = new LinkedBlockingQueue<HighCostCtrl>(500);


}
