/*
 * Two overloads that check for null and for an already closed object before closing, and catch
 * anything close throws. Calling either one twice, or on null, does nothing.
 */
package com.zaldania.mobile.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldania.mobile.common.Constants;

/**
 * Null-safe closing for the finally blocks of DatabaseHelper.
 */
public class DBUtil {

	static final String CNAME = DBUtil.class.getSimpleName();

	private DBUtil() {
	}

	/**
	 * Closes the cursor if it is open; a failure is only logged.
	 */
	public static void closeQuietly(Cursor c) {
		try {
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			// The error is logged only when Constants.DEBUG is set; otherwise it is dropped.
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	/**
	 * Closes the database if it is open; a failure is only logged.
	 */
	public static void closeQuietly(SQLiteDatabase db) {
		try {
			if ((db != null) && db.isOpen()) {
				db.close();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
