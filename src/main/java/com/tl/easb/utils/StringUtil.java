/*
 * Null-tolerant empty and blank checks, plus thin wrappers over commons-lang splitting and
 * joining.
 */
package com.tl.easb.utils;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static String[] split(String text, String separator) {
		// Keeps empty tokens, so adjacent separators give empty strings instead of being merged.
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separator);
	}

	public static String arrToStr(String separator, Object... parts) {
		return StringUtils.join(parts, separator);
	}
}
