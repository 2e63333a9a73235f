/*
 * Sends device, user and usage-time commands to a cloud REST API, and turns its JSON replies into
 * value objects. Each public method first fails with ZaldaNiaException if the primary server URL
 * is empty. It then calls loadSessionInfo to fill the shared static session fields and sends a GET
 * or POST with sessionId. If the reply is null or empty, it retries the same request once on the
 * secondary server. A reply succeeds only when its "code" field is "10000". The user-permission
 * methods read the device's current user list, then post a changed copy of the whole list back.
 */
package com.zaldania.mobile.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.common.WeekdayCodes;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.util.WebClient;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Service Class
 *
 * <p>This can communicate with the API of ZaldaNia Cloud
 */
public class DeviceService extends AbstractService {
	/**
	 * Log tag used by every Logger call in this class, including those in the static parsers and
	 * loaders.
	 */
	final static String CNAME = DeviceService.class.getSimpleName();
	/**
	 * These three statics are shared by every DeviceService instance. They are written only
	 * through setAuthInfo, and only sessionId is sent with requests here.
	 */
	public static String userEmail = "";
	public static String password = "";
	public static String sessionId = "";

	/**
	 * Instances are obtained through newInstance. The session state lives in the static fields, so
	 * every instance talks to the server with the same credentials.
	 */
	private DeviceService() {
	}

	/**
	 * Returns a fresh instance on every call; there is no caching.
	 */
	public static DeviceService newInstance() {
		return new DeviceService();
	}

