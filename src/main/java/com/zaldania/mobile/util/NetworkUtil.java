/*
 * Asks ConnectivityManager for the active network and reports whether it is connected. A missing
 * service and no active network both give false.
 */
package com.zaldania.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check done before a request is sent.
 */
public class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when the active network is connected; false when there is none or it is still
	 * connecting.
	 */
	public static boolean isAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
