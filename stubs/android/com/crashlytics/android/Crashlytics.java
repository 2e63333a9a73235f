/*
 * Stand-in for the Crashlytics crash-reporting SDK, which is a service and is not rebuilt here.
 * It only lets IndexActivity's call run; no report is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	/**
	 * start does nothing here, whereas the real SDK's start sets up crash reporting.
	 */
	public static void start(Context context) {
	}
}