	/**
	 * Send Close App Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId Device ID
	 * @param userId User ID
	 * @param parameter HostPackageName
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public boolean sendCloseApp(Context ctx, String deviceId, String userId,
			String parameter, int timeout) throws Exception {
		// Stays false unless a reply arrives from one of the two servers and carries code "10000".
		boolean success = false;
		// The primary URL is checked only to fail early with ZaldaNiaException. The fallback URL used
		// on retry is not checked.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		// Must run before the request because WebClient.post reads the static sessionId. If the
		// stored values are incomplete, the sessionId from an earlier load is kept.
		loadSessionInfo(ctx);
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/commands/send");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "sendCloseApp.url=" + rUrl);
		}
		JSONObject obj = new JSONObject();
		obj.put("deviceId", deviceId);
		obj.put("userId", userId);
		// A null parameter selects the "killBrowser" command with empty parameters. Any non-null
		// value, even an empty string, selects "killApplication" and passes the value through as
		// its parameter.
		if (parameter == null) {
			obj.put("name", "killBrowser");
			obj.put("parameters", "");
		} else {
			obj.put("name", "killApplication");
			obj.put("parameters", parameter);
		}
		// The endpoint takes an array of commands, so the single command is wrapped in a
		// one-element array.
		JSONArray jsArray = new JSONArray();
		jsArray.put(obj);
		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
		// Only a null or empty body triggers the retry on the secondary server. A non-empty error
		// body is not retried; it is simply judged by its code below.
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/commands/send");
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		// The code is compared as an exact string. A missing code or any other value, such as
		// "10001", leaves success false.
		if ("10000".equals(code)) {
			success = true;
		}
		return success;
	}

	/**
	 * Send LogOff User Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId Devce ID
	 * @param userId  User ID
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public boolean sendLogOffUser(Context ctx, String deviceId, String userId, int timeout)
			throws Exception {
		// Same send, retry and code-check path as sendCloseApp, but with a fixed "logout" command
		// and empty parameters.
		boolean success = false;
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/commands/send");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "sendLogOffUser.url=" + rUrl);
		}
		JSONObject obj = new JSONObject();
		obj.put("deviceId", deviceId);
		obj.put("userId", userId);
		obj.put("name", "logout");
		obj.put("parameters", "");
		JSONArray jsArray = new JSONArray();
		jsArray.put(obj);
		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/commands/send");
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		if ("10000".equals(code)) {
			success = true;
		}
		return success;
	}

	/**
	 * Send Set Disabled User Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting UserID
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public boolean setDisableUser(Context ctx, String deviceId, String userId, int timeout)
			throws Exception {
		// Works as a read-modify-write. It fetches the device's users, drops the given user, and
		// posts the remaining list to allow-users, which is sent as the complete list of users for
		// the device.
		boolean success = false;
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "setDisableUser.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		if ("10000".equals(code)) {
			// parseUserList never returns null. On malformed JSON it returns the users parsed
			// before the error, so a partial list can be posted back.
			List<UserVO> users = parseUserList(result);
			// With no users on the device there is nothing to rewrite, and the method returns
			// false without a second request.
			if (users == null || users.size() == 0)
				return success;

			rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
			if (Constants.DEBUG) {
				Logger.d(CNAME, "AllowUser.url=" + rUrl);
			}

			JSONArray jsArray = new JSONArray();

			for (UserVO u : users) {

				// Matches on the exact decimal string. The userId "7" matches user 7, but "07" or
				// " 7" matches nothing and leaves the list unchanged. For users 5 (admin) and 7
				// with userId "7", the body is [{userId:5,admin:true}].
				if (Integer.toString(u.userId).equals(userId)) {
					continue;
				}
				JSONObject obj = new JSONObject();
				obj.put("userId", u.userId);
				obj.put("admin", u.admin);
				jsArray.put(obj);
			}
			// This POST follows the same retry-once rule as the first GET, using the list already
			// built.
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				Logger.e(CNAME, "Trying to request reqular server");
				rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
				result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
				if (result == null || result.isEmpty()) {
					return success;
				}
			}

			if (Constants.DEBUG) {
				Logger.d(CNAME, "result : " + result);
			}
			code = JsonUtil.getString(result, "code");
			if ("10000".equals(code)) {
				success = true;
			}

		}
		return success;
	}

	/**
	 * Send Set Disabled User Permission Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting User ID
	 * @param timeout Connection Timeout check
	 * @return Success or failure
	 * @throws Exception
	 */
	public boolean setDisablePermissionUser(Context ctx, String deviceId, String userId, int timeout)
			throws Exception {
		// Keeps every user on the device but forces the admin flag of the matching user to false,
		// while the others keep their current flag. For users 5 (admin) and 7 with userId "5", the
		// body is [{5,false},{7,false}].
		boolean success = false;
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "setDisablePermissionUser.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		if ("10000".equals(code)) {
			List<UserVO> users = parseUserList(result);
			if (users == null || users.size() == 0)
				return success;

			rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

			JSONArray jsArray = new JSONArray();

			for (UserVO u : users) {

				// Both branches add an entry, so the posted list always has the same length as the
				// fetched list.
				if (Integer.toString(u.userId).equals(userId)) {
					JSONObject obj = new JSONObject();
					obj.put("userId", u.userId);
					obj.put("admin", false);
					jsArray.put(obj);
					continue;
				} else {
					JSONObject obj = new JSONObject();
					obj.put("userId", u.userId);
					obj.put("admin", u.admin);
					jsArray.put(obj);
					continue;
				}

			}
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				Logger.e(CNAME, "Trying to request reqular server");
				rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
				result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
				if (result == null || result.isEmpty()) {
					return success;
				}
			}

