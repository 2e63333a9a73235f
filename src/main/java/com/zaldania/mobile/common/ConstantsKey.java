/*
 * String keys for stored preferences and related lookups. Constants.authServerUrl reads
 * KEY_SERVER_URL and KEY_CLOUD_FRONT_SERVER_URL through PrefsUtil and removes the cloud-front
 * entry whenever it is empty or not requested.
 */
package com.zaldania.mobile.common;

public class ConstantsKey {
	public final static String KEY_PASSWORD = "zaldania_password";
	public final static String KEY_HTTP_SESSION_HEADER = "x-zerodesktop-zaldania-access-token";
	public final static String KEY_SESSION_ID = "zaldania_session_id";
	public final static String KEY_IS_SHORTCUT = "false";
	public final static String KEY_IMAGE_SIZE = "zaldania_image_size";
	public final static String KEY_SERVER_URL = "server_url";
	public final static String KEY_CLOUD_FRONT_SERVER_URL = "cloud_front_server_url";
	public final static String KEY_LAST_DEVICE_ID = "zaldania_last_deviceid";
	public final static String KEY_LAST_USER_ID = "zaldania_last_userid";
	public final static String KEY_LAST_ONLINE = "zaldania_last_online";
	public final static String KEY_USER_ID = "zaldania_user_id";
	public final static String KEY_LAST_ACTIVITY = "zaldania_last_activity";
	public final static String KEY_PASSCODE_LOCK = "zaldania_passcode_lock";
	public final static String KEY_PASSCODE_LOCK_VALUE = "zaldania_passcode_value";
	public final static String KEY_USERNAME = "zaldania_username";
}
