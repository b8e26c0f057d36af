package com.tl.dpp.base.utils;

import java.util.Date;

/**
 * Stand-in for the data-processing platform's date helper.
 */
public class DateUtils {

	/** The date as milliseconds since 1970. */
	public static long date2Mis(Date date) {
		return date.getTime();
	}
}
