package com.tl.easb.system.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Base of the system listeners: context start calls onInit, shutdown calls onDestory.
 */
public abstract class AbstractSystemListener implements ServletContextListener {

	public abstract void onInit(ServletContextEvent event);

	public abstract void onDestory(ServletContextEvent event);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		onInit(event);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		onDestory(event);
	}
}
