/*
 * Loads system.properties from the class path once, at class initialization, and serves its values
 * trimmed; the integer reads go through the string read.
 */
package com.tl.easb.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the switches and settings of system.properties.
 */
public class PropertyUtils {
	private static final Properties CONFIG = new Properties();

	static {
		try (InputStream in = PropertyUtils.class.getClassLoader().getResourceAsStream("system.properties")) {
			CONFIG.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperValue(String key, String defaultValue) {
		return CONFIG.getProperty(key, defaultValue).trim();
	}

	public static int getIntValue(String key, int defaultValue) {
		// A missing key parses the default, so 0 becomes "0"; a present but non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(getProperValue(key, String.valueOf(defaultValue)));
	}

	public static int getIntValue(String key) {
		return getIntValue(key, 0);
	}
}
