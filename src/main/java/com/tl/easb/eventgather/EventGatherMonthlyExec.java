/*
 * Starts monthly event gathering in the background by sending one task that runs the shared proc's
 * main daemon to a single-thread pool, and threadNum tasks that run its job daemon to a second
 * pool. Both pools are built when the class loads. The started flag makes later calls only log.
 * All threads share one proc instance.
 */
package com.tl.easb.eventgather;

import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * @Title: EventGatherMonthlyExec.java
 * @Description: <p>一般事件采集启动类</p>
 */
public class EventGatherMonthlyExec implements PageRunnable {
    static Logger log = Logger.getLogger(EventGatherMonthlyExec.class);
    // 线程池
    private static ExecutorService threadPoolMain = null;
    private static ExecutorService threadPool = null;
    /**
     * This value sizes the worker pool in the static block and sets how many job daemon tasks are
     * queued, so it is 50 of each.
     */
    private static int threadNum = 50;
    private static final EventGatherMonthlyProc proc = new EventGatherMonthlyProc();
    private static boolean started = false;

    static {
        threadPoolMain = Executors.newFixedThreadPool(1, new TaskThreadPool("EventGatherMonthlyThreadPoolMain"));
        threadPool = Executors.newFixedThreadPool(threadNum, new TaskThreadPool("EventGatherMonthlyThreadPool"));
    }

    /**
     * 线程初始化
     */
    public static void startThread() {
        log.info("一般事件采集任务监控主线程池初始化开始");

        if (!started) {

            threadPoolMain.execute(new Runnable() {
                public void run() {
                    proc.mainDaemonStartUp();
                }
            });
        }
        log.info("一般事件采集任务监控子线程池初始化开始threadNum：" + threadNum);
        if (!started) {
            for (int i = 1; i <= threadNum; i++) {

                threadPool.execute(new Runnable() {
                    public void run() {
                        proc.jobDaemonStartUp();
                    }
                });
            }
        }

        // This is set only after both pools have been given their tasks, so any later call submits
        // nothing.
        started = true;
        log.info("一般事件采集任务监控线程池初始化结束");
    }


    /**
     * The arguments are ignored and every call goes to startThread.
     */
    public void runInPage(String arg[]) {
        startThread();
    }

}
