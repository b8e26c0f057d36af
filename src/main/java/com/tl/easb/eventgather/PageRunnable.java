/*
 * Lets a caller start a job run directly, passing string arguments.
 */
package com.tl.easb.eventgather;

public interface PageRunnable {

	public void runInPage(String[] arg);
	
}
