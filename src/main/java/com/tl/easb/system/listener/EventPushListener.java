/*
 * onInit starts the event push executor's thread and then logs completion. onDestory does nothing,
 * so the thread's shutdown is not handled by this listener.
 */
package com.tl.easb.system.listener;

import com.tl.easb.eventpush.exec.EventPushExec;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

public class EventPushListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(EventPushListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		EventPushExec.startThread();
		log.info("启动事件推送管理守护线程完毕！");
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}

}
