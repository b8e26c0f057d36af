/*
 * onInit starts the sub-job thread pool through its static starter and logs completion. onDestory
 * is empty and leaves shutdown to other code.
 */
package com.tl.easb.system.listener;

import com.tl.easb.task.thread.SubJobThreadPool;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

/**   
 * 标题: 启动子任务守护线程<br>
 */
public class SubJobListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(SubJobListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		SubJobThreadPool.startThread();
		log.info("启动子任务守护线程完毕！");
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}

}
