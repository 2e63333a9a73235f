/*
 * Prints the trace into an in-memory StringWriter and returns the text. A null exception gives an
 * empty string, so callers can pass it to the logger without a check.
 */
package com.zaldania.mobile.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for Logger.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * The full stack trace, causes included, as printStackTrace would write it.
	 */
	public static String exception(Exception e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
