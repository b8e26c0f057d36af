package com.tl.dpp.base.hadoop.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the data-processing platform's settings: the keys of dpp.properties (the job
 * server's restLink and each driver's class name and class path).
 */
public class ConfigurationMgr {
	private static final Map<String, String> CONFIG = new HashMap<String, String>();

	static {
		try (InputStream in = ConfigurationMgr.class.getClassLoader().getResourceAsStream("dpp.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			for (String key : properties.stringPropertyNames()) {
				CONFIG.put(key, properties.getProperty(key).trim());
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Map<String, String> getConfig() {
		return CONFIG;
	}
}
