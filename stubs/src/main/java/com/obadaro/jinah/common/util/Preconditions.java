/*
 * STAND-IN: replaces the jinah common library (com.obadaro.jinah), which no registry serves.
 * Only the members this project calls, written from their callers.
 */
package com.obadaro.jinah.common.util;

public final class Preconditions {

	private Preconditions() {
	}

	/** IllegalArgumentException with the message when the condition is false. */
	public static void checkArgument(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	/** IllegalArgumentException with the message when the value is null. */
	public static void checkArgumentNotNull(Object value, String message) {
		checkArgument(value != null, message);
	}
}
