/*
 * Null-safe string checks: a blank string counts as empty, and null becomes an empty string.
 */
package com.talvifen.library.util;

public class StringUtil {

	public static boolean isStringNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String getDefaultString(String str) {
		return str == null ? "" : str;
	}
}
