/*
 * Holds non-final static values: a database version number and two string keys.
 */
package com.zaldania.mobile.common;

public class DBConstants {
	
	public static int DB_VERSION = 1;
	public static String DISK_KEY = "disk";
	public static String BAND_KEY = "bandwidth";
}
