package com.tl.easb.task.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names each thread after its pool and makes it a daemon.
 */
public class TaskThreadPool implements ThreadFactory {
	private final String poolName;
	private final AtomicInteger count = new AtomicInteger();

	public TaskThreadPool(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
