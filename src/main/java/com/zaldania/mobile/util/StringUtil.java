package com.zaldania.mobile.util;

/**
 * String tests shared by the services, preferences and screens.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null or "". Blanks count as text; callers that ignore them trim first.
	 */
	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * True when any of the given strings is empty in the sense of isEmpty.
	 */
	public static boolean isAnyEmpty(String... strs) {
		if (strs == null) {
			return true;
		}
		for (String str : strs) {
			if (isEmpty(str)) {
				return true;
			}
		}
		return false;
	}
}
