/*
 * STAND-IN: replaces the jinah common library (com.obadaro.jinah), which no registry serves.
 * Only the members this project calls, written from their callers.
 */
package com.obadaro.jinah.common.util;

public final class Strings {

	private Strings() {
	}

	/** Null, empty or whitespace-only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The value, or the fallback when the value is blank. */
	public static String ifBlank(String s, String fallback) {
		return isBlank(s) ? fallback : s;
	}
}