			code = JsonUtil.getString(result, "code");
			if ("10000".equals(code)) {
				success = true;
			}

		}
		return success;
	}

	/**
	 * Send Set Enabled User Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting User ID
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public boolean setEableUser(Context ctx, String deviceId, String userId, int timeout)
			throws Exception {
		// Posts the current users unchanged and appends one entry for the given user with admin
		// false. For existing users 5 and 7 and userId "9", the body holds three entries.
		boolean success = false;
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "setEableUser.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		if ("10000".equals(code)) {
			List<UserVO> users = parseUserList(result);
			// An empty device list ends the method early, so no user can be added to a device that
			// currently lists no users.
			if (users == null || users.size() == 0)
				return success;

			rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

			JSONArray jsArray = new JSONArray();

			for (UserVO u : users) {
				JSONObject obj = new JSONObject();
				obj.put("userId", u.userId);
				obj.put("admin", u.admin);
				jsArray.put(obj);
			}
			// The existing entries carry userId as a number from UserVO, while this entry carries
			// the string passed in. The user is appended even if already listed.
			JSONObject newObj = new JSONObject();
			newObj.put("userId", userId);
			newObj.put("admin", false);
			jsArray.put(newObj);

			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				Logger.e(CNAME, "Trying to request reqular server");
				rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
				result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
				if (result == null || result.isEmpty()) {
					return success;
				}
			}

			code = JsonUtil.getString(result, "code");
			if ("10000".equals(code)) {
				success = true;
			}

		}
		return success;
	}

	/**
	 * Send Set Enabled User Permission Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting UserID
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public boolean setEnablePermissionUser(Context ctx, String deviceId, String userId, int timeout)
			throws Exception {
		// Mirror of setDisablePermissionUser: the matching user gets admin true and every other
		// user keeps its flag. With no match, the list is posted back unchanged.
		boolean success = false;
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "setEnablePermissionUser.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return success;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		if ("10000".equals(code)) {
			List<UserVO> users = parseUserList(result);
			if (users == null || users.size() == 0)
				return success;

			rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

			JSONArray jsArray = new JSONArray();

			for (UserVO u : users) {

				if (Integer.toString(u.userId).equals(userId)) {
					JSONObject obj = new JSONObject();
					obj.put("userId", u.userId);
					obj.put("admin", true);
					jsArray.put(obj);
					continue;
				} else {
					JSONObject obj = new JSONObject();
					obj.put("userId", u.userId);
					obj.put("admin", u.admin);
					jsArray.put(obj);
					continue;
				}

			}
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				Logger.e(CNAME, "Trying to request reqular server");
				rUrl = "/api/mca/v1/devices/allow-users?deviceId=" + deviceId;
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
				result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
				if (result == null || result.isEmpty()) {
					return success;
				}
			}

			if (Constants.DEBUG) {
				Logger.d(CNAME, "result : " + result);
			}
			code = JsonUtil.getString(result, "code");
			if ("10000".equals(code)) {
				success = true;
			}

		}
		return success;
	}

	/**
	 * Send Remove Device Restriction Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting UserID
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public Boolean removeDeviceUsageTimeRestriction(Context ctx, String deviceId, String userId,
			int timeout) throws Exception {
		// Uses the same set-usage-restrictions endpoint as setDeviceUsageTimeRestriction, with the
		// device and user in the query string.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/devices/set-usage-restrictions?deviceId=" + deviceId;
		rUrl += "&userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "removeDeviceUsageTimeRestriction.url=" + rUrl);
		}

		// The empty array is what distinguishes removal from setting: no day carries an allowed
		// time.
		JSONArray jsArray = new JSONArray();
		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/devices/set-usage-restrictions?deviceId=" + deviceId;
			rUrl += "&userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				return false;
			}
		}

		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}

		code = JsonUtil.getString(result, "code");

		if (!"10000".equals(code)) {
			return false;
		}

		return true;
	}

	/**
	 * Send Set Device Restriction Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restricting UserID
	 * @param bDaily Weekly or Daily
	 * @param time Restriction Time
	 * @param timeout Connection Timeout check
	 * @return Success or Failure
	 * @throws Exception
	 */
	public Boolean setDeviceUsageTimeRestriction(Context ctx, String deviceId, String userId,
			boolean bDaily, int time, int timeout) throws Exception {
		// Builds seven entries, Sunday through Saturday, each with the same allowedUsageTime. With
		// time 120, every day gets 120.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/devices/set-usage-restrictions?deviceId=" + deviceId;
		rUrl += "&userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "setDeviceUsageTimeRestriction.url=" + rUrl);
		}

		JSONArray jsArray = new JSONArray();

		JSONObject sunObj = new JSONObject();
		sunObj.put("dayOfWeek", "SUNDAY");
		sunObj.put("allowedUsageTime", time);
		jsArray.put(sunObj);

		JSONObject monObj = new JSONObject();
		monObj.put("dayOfWeek", "MONDAY");
		monObj.put("allowedUsageTime", time);
		jsArray.put(monObj);

		JSONObject tueObj = new JSONObject();
		tueObj.put("dayOfWeek", "TUESDAY");
		tueObj.put("allowedUsageTime", time);
		jsArray.put(tueObj);

		JSONObject wedObj = new JSONObject();
		wedObj.put("dayOfWeek", "WEDNESDAY");
		wedObj.put("allowedUsageTime", time);
		jsArray.put(wedObj);

		JSONObject thuObj = new JSONObject();
		thuObj.put("dayOfWeek", "THURSDAY");
		thuObj.put("allowedUsageTime", time);
		jsArray.put(thuObj);

		JSONObject friObj = new JSONObject();
		friObj.put("dayOfWeek", "FRIDAY");
		friObj.put("allowedUsageTime", time);
		jsArray.put(friObj);

		JSONObject satObj = new JSONObject();
		satObj.put("dayOfWeek", "SATURDAY");
		satObj.put("allowedUsageTime", time);
		jsArray.put(satObj);

		// Returns Boolean.FALSE rather than null when both servers give no reply, matching the
		// failed-code path.
		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/devices/set-usage-restrictions?deviceId=" + deviceId;
			rUrl += "&userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				return false;
			}
		}

		if (Constants.DEBUG) {
			Logger.d(CNAME, "setDeviceUsageTimeRestriction.result : " + result);
		}

		code = JsonUtil.getString(result, "code");

		if (!"10000".equals(code)) {
			return false;
		}

		return true;
	}

	/**
	 * Send Get Device Restriction Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param userId Restriction User ID
	 * @param timeout Connection Timeout check
	 * @return List of TimeRetrictionVO
	 * @throws Exception
	 */
	public List<TimeRestrictionVO> getDeviceUsageTimeRestriction(Context ctx, String deviceId,
			String userId, int timeout) throws Exception {
		// Returns null when both servers give no reply or the code is not "10000". Otherwise it
		// returns the parsed list, which may be empty or partial.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/devices/get-usage-restrictions?deviceId=" + deviceId;
		rUrl += "&userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "getDeviceUsageTimeRestriction.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/devices/get-usage-restrictions?deviceId=" + deviceId;
			rUrl += "&userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return null;
			}
		}

		if (Constants.DEBUG) {
			Logger.d(CNAME, "getDeviceUsageTimeRestriction.result : " + result);
		}

		code = JsonUtil.getString(result, "code");

		List<TimeRestrictionVO> list = null;
		if ("10000".equals(code)) {
			// The day entries are read from the reply's "data" array, one TimeRestrictionVO per
			// element.
			list = parseTimeRestriction(result);
		}

		return list;
	}

	/**
	 * Send Get Device List Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param timeout Connection Timeout check
	 * @return List of DeviceVO
	 * @throws Exception
	 */
	public List<DeviceVO> getDeviceListAdmin(Context ctx, int timeout) throws Exception {
		// Requests every device visible to the session in one call, using the same URL on the
		// primary server and, if needed, the secondary server.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);

		// Asks for page 0 with count 999 only; no further pages are requested.
		rUrl = "/api/mca/v1/devices/list-all?page=0&count=999";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "getDeviceListAdmin.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/devices/list-all?page=0&count=999";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "getDeviceListAdmin.result : " + result);
		}

		code = JsonUtil.getString(result, "code");
		List<DeviceVO> list = null;
		if ("10000".equals(code)) {
			// The device array is nested under data.list. The "data" value is taken as a string
			// here, and parseDeviceList then reads "list" from it.
			String data = JsonUtil.getString(result, "data");
			list = parseDeviceList(data);
		}

		return list;
	}

	/**
	 * Send Get Allowed User List Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceId DeviceID
	 * @param timeout Connection Timeout check
	 * @return List of UserVO
	 * @throws Exception
	 */
	public List<UserVO> getAllowedUserforDevice(Context ctx, String deviceId, int timeout)
			throws Exception {

		// Returns null when both servers give no reply or the code is not "10000". Otherwise it
		// returns the parsed users, which may be partial after a parse error.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "getAllowedUserforDevice.url=" + rUrl);
		}
		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-for-device?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx, rUrl, sessionId, timeout);
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "result : " + result);
		}
		code = JsonUtil.getString(result, "code");
		List<UserVO> list = null;
		if ("10000".equals(code)) {
			list = parseUserList(result);
		}

		return list;
	}

	/**
	 * Send Check Device Restriction Command message to ZaldaNia Server
	 * @param ctx Context
	 * @param deviceList List of DeviceID
	 * @param timeout Connection Timeout check
	 * @return List of DeviceID
	 * @throws Exception
	 */
	public List<Integer> checkDeviceTimeRestriction(Context ctx, List<Integer> deviceList,
			int timeout) throws Exception {

		// Posts device IDs and returns the IDs reported back in "data", dropping zero values. It
		// returns null when there is no reply, the code is not "10000", or "data" is not an array.
		String url = Constants.authServerUrl(ctx, true);
		if (StringUtil.isEmpty(url))
			throw new ZaldaNiaException("url is null");

		loadSessionInfo(ctx);
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true),
				"/api/mca/v1/devices/has-usage-restrictions");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "checkDeviceTimeRestriction.url=" + rUrl);
		}

		// The list constructor of JSONArray turns [3, 8] into the JSON body [3,8].
		JSONArray jsArray = new JSONArray(deviceList);

		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false),
					"/api/mca/v1/devices/has-usage-restrictions");
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);
			if (result == null || result.isEmpty()) {
				return null;
			}
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "checkDeviceTimeRestriction.result=" + result);
		}
		code = JsonUtil.getString(result, "code");
		List<Integer> dList = null;

		if ("10000".equals(code)) {

			JSONArray rArray = JsonUtil.jsonArray(result, "data");

			if (rArray != null) {
				dList = new ArrayList<Integer>();
				int len = rArray.length();
				for (int i = 0; i < len; i++) {
					// optInt yields 0 for an element that is not a number. With data
					// [12,0,"x",15], the result is [12,15].
					int value = rArray.optInt(i);
					if (value != 0) { // time restriction =0, no resriction
						dList.add(value);
					}
				}
			}
		}

		return dList;
	}

	/**
	 * Parses the "list" array inside the given string. getInt, getString and getBoolean throw when
	 * a field is missing or of the wrong type. The catch then stops the loop and returns the
	 * devices built before the bad element.
	 */
	private static List<DeviceVO> parseDeviceList(String source) {
		List<DeviceVO> sList = new ArrayList<DeviceVO>();
		JSONArray jArr;
		try {
			jArr = JsonUtil.jsonArray(source, "list");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				DeviceVO vo = new DeviceVO();
				vo.deviceId = obj.getInt("deviceId");
				// The server field "description" is stored in the VO's name.
				vo.name = obj.getString("description");
				vo.timeZone = obj.getString("deviceTimeZone");
				vo.headless = obj.getBoolean("headless");
				vo.online = obj.getBoolean("online");

				sList.add(vo);
			}
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

		return sList;
	}

	/**
	 * Reads the reply's "data" array into UserVOs. A missing or mistyped required field stops
	 * parsing at that element, and the users before it are still returned.
	 */
	private List<UserVO> parseUserList(String source) {
		List<UserVO> sList = new ArrayList<UserVO>();
		JSONArray jArr;
		try {
			jArr = JsonUtil.jsonArray(source, "data");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				UserVO vo = new UserVO();
				vo.userId = obj.getInt("userId");
				vo.passwordRequired = obj.getBoolean("passwordRequired");
				vo.email = obj.getString("email");
				vo.firstName = obj.getString("firstName");
				vo.lastName = obj.getString("lastName");
				vo.age = obj.getInt("age");
				vo.locale = obj.getString("locale");
				// isNull is true for a missing key or a JSON null, so both cases store 0 for
				// profileId, and likewise for avatarResourceId below.
				if (!obj.isNull("profileId")) {
					vo.profileId = obj.getInt("profileId");
				} else {
					vo.profileId = 0;
				}
				if (!obj.isNull("avatarResourceId")) {
					vo.avatarResourceId = obj.getInt("avatarResourceId");
				} else {
					vo.avatarResourceId = 0;
				}
				vo.admin = obj.getBoolean("admin");
				vo.fullName = obj.getString("fullName");
				vo.headlessDefaultUser = obj.getBoolean("headlessDefaultUser");
				// Without a permissions object, the five permission flags keep the values UserVO
				// starts with. With one, each of the five keys is required, and a missing key
				// aborts parsing at this user.
				if (obj.has("permissions")) {
					JSONObject pObj = obj.getJSONObject("permissions");
					vo.bSuperUser = pObj.getBoolean("SUPER_USER");
					vo.bMcaAccess = pObj.getBoolean("MCA_ACCESS");
					vo.bWacAccess = pObj.getBoolean("WAC_ACCESS");
					vo.bWacRestrictions = pObj.getBoolean("WAC_RESTRICTIONS");
					vo.bAdvancedBrowser = pObj.getBoolean("ADVANCED_BROWSER");
				}

				sList.add(vo);
			}
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		return sList;
	}

	private static List<TimeRestrictionVO> parseTimeRestriction(String source) {
		List<TimeRestrictionVO> sList = new ArrayList<TimeRestrictionVO>();
		JSONArray jArr;
		try {
			// Each element must have a string dayOfWeek and an int allowedUsageTime. A failure
			// returns the days parsed so far.
			jArr = JsonUtil.jsonArray(source, "data");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				TimeRestrictionVO vo = new TimeRestrictionVO();
				String dayOfWeek = obj.getString("dayOfWeek");

				// The day name from the server is turned into the app's weekday value by
				// WeekdayCodes.forName.
				vo.dayOfWeek = WeekdayCodes.forName(dayOfWeek);
				vo.allowedUsageTime = obj.getInt("allowedUsageTime");

				sList.add(vo);
			}
		} catch (JSONException e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		return sList;
	}

	/**
	 * Load Session & Authority information
	 */
	public static void loadSessionInfo(Context ctx) {
		// Reads the username, password and session id from shared preferences. Each value is
		// stored Base64-encoded and decoded before use.
		SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);

		try {
			String id = Base64Util.decode(prefs.getString("zaldania_username", ""));
			String pw = Base64Util.decode(prefs.getString("zaldania_password", ""));
			String sid = Base64Util.decode(prefs.getString("zaldania_session_id", ""));
			// Any exception from reading or decoding is caught and logged only in debug builds.
			// The static fields then keep whatever they held before.
			setAuthInfo(id, pw, sid);

		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	/**
	 * Set Session & Authority information
	 */
	public static void setAuthInfo(String email, String password, String session) {
		// Updates all three fields together or none of them. If any value is null or empty, the
		// previous email, password and sessionId all stay in place, so a half-stored login never
		// replaces a complete one.
		if (!StringUtil.isEmpty(email) && !StringUtil.isEmpty(password)
				&& !StringUtil.isEmpty(session)) {
			DeviceService.userEmail = email;
			DeviceService.password = password;
			DeviceService.sessionId = session;
		}
	}


}
