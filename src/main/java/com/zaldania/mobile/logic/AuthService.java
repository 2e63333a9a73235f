/*
 * Keeps the signed-in user's email, password digest, session id and user id in static fields
 * shared across the app, mirrored as Base64 strings in shared preferences. The static getters and
 * isLogined(Context) refill memory from preferences on demand through loadAuthInfo, which only
 * takes effect when all four stored values decode to non-empty strings. Instance methods send auth
 * and user requests to the URL from the true variant of Constants.authServerUrl, and retry once
 * with the false variant after a null or empty reply. The static sessionId hides the inherited
 * instance field, so these methods read the shared value.
 */
package com.zaldania.mobile.logic;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.util.WebClient;
import com.zaldania.mobile.vo.UserVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * MCA server authentication API
 *
 */
public class AuthService extends AbstractService {

	/**
	 * Class name
	 */
	static final String CNAME = AuthService.class.getSimpleName();

	/**
	 * User's email address
	 */
	public static String userEmail = "";

	/**
	 * Password to login
	 */
	public static String password = "";

	/**
	 * Keep server session
	 */
	public static String sessionId = "";

	/**
	 * User's UUID
	 */
	public static String userId = "";

	/**
	 * Error message
	 */
	public static final String ERROR_AUTH_INFO = "Authentication Info was expired!";

	/**
	 * Constructor
	 */
	private AuthService() {
	}

	/**
	 * Get instance
	 *
	 */
	public static AuthService newInstance() {
		// Each call creates a fresh instance, so callers holding different instances never share
		// the rUrl, result and code fields.
		return new AuthService();
	}

	/**
	 * Restores the login from preferences when memory holds none, then reports an empty email as
	 * null rather than "".
	 */
	public static String getUserEmail(Context ctx) {
		if (!isLogined()) {
			isLogined(ctx);
		}
		if (StringUtil.isEmpty(userEmail)) {
			return null;
		}
		return userEmail;
	}

