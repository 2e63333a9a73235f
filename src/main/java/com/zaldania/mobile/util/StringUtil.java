/*
 * Static helpers for empty checks and hashing. isAnyEmpty treats a null array as empty and stops
 * at the first empty entry.
 */
package com.zaldania.mobile.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

	/**
	 * Hex SHA-256 of the text's UTF-8 bytes: what is kept of a password, which is never sent again.
	 */
	public static String sha256(String str) throws UnsupportedEncodingException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"))) {
				// Each byte gives two lowercase hex digits, negative bytes included, so the result
				// is always 64 characters. %02x pads 0x0a to "0a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is an algorithm every Java platform must provide, so this branch is not
			// expected to run.
			throw new IllegalStateException(e);
		}
	}
}
