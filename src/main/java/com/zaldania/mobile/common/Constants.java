/*
 * Collects app-wide constants: names, timing and size limits, cache sizes derived from the heap
 * limit, server result codes, auth server base URLs and API paths, plus switches copied from
 * ModeConfig. The only logic chooses the auth server base URL. It reads a value stored in
 * preferences through PrefsUtil under the keys in ConstantsKey and falls back to the built-in
 * production URL. The cloud-front variant prefers its own stored URL and clears that stored URL
 * whenever it is not used.
 */
package com.zaldania.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;

import java.util.concurrent.Executor;

public class Constants {

	public final static String NAME = "ZaldaNia Mobile";
	public final static String REPORT_TAB = "Report";
	public final static String MONITOR_TAB = "Monitor";
	public final static String APPS_TAB = "Apps";
	public final static String LOG_TAG = "ZaldaNia Mobile";
	public final static String PACKAGE_NAME = "com.zaldania.mobile";
	public final static String PREFERENCES_NAME = "com.zaldania.mobile";
	public final static String APP_IMAGE_DISK_CACHE_BASEDIR = "appImage";
	public final static String USER_PROFILE_DISK_CACHE_BASEDIR = "userProfile";

	/**
	 * Shared thread pool from AsyncTask, so tasks submitted to it can run in parallel rather than
	 * one after another.
	 */
	public final static Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	public final static int ASYNCTASK_DEQUE_MAX_SIZE = 48;

	/**
	 * Durations are in milliseconds, e.g. TIME_01_HOUR = 1,000 × 60 × 60 = 3,600,000.
	 */
	public final static int TIME_01_HOUR = 1_000 * 60 * 60;
	public final static int TIME_10_MINUTE = 1_000 * 60 * 10;
	public final static int TIME_30_MINUTE = 1_000 * 60 * 30;
	public final static int TIME_05_MINUTE = 1_000 * 60 * 5;
	public final static int TIME_01_MINUTE = 1_000 * 60;
	public final static int TIME_30_SECOND = 1_000 * 30;
	public final static int TIME_20_SECOND = 1_000 * 20;
	public final static int TIME_10_SECOND = 1_000 * 10;

	public final static int LIST_PAGING_COUNT = 36;
	public final static int ICON_THUMBNAIL_RATE = 56;
	public final static int ICON_SIZE_GRID = 200;
	public final static int ICON_SIZE_LIST = 100;
	public final static int THUMBNAIL_SIZE_96 = 96;
	public final static int THUMBNAIL_SIZE_56 = 56;
	
	/**
	 * Same unit with the factors in another order. TIME_2_DAY = 172,800,000 ms still fits an int,
	 * but about 25 days or more would overflow.
	 */
	public final static int TIME_12_HOUR = 60 * 60 * 1000 * 12;
	public final static int TIME_24_HOUR = 60 * 60 * 1000 * 24;
	public final static int TIME_2_DAY = 60 * 60 * 1000 * 48;

	public final static int APP_VERSION = 1;
	public final static int VALUE_COUNT = 1;

	/**
	 * Regex character class that matches the same nine characters listed in ILLEGAL_CHARACTERS;
	 * the backslash is escaped once for Java and once for the regex.
	 */
	public final static String PATTERN_ILLEGAL_CHARACTERS = "[/?*\\\\<>|\":]";
	public final static String[] ILLEGAL_CHARACTERS = { "/", "?", "*", "\\",
			"<", ">", "|", "\"", ":" };

	public final static String HTTP_CONTENT_TYPE_URL_JSON = "application/json";
	public final static String HTTP_CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";

	/**
	 * Unboxed from ModeConfig's Boolean fields when this class initializes; DEBUG gates the error
	 * logging in ActivityManager.
	 */
	public static final boolean DEBUG = ModeConfig.DEBUG;
	public static final boolean CRASH_ANALYSIS = ModeConfig.CRASH_ANALYSIS;
	public static final boolean FLURRY = ModeConfig.FLURRY;
	public static final boolean CLOUD_FRONT = ModeConfig.CLOUD_FRONT;

	/**
	 * maxMemory() returns bytes, so dividing by 1024 gives the heap limit in kilobytes.
	 */
	public static final int MAX_MEMORY = (int) (Runtime.getRuntime()
			.maxMemory() / 1024);
	/**
	 * One sixteenth of the heap in kilobytes: a 256 MB heap gives 262,144 / 16 = 16,384 KB, i.e.
	 * 16 MB.
	 */
	public final static int APP_IMAGE_CACHE_SIZE = MAX_MEMORY / 16;
	public final static int USER_PROFILE_CACHE_SIZE = MAX_MEMORY / 16;

