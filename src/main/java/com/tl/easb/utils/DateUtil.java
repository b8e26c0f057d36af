/*
 * Builds a new SimpleDateFormat on every call, since instances of that class are not thread-safe,
 * so both methods can be used from any thread.
 */
package com.tl.easb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** The current time as yyyyMMddHHmmss. */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static Date parse(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}
}
