package com.teldafen.utils;

/** A collections of convenient methods for String processing */
public class StringUtils {

	// true for null, empty or whitespace-only strings
	public static boolean isEmptyString(String s) {
		// trim also strips control characters, so these count as empty too.
		return (null == s || s.trim().length() == 0);
	}
}