	/**
	 * These two are not final, so they can be reassigned at run time, and every later reader sees
	 * the new value.
	 */
	public static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	public static int CACHE_IMAGE_COMPRESS_QUALITY = 70;

	// cache
	public final static int THUMBNAIL_CACHE_SIZE = 1024 * 1024 * 10;
	public final static int DISK_CACHE_SIZE = 1024 * 1024 * 10;

	// network
	public final static int SOCKET_TIMEOUT = 5 * 1000 * 60;
	public final static int CONNECTION_TIMEOUT = 30 * 1000;

	// code
	public final static String CODE_SUCCESS = "10000";
	public final static String CODE_UNKNOWN_ERROR = "10001";
	public final static String CODE_BAD_PARAMETER = "10002";
	public final static String CODE_UNSUPPORTED_MEDIA_TYPE = "10003";
	public final static String CODE_INCORRECT_MSG_FORMAT = "10004";
	public final static String CODE_UNSUPPORTED_REQUEST_METHOD = "10005";
	public final static String CODE_NOT_FOUND_REQUEST = "10006";
	public final static String CODE_NOT_AUTH = "11001";
	public final static String CODE_PERMISSION_DENIED = "11002";
	public final static String CODE_TOKEN_EXPIRED = "11003";
	public final static String CODE_UNKNOWN_ERROR_AUTH = "11004";
	public final static String CODE_INVALID_TOKEN = "11005";
	public final static String CODE_INVALID_OWNER = "12000";
	public final static String CODE_WRONG_FILE_SERVICE = "03.002";
	public final static String CODE_WRONG_FILE_ID = "03.001";
	public static final String CODE_NOT_EXIST_SESSION_ID = "02.003";
	public static final String CODE_WRONG_SESSION_ID = "02.004";
	public static final String CODE_WRONG_PASSWORD = "02.002";
	public static final String CODE_WRONG_USERNAME = "02.001";
	
	// build configuration
	public final static boolean SERVER_EDIT_MODE = false;

	// API URL Constants
	public final static String AUTH_SERVER_PRODUCTION_URL = "https://auth.service.example/portal";
	public final static String AUTH_SERVER_STAGE_TOKYU_URL = "https://demo.service.example/portal";
	public final static String AUTH_SERVER_STAGE_IRELAND_URL = "https://stage01.service.example/portal";

