package com.tl.easb.utils;

import org.apache.log4j.Logger;

public class ThreadUtils {
	private static Logger log = Logger.getLogger(ThreadUtils.class);

	/** On JVM shutdown, interrupts the thread and waits briefly for it to end. */
	public static void addShutdownHook(final Thread thread) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				thread.interrupt();
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
					log.warn("shutdown of " + thread.getName() + " interrupted");
				}
			}
		});
	}
}