	/**
	 * Returns null when preferences hold no session id, even if memory still has one. Otherwise it
	 * loads memory if needed and returns the in-memory value, which stays empty when the stored
	 * values could not all be loaded.
	 */
	public static String getSessionId(Context ctx) {
		SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);
		String ssn = prefs.getString("zaldania_session_id", "");
		if (StringUtil.isEmpty(ssn)) {
			return null;
		}
		if (!isLogined()) {
			isLogined(ctx);
		}
		return sessionId;
	}

	/**
	 * Uses the same on-demand restore as getUserEmail, but reports an empty user id by throwing
	 * ZaldaNiaException instead of returning null.
	 */
	public static String getUserId(Context ctx) throws ZaldaNiaException {
		if (!isLogined()) {
			isLogined(ctx);
		}
		if (StringUtil.isEmpty(userId)) {
			throw new ZaldaNiaException("User ID is empty");
		}
		return userId;
	}

	/**
	 * Set authentication information
	 *
	 */
	public static void setAuthInfo(String pUserEmail, String pPassword, String pSessionId, String pUserId) {
		// if blank, no save to variables.
		if (StringUtil.isEmpty(pUserEmail) || StringUtil.isEmpty(pPassword) || StringUtil.isEmpty(pSessionId)
				|| StringUtil.isEmpty(pUserId)) {
			// All four values are required. If any is empty, the earlier in-memory values are
			// kept, so a partial set never overwrites a complete one.
			return;
		}
		// Reached only with four non-empty values, so isLogined() is true right afterwards.
		userEmail = pUserEmail;
		password = pPassword;
		sessionId = pSessionId;
		userId = pUserId;
	}

	/**
	 * Stores a new password's digest in memory and in the preferences
	 *
	 */
	public static boolean changePasswordInfo(Context ctx, String pPassword) throws UnsupportedEncodingException {
		// User's PW
		password = StringUtil.sha256(pPassword);
		// Memory now holds the SHA-256 digest of the input, and preferences get that digest
		// Base64-encoded, which loadAuthInfo decodes back to the same digest. The return value
		// reports only whether the preference write succeeded.
		boolean bPassword = PrefsUtil.addString(ctx, "zaldania_password", Base64Util.encode(password));
		// for test
		if (Constants.DEBUG) {
			Logger.d(CNAME, bPassword + ", " + "zaldania_password" + "=***");
		}
		return bPassword;
	}

	/**
	 * Clears memory only. Preferences remain, so a later isLogined(Context) call would load the
	 * same login again.
	 */
	public static void removeAuthInfo() {
		userEmail = "";
		password = "";
		sessionId = "";
		userId = "";
	}

	/**
	 * Kept apart from removeAuthInfo(Context), which leaves the stored server URL in place.
	 */
	public static void removeServerInfo(Context ctx) {
		PrefsUtil.remove(ctx, "server_url");
	}

	public static void removeAuthInfo(Context ctx) {
		// Clears memory first and then all four stored keys, so neither isLogined variant can
		// bring the old login back afterwards.
		removeAuthInfo();
		PrefsUtil.remove(ctx, "zaldania_session_id");
		PrefsUtil.remove(ctx, "zaldania_username");
		PrefsUtil.remove(ctx, "zaldania_password");
		PrefsUtil.remove(ctx, "zaldania_user_id");
	}

	/**
	 * Check if exists the AWS api server address which save to persistence
	 *
	 */
	public static boolean isCloudFrontUrl(Context ctx) {
		boolean isExist = false;
		SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);
		// Only presence is tested: any non-empty string stored under this key counts as existing.
		if (StringUtil.isEmpty(prefs.getString("cloud_front_server_url", ""))) {
			isExist = false;
		} else {
			if (Constants.DEBUG) {
				try {
					Logger.d(CNAME, prefs.getString("cloud_front_server_url", ""));
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(CNAME, ExceptionUtil.exception(e));
					}
				}
			}
			isExist = true;
		}
		return isExist;
	}

	/**
	 * Check for registered in the server. Checks whether a server session
	 *
	 */
	public static boolean isLogined() {
		// Only the session id and email are checked; the user id and password do not affect the
		// result.
		return !StringUtil.isEmpty(sessionId) && !StringUtil.isEmpty(userEmail);
	}

	/**
	 * Check for registered in the server. Checks whether a server session
	 *
	 */
	public static boolean isLogined(Context ctx) {
		if (isLogined()) {
			return true;
		} else {
			SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);
			// Only these two stored keys are checked before loading. loadAuthInfo still needs the
			// stored password and user id to be non-empty as well.
			if (StringUtil.isEmpty(prefs.getString("zaldania_session_id", ""))
					|| StringUtil.isEmpty(prefs.getString("zaldania_username", ""))) {
				return false;
			}
			// load auth info to memory
			loadAuthInfo(ctx);
			// IF DEBUG is true
			if (Constants.DEBUG) {
				try {
					Logger.d(CNAME, Base64Util.decode(prefs.getString("zaldania_username", "")));
					Logger.d(CNAME, Base64Util.decode(prefs.getString("zaldania_user_id", "")));
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(CNAME, ExceptionUtil.exception(e));
					}
				}
			}
			// Re-checks memory, because loadAuthInfo leaves it unchanged when decoding fails or
			// any value is empty. For example, a stored session and username with no stored user
			// id still returns false here.
			return isLogined();
		}
	}

	public static void loadAuthInfo(Context ctx) {
		SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);
		// for save the values to variables
		try {
			// Decodes all four Base64 values and passes them to setAuthInfo. A decoding exception
			// is caught and logged only when Constants.DEBUG is set, leaving memory as it was.
			setAuthInfo(Base64Util.decode(prefs.getString("zaldania_username", "")),
					Base64Util.decode(prefs.getString("zaldania_password", "")),
					Base64Util.decode(prefs.getString("zaldania_session_id", "")),
					Base64Util.decode(prefs.getString("zaldania_user_id", "")));
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	/**
	 * Login information for server authentication
	 *
	 */
	public String login(Context ctx, String email, String password, int timeout) throws Exception {
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/auth/v1/login/regular");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "login.url=" + rUrl);
			Logger.d(CNAME, "login.email=" + email);
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		// password here is the parameter, which hides the static field of the same name.
		nameValuePairs.add(new BasicNameValuePair("password", password));
		result = WebClient.post(ctx, rUrl, nameValuePairs, timeout);
		// A null or empty reply triggers one retry with the same form pairs against the false
		// variant of authServerUrl. The second reply is returned as is, even if also empty, and
		// nothing is written to the static auth fields.
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/auth/v1/login/regular");
			result = WebClient.post(ctx, rUrl, nameValuePairs, timeout);
		}
		return result;
	}

	/**
	 * Requests the preferred API server URL
	 *
	 */
	public String gerCloudFrontUrl(Context ctx) throws Exception {
		// Requires the false variant of authServerUrl to be non-empty. It then sends one GET, with
		// no session and no retry, to the URL from the one-argument variant and returns the body
		// unparsed.
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, false))) {
			throw new ZaldaNiaException("url is null");
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx), "/api/system/v1/settings/get-preferred-api-url");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "gerCloudFrontUrl.url=" + rUrl);
		}
		return WebClient.get(ctx, rUrl);
	}

	/**
	 * a request to send a reset password email to a user
	 *
	 */
	public String resetPassword(Context ctx, String email, int timeout) throws Exception {
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/zaldania/v1/users/email-reset-password");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "resetPassword.url=" + rUrl);
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		// Follows the same primary-then-fallback pattern as login, with only the email as form
		// data.
		result = WebClient.post(ctx, rUrl, nameValuePairs, timeout);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/zaldania/v1/users/email-reset-password");
			result = WebClient.post(ctx, rUrl, nameValuePairs, timeout);
		}
		return result;
	}

	/**
	 * logout request
	 *
	 */
	public boolean logout(Context ctx) throws Exception {
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/auth/v1/login/logout");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "logout.url=" + rUrl);
		}
		// Posts only the session id, without form data or an explicit timeout.
		result = WebClient.post(ctx, rUrl, sessionId);
		if (result == null || result.isEmpty()) {
			Logger.e(CNAME, "Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/auth/v1/login/logout");
			if (Constants.DEBUG) {
				Logger.d(CNAME, "logout.url=" + rUrl);
			}
			result = WebClient.post(ctx, rUrl, sessionId);
		}
		if (Constants.DEBUG) {
			Logger.d(CNAME, "logout.result=" + result);
		}
		// true does not reflect the server reply; only an exception from the requests signals
		// failure. Local auth info is not cleared here.
		return true;
	}

	/**
	 * set a new password
	 *
	 */
	public boolean changePassword(Context ctx, String pPassword, int timeout) throws Exception {
		boolean bresult = false;
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		if (password != null) {
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/set-password");
			if (Constants.DEBUG) {
				Logger.d(CNAME, "changePassword.url=" + rUrl);
			}
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("userId", userId));
			// pPassword is sent as given, with no hashing. The user id and session come from the
			// static fields as they stand, because this method does not call isLogined(Context) to
			// load them.
			nameValuePairs.add(new BasicNameValuePair("password", pPassword));
			result = WebClient.post(ctx, rUrl, sessionId, nameValuePairs, timeout);
			if (Constants.DEBUG) {
				Logger.d(CNAME, "changePassword.result=" + result);
			}
			if (result == null || result.isEmpty()) {
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/set-password");
				result = WebClient.post(ctx, rUrl, sessionId, nameValuePairs, timeout);
				if (result == null || result.isEmpty()) {
					// Two empty replies give false without any parsing.
					return bresult;
				}
			}
			code = JsonUtil.getString(result, "code");
			// Success means only that the response's code field equals the string "10000"; any
			// other value gives false.
			if ("10000".equals(code)) {
				bresult = true;
			}
		}
		return bresult;
	}

	/**
	 * Creating new user
	 *
	 */
	public String createUser(Context ctx, UserVO vo, int timeout) throws Exception {
		String bresult = null;
		if (StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/create");
		if (Constants.DEBUG) {
			Logger.d(CNAME, "create user.url = " + rUrl);
		}
		// packaging to JSON
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("firstName", vo.firstName);
		// vo.lastName, email, locale and password must be non-null, since isEmpty is called on
		// each. firstName is put unchecked.
		if (vo.lastName.isEmpty()) {
			jsonObj.put("lastName", "");
		} else {
			jsonObj.put("lastName", vo.lastName);
		}
		if (vo.email.isEmpty()) {
			jsonObj.put("email", "");
		} else {
			jsonObj.put("email", vo.email);
		}
		if (vo.age == 0) {
			jsonObj.put("age", 0);
		} else {
			jsonObj.put("age", vo.age);
		}
		if (vo.locale.isEmpty()) {
			// An empty locale is sent as the number 0 rather than as an empty string.
			jsonObj.put("locale", 0);
		} else {
			jsonObj.put("locale", vo.locale);
		}
		if (vo.password.isEmpty()) {
			jsonObj.put("password", "");
			// passwordRequired follows whether a password was supplied: empty gives false,
			// otherwise true.
			jsonObj.put("passwordRequired", false);
		} else {
			jsonObj.put("password", vo.password);
			jsonObj.put("passwordRequired", true);
		}
		// With org.json, putting null removes the key, so profileId is absent from the request
		// body.
		jsonObj.put("profileId", null);
		// added permissions
		JSONObject perObj = new JSONObject();
		// SUPER_USER, ACCESS_LOCAL_APPS and BLOCK_DESKTOP are always false and MCA_ACCESS is
		// always true. Only the WAC and browser flags come from vo.
		perObj.put("SUPER_USER", false);
		perObj.put("MCA_ACCESS", true);
		perObj.put("WAC_ACCESS", vo.bWacAccess);
		perObj.put("WAC_RESTRICTIONS", vo.bWacRestrictions);
		perObj.put("ADVANCED_BROWSER", vo.bAdvancedBrowser);
		perObj.put("ACCESS_LOCAL_APPS", false);
		perObj.put("BLOCK_DESKTOP", false);
		jsonObj.put("permissions", perObj);
		result = WebClient.post(ctx, rUrl, sessionId, jsonObj, timeout);
		if (Constants.DEBUG) {
			Logger.d(CNAME, "createUser.result=" + result);
		}
		// Check for null server connection if there is.
		if (result == null || result.isEmpty()) {
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/create");
			result = WebClient.post(ctx, rUrl, sessionId, jsonObj, timeout);
			// Two empty replies give null. Otherwise the raw reply text is returned, whatever its
			// content.
			if (result == null || result.isEmpty()) {
				return bresult;
			}
		}
		bresult = result;
		return bresult;
	}

}