	/**
	 * Endpoint paths, each starting with /api/. Some share a value: URL_GET_APP_TIME_RESTRICTION
	 * equals URL_GET_CURRENT_APPS_FOR_USER, and URL_ALL_USERS equals URL_ALL_USERS_AS_ADMIN.
	 */
	public final static String URL_LOGIN_PASSWORD = "/api/auth/v1/login/device-with-password";
	public final static String URL_LOGOUT = "/api/auth/v1/login/logout";
	public final static String URL_CLOUD_FRONT = "/api/system/v1/settings/get-preferred-api-url";
	public final static String URL_LOGIN = "/api/auth/v1/login/regular";
	public final static String URL_CREATE_CUSTOM_WEB_APPS = "/api/mca/v1/applications/create-web";
	public final static String URL_PASSWORD_RESET = "/api/zaldania/v1/users/email-reset-password";
	public final static String URL_SEND_COMMAND = "/api/mca/v1/commands/send";
	public final static String URL_GET_LAST_ACTIVITIES_OF_USER = "/api/mca/v1/activities/history/get-detailed-activities";
	public final static String URL_GET_CURRENT_APPS_FOR_USER = "/api/mca/v1/applications/list-for-device-user";
	public final static String URL_AVAILABLE_ALL_APPS_FOR_ADMIN = "/api/mca/v1/applications/list-all";
	public final static String URL_AVAILABLE_ADMIN_APPS_FOR_DEVICE = "/api/mca/v1/applications/list-all-for-device";
	public final static String URL_ALLOWED_USERS = "/api/mca/v1/users/list-for-device";
	public final static String URL_GET_CURRENT_USER_LOGGED_ON_DEVICE = "/api/mca/v1/devices/get-current-user";
	public final static String URL_GET_USER_BY_ID = "/api/mca/v1/users/get-by-id";
	public final static String URL_ALLOW_USER_ON_DEVICE = "/api/mca/v1/devices/allow-users";
	public final static String URL_ALLOW_APPLICATION_FOR_USER = "/api/mca/v1/applications/allow-for-user-device";
	public final static String URL_GET_APP_TIME_RESTRICTION = "/api/mca/v1/applications/list-for-device-user";
	public final static String URL_SET_APP_TIME_RESTRICTION = "/api/mca/v1/applications/set-usage-restrictions";
	public final static String URL_GET_DEVICE_TIME_RESTRICTION = "/api/mca/v1/devices/get-usage-restrictions";
	public final static String URL_SET_DEVICE_USAGE_TIME = "/api/mca/v1/devices/set-usage-restrictions";
	public final static String URL_ALL_DEVICES_AS_ADMIN = "/api/mca/v1/devices/list-all";
	public final static String URL_CREATE_USER = "/api/mca/v1/users/create";
	public final static String URL_DELETE_USER = "/api/mca/v1/users/delete";
	public final static String URL_GET_TOP_5_APP_SPECIFIED_DAY = "/api/mca/v1/activities/total/get-five-topmost-activities";
	public final static String URL_GET_LAST_WEB_APP_BY_FREQUENCY = "/api/mca/v1/activities/frequency/get-url-activities";
	public final static String URL_GET_LAST_WEB_APP_BY_TIME = "/api/mca/v1/activities/time/get-url-activities";
	public final static String URL_GET_TOP_APP_BY_FREQUENCY = "/api/mca/v1/activities/frequency/get-top-level-activities";
	public final static String URL_GET_TOP_APP_BY_TIME = "/api/mca/v1/activities/time/get-top-level-activities";
	public final static String URL_GET_TOTAL_TIME_PER_DAY = "/api/mca/v1/activities/total/get-top-level-activities";
	public final static String URL_GET_LAST_LOCAL_APP_BY_FREQUENCY = "/api/mca/v1/activities/frequency/get-last-week-activities";
	public final static String URL_GET_LAST_LOCAL_APP_BY_TIME = "/api/mca/v1/activities/time/get-last-week-activities";
	public final static String URL_GET_SMALL_ICON = "/api/mca/v1/applications/get-small-icon";
	public final static String URL_GET_USER_AVATAR = "/api/mca/v1/users/get-avatar";
	public final static String URL_UPDATE_USER = "/api/mca/v1/users/update";
	public final static String URL_SET_PASSWORD = "/api/mca/v1/users/set-password";
	public final static String URL_GET_WEB_APP_ICON = "/api/mca/v1/applications/find-web-application-icon";
	public final static String URL_ALL_USERS = "/api/mca/v1/users/list-all";
	public final static String URL_HAS_USAGE_RESTRICTIONS = "/api/mca/v1/devices/has-usage-restrictions";
	public final static String URL_ALL_USERS_AS_ADMIN = "/api/mca/v1/users/list-all";
	public final static String URL_ALLOW_DEVICE_FOR_USER = "/api/mca/v1/users/allow-devices";

	/**
	 * Returns the stored server URL, or the production URL when none is stored or the stored one
	 * is empty. The stored value is logged before the fallback is applied, on every call.
	 */
	public static String authServerUrl(Context ctx) {
		String server = PrefsUtil.getString(ctx, ConstantsKey.KEY_SERVER_URL);
		Logger.d("Constants", "Server Info : " + server);
		if (server == null || server.length() == 0) {
			server = AUTH_SERVER_PRODUCTION_URL;
		}
		return server;
	}

	/**
	 * When cloudFront is false, the stored cloud-front URL is still removed before falling back. A
	 * later call with true then finds nothing until a URL is stored again.
	 */
	public static String authServerUrl(Context ctx, boolean cloudFront) {
		if (cloudFront) {
			String server = PrefsUtil.getString(ctx,
					ConstantsKey.KEY_CLOUD_FRONT_SERVER_URL);
			Logger.d("Constants", "Cloud Front Server Info : " + server);
			// A null or empty stored value counts as missing and leads to the removal below.
			if (server != null && server.length() != 0) {
				return server;
			}
		}
		// no usable cloud front url: drop the stored one and use the regular server
		PrefsUtil.remove(ctx, ConstantsKey.KEY_CLOUD_FRONT_SERVER_URL);
		return authServerUrl(ctx);
	}
}
