/*
 * onInit starts the records sync executor's monitoring thread and logs a completion message.
 * onDestory is empty, so this listener never stops the thread.
 */
package com.tl.easb.system.listener;

import com.tl.easb.recordsync.exec.RecordsSyncExec;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

/**   
 * 标题: 档案变更监控<br>
 */
public class RecordsSyncListener extends AbstractSystemListener {
	
	private static Logger log = Logger.getLogger(RecordsSyncListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		
		
		RecordsSyncExec.startThread();
		log.info("启动档案变更监控线程完毕！");

		
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}

}
