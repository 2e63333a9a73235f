/*
 * Wraps the server's application and activity API so callers can list applications, allow them for
 * a device user, set or clear usage-time limits, and fetch usage reports. Each public method
 * checks that a primary base URL exists, loads stored credentials into the static session fields,
 * builds a request path and sends it through WebClient with sessionId. When the reply is null or
 * empty, it retries once against the alternate base URL (authServerUrl with false). A reply counts
 * as successful only when its "code" is "10000", and private parse helpers then turn the "data"
 * payload into value objects. Every call overwrites the inherited rUrl, result and code fields, so
 * overlapping calls on one instance would clobber each other's URL and response.
 */
package com.zaldania.mobile.logic;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.common.WeekdayCodes;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.util.WebClient;
import com.zaldania.mobile.vo.AppsAppInfoVO;
import com.zaldania.mobile.vo.AppsAppVO;
import com.zaldania.mobile.vo.ReportAppVO;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.WeekDayTimeVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs application related requests against the server.
 */
public class AppService extends AbstractService {
	/**
	 * Used as the log tag by every Logger call in this class, including the static parse helpers.
	 */
	final static String CNAME = AppService.class.getSimpleName();

	/**
	 * Static, so every instance shares it. setAuthInfo only ever replaces it together with
	 * password and sessionId, which keeps the three fields in step.
	 */
	public static String userEmail = "";

	/**
	 * Sent with every WebClient request as the session credential. It stays empty until
	 * loadSessionInfo finds three non-empty stored values.
	 */
	public static String sessionId = "";

	/**
	 * Set together with userEmail and sessionId in setAuthInfo. No request in this class reads it.
	 */
	public static String password = "";

	/**
	 * Private so that instances come only from newInstance.
	 */
	private AppService() {
	}

	/**
	 * Creates a new instance.
	 */
	public static AppService newInstance() {
		// Each call returns a new object, so the inherited per-request fields rUrl, result and
		// code are not shared between instances.
		return new AppService();
	}

	/**
	 * Allows the given applications for a user on a device.
	 */
	public boolean allowAppForUser(Context ctx, String deviceId, String userId, List<Integer> appIdList, int timeout) throws Exception {
		// The request body is a JSON object such as {"deviceId":"d1","userId":"u1","appIds":[3,7]}
		// for appIdList [3, 7]. An empty list sends an empty array, and a null list throws
		// NullPointerException in the loop before any request is made. Returns false when neither
		// server answers or the code is not "10000".
		boolean bSuccess = false;
		// The base URL is only checked for emptiness here and is resolved again for attachUrl. An
		// empty primary URL throws before any network work starts.
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		// Must run before the post so that sessionId reflects the stored preferences. If they are
		// incomplete, the previous static values remain in use.
		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/applications/allow-for-user-device";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "allowAppForUser.url="+rUrl);
		}

		JSONObject obj = new JSONObject();
		obj.put("deviceId", deviceId);
		obj.put("userId", userId);
		JSONArray jsAppIdArray = new JSONArray();

		for(Integer i : appIdList) {
			jsAppIdArray.put(i);
		}

		obj.put("appIds", jsAppIdArray);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "Request JSONObject ="+obj.toString());
		}

		// A null or empty reply is treated as the primary server being unreachable. Any non-empty
		// reply, even an error body, skips the fallback and goes straight to code checking.
		result = WebClient.post(ctx, rUrl, sessionId, obj, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/allow-for-user-device";
			// Passing false selects the alternate base URL. There is only this one retry, and the
			// same JSON body is sent again.
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "allowAppForUser.url="+rUrl);
			}

			result = WebClient.post(ctx, rUrl, sessionId, obj, timeout);

			// Both servers gave nothing, so the method returns false without parsing anything.
			if(result == null || result.isEmpty()) {
				return bSuccess;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");
		// "10000" is the only code treated as success. A missing or different code leaves bSuccess
		// false.
		if("10000".equals(code)) {
			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * Returns the applications of a user on a device, with their time restrictions.
	 */
	public List<AppsAppInfoVO> getCurrentAppsForUser(Context ctx, String deviceId, String userId, int timeout) throws Exception {
		// Stays null when both servers are silent or the code is not "10000". That lets callers
		// tell a failed call apart from the empty list the parser can return.
		List<AppsAppInfoVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		// The ids are concatenated into the query as given, so they must not contain characters
		// that need URL escaping. page=0 with count=9999 asks for the whole list in one page.
		rUrl = "/api/mca/v1/applications/list-for-device-user?deviceId="+deviceId;
		rUrl += "&userId="+userId+"&page=0"
			+ "&count=9999";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getCurrentAppsForUser.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/list-for-device-user?deviceId="+deviceId;
			rUrl += "&userId="+userId+"&page=0"
				+ "&count=9999";
			// The retry builds the same query on the alternate base URL.
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getCurrentAppsForUser.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "getCurrentAppsForUser result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// Returns the entries from data.list sorted by AppsAppInfoVO's natural order, each
			// with its optional application and restriction list.
			dataList = parseAppsAppInfoList(result);
		}
		return dataList;
	}

	/**
	 * Returns all applications that can be managed for a device.
	 */
	public List<AppsAppVO> getAvailableAdminAppsforDevice(Context ctx, String deviceId, int timeout) throws Exception {
		// Returns null on no reply or a non-success code, otherwise the flat list parsed from
		// data.list.
		List<AppsAppVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		// Only deviceId goes into the query. page=0 with count=9999 requests everything in one
		// page.
		rUrl = "/api/mca/v1/applications/list-all-for-device?deviceId="+deviceId+"&page=0&count=9999";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getAvailableAdminAppsforDevice.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/list-all-for-device?deviceId="+deviceId+"&page=0&count=9999";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getAvailableAdminAppsforDevice.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "getAvailableAdminAppsforDevice result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// parseAppsAppList expects each list entry to be the application object itself, not
			// wrapped under "application".
			dataList = parseAppsAppList(result);
		}
		return dataList;
	}

	/**
	 * Returns all applications available to the admin.
	 */
	public List<AppsAppVO> getAvailableAllAppsforAdmin(Context ctx, int timeout) throws Exception {
		// Takes no device or user, because the list-all endpoint is queried with paging parameters
		// only. The null and success rules match the other list calls.
		List<AppsAppVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/applications/list-all?page=0&count=9999";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getAvailableWebAppsforAdmin.url="+rUrl);
		}

		// The debug tags in this method say getAvailableWebAppsforAdmin, so search the logs for
		// that name.
		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/list-all?page=0&count=9999";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getAvailableWebAppsforAdmin.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "getAvailableWebAppsforAdmin result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// The same parser as the per-device list, so both replies must share the data.list
			// layout.
			dataList = parseAppsAppList(result);
		}
		return dataList;

	}

	/**
	 * Registers a custom web application.
	 */
	public Boolean createCustomWebApplication(Context ctx, String displayName, String applicationUrl, String userIconUrl, int timeout) throws Exception {
		// Unlike the other write calls, this one sends form name/value pairs rather than JSON. It
		// returns a boxed primitive that is never null: false on no reply or a non-success code,
		// true otherwise.
		boolean bResult = false;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/applications/create-web";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "createCustomWebApplication.applicationUrl="+applicationUrl);
			Logger.d(CNAME, "createCustomWebApplication.displayName="+displayName);
			if(userIconUrl!=null)
				Logger.d(CNAME, "createCustomWebApplication.userIconUrl="+userIconUrl);
		}

		// userIconUrl is optional, and the pair is left out entirely when it is null rather than
		// sent empty.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("applicationUrl", applicationUrl));
		params.add(new BasicNameValuePair("displayName", displayName));
		if(userIconUrl!=null)
			params.add(new BasicNameValuePair("userIconUrl", userIconUrl));

		// The result is logged in debug builds before the emptiness check, so an empty primary
		// reply also shows up in the log.
		result = WebClient.post(ctx, rUrl, sessionId, params, timeout);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "createCustomWebApplication.result="+result);
		}

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/create-web";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "createCustomWebApplication.applicationUrl="+applicationUrl);
				Logger.d(CNAME, "createCustomWebApplication.displayName="+displayName);
				if(userIconUrl!=null)
					Logger.d(CNAME, "createCustomWebApplication.userIconUrl="+userIconUrl);
			}

			// A fresh parameter list with the same content is built for the retry on the alternate
			// base URL.
			ArrayList<NameValuePair> regParams = new ArrayList<NameValuePair>();
			regParams.add(new BasicNameValuePair("applicationUrl", applicationUrl));
			regParams.add(new BasicNameValuePair("displayName", displayName));
			if(userIconUrl!=null)
				regParams.add(new BasicNameValuePair("userIconUrl", userIconUrl));

			result = WebClient.post(ctx, rUrl, sessionId, regParams, timeout);
			
			if(result == null || result.isEmpty()) {
				return bResult;
			}
		}

		code = JsonUtil.getString(result, "code");
		// Any code other than "10000", including a missing one, reports failure.
		if(!"10000".equals(code)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the top applications of a user on a device by usage time.
	 */
	public List<ReportAppVO> getTopApplicationByTime(Context ctx, String deviceId, String userId, int timeout) throws Exception {
		// The reply's "data" is read directly as an array of report entries. Returns null on no
		// reply or a non-success code.
		List<ReportAppVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		// deviceId and userId are appended without escaping.
		rUrl = "/api/mca/v1/activities/time/get-top-level-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getTopApplicationByTime.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/time/get-top-level-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getTopApplicationByTime.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// Each entry needs groupId, activityType, activityValue and displayName. A missing one
			// stops parsing and keeps only the earlier entries.
			dataList = parseReportAppList(result);
		}
		return dataList;

	}

	/**
	 * Returns the top applications of a user on a device by usage frequency.
	 */
	public List<ReportAppVO> getTopApplicationByFrequency(Context ctx, String deviceId, String userId, int timeout) throws Exception {
		// This is the only method here that checks connectivity before contacting the server.
		List<ReportAppVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		// Check network connection
		if(!NetworkUtil.isAvailable(ctx)) {
			ToastFactory.showShort(ctx, ctx.getString(R.string.err_network));
			return dataList;
		}

		loadSessionInfo(ctx);

		// Frequency variant of the top-level activities endpoint. The reply is parsed exactly like
		// the time variant.
		rUrl = "/api/mca/v1/activities/frequency/get-top-level-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getTopApplicationByFrequency.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/frequency/get-top-level-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getTopApplicationByFrequency.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			dataList = parseReportAppList(result);
		}
		return dataList;

	}

	/**
	 * Returns the total usage time per day of a user on a device.
	 */
	public List<WeekDayTimeVO> getTotalTimePerDay(Context ctx, String deviceId, String userId, int timeout) throws Exception {
		// Returns per-weekday totals, or null on no reply or a non-success code.
		List<WeekDayTimeVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/activities/total/get-top-level-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getTotalTimePerDay.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/total/get-top-level-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getTotalTimePerDay.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// true tells the parser that "data" is itself the weekday array, e.g.
			// {"data":[{"dayOfWeek":...,"activityValue":...}]}.
			dataList = parseWeekdayList(result, true);
		}
		return dataList;

	}

	/**
	 * Returns the weekly usage time of a group for the dashboard graph.
	 */
	public List<WeekDayTimeVO> getWeekDayTimeUsage(Context ctx, String deviceId, String userId, String groupId, int timeout) throws Exception {
		// Also filters by groupId. The reply nests the weekday array under data.activities rather
		// than directly under data.
		List<WeekDayTimeVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/activities/time/get-last-week-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		// groupId is appended as given. A null argument becomes the literal text "null" through
		// string concatenation.
		rUrl += "&groupId="+groupId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getWeekDayTimeUsage.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/time/get-last-week-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl += "&groupId="+groupId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getWeekDayTimeUsage.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// false tells the parser to read data.activities.
			dataList = parseWeekdayList(result, false);
		}
		return dataList;

	}

	/**
	 * Returns the weekly usage frequency of a group for the dashboard graph.
	 */
	public List<WeekDayTimeVO> getWeekDayFrequencyUsage(Context ctx, String deviceId, String userId, String groupId, int timeout) throws Exception {
		// Same flow and reply layout as getWeekDayTimeUsage, but against the frequency endpoint.
		List<WeekDayTimeVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/activities/frequency/get-last-week-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl += "&groupId="+groupId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getWeekDayFrequencyUsage.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/frequency/get-last-week-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl += "&groupId="+groupId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getWeekDayFrequencyUsage.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// The reply nests the array under data.activities, the same as the time variant.
			dataList = parseWeekdayList(result, false);
		}
		return dataList;
	}

	/**
	 * Fetches the report entries for one weekday for a user on a device, using the weekday's
	 * getDayOfWeek() text upper-cased as the dayOfWeek parameter. A null dayOfWeek throws
	 * NullPointerException while the URL is being built, after the session has been loaded.
	 * Returns null on no reply or a non-success code, otherwise the list from parseReportAppList.
	 */
	public List<ReportAppVO> getTopFiveAppSpecifiedDay(Context ctx, String deviceId, String userId,
			WeekdayCodes dayOfWeek, int timeout) throws Exception {

		List<ReportAppVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/activities/total/get-five-topmost-activities?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl += "&dayOfWeek="+dayOfWeek.getDayOfWeek().toUpperCase();
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getTopFiveAppSpecifiedDay.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);
		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/activities/total/get-five-topmost-activities?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl += "&dayOfWeek="+dayOfWeek.getDayOfWeek().toUpperCase();
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getTopFiveAppSpecifiedDay.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}
		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			dataList = parseReportAppList(result);
		}
		return dataList;
	}

	/**
	 * Returns the usage time restrictions of an application for a user on a device.
	 * @return ArrayList<TimeRestrictionVO>
	 * @throws Exception 
	 */
	public ArrayList<TimeRestrictionVO> getAppUsageTimeRestriction(Context ctx, String deviceId, String userId,
			String appId, int timeout) throws Exception {
		// Reuses the device-user application list endpoint and picks out one application on the
		// client side. Null therefore means no reply, a non-success code, a parse failure, or that
		// no entry's applicationId matches appId.
		ArrayList<TimeRestrictionVO> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		// This call asks for count=999 per page, while getCurrentAppsForUser asks for 9999 on the
		// same endpoint.
		rUrl = "/api/mca/v1/applications/list-for-device-user?deviceId="+deviceId;
		rUrl += "&userId="+userId+"&page=0"
			+ "&count=999";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "getAppUsageTimeRestriction.url="+rUrl);
		}

		result = WebClient.get(ctx, rUrl, sessionId, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/list-for-device-user?deviceId="+deviceId;
			rUrl += "&userId="+userId+"&page=0"
				+ "&count=999";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "getAppUsageTimeRestriction.url="+rUrl);
			}

			result = WebClient.get(ctx, rUrl, sessionId, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}

		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if("10000".equals(code)) {
			// appId is matched as text against the decimal form of each applicationId.
			dataList = parseTimeRestriction(result, appId);
		}
		return dataList;
	}

	/**
	 * Removes the usage time restrictions of an application by posting an empty list.
	 * @throws Exception 
	 */
	public Boolean removeAppUsageTimeRestriction(Context ctx, String deviceId, String userId,
			String appId, int timeout) throws Exception {
		// The target application goes in the query string and the body is an empty JSON array
		// "[]". Returns false on no reply or a non-success code.
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/applications/set-usage-restrictions?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl += "&appId="+appId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "removeAppUsageTimeRestriction.url="+rUrl);
		}

		//create empty jsonarray
		JSONArray jsArray = new JSONArray();


		// WebClient.post is given a JSONArray body here, where the other posts send a JSONObject
		// or form pairs.
		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/set-usage-restrictions?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl += "&appId="+appId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "removeAppUsageTimeRestriction.url="+rUrl);
			}

			//create empty jsonarray
			JSONArray regArray = new JSONArray();

			// A new empty array is sent on the alternate base URL, which is the same content as
			// the first attempt.
			result = WebClient.post(ctx, rUrl, sessionId, regArray, timeout);

			if(result == null || result.isEmpty()) {
				return false;
			}

		}

		Logger.d(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");

		if(!"10000".equals(code)) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the same allowed usage time of an application for all seven weekdays.
	 * @throws Exception 
	 */
	public Boolean setAppUsageTimeRestriction(Context ctx, String deviceId, String userId,
			String appId, boolean bDaily, int time, int timeout) throws Exception {
		// Builds one entry per weekday, all with the same allowedUsageTime. For time=60 the body
		// is [{"dayOfWeek":"SUNDAY","allowedUsageTime":60}, …,
		// {"dayOfWeek":"SATURDAY","allowedUsageTime":60}], seven entries in total, Sunday first.
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/applications/set-usage-restrictions?deviceId="+deviceId;
		rUrl += "&userId="+userId;
		rUrl += "&appId="+appId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "setAppUsageTimeRestriction.url="+rUrl);
		}

		// The day names are fixed upper-case literals, unlike the read path, which maps replies
		// through WeekdayCodes.forName.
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

		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/applications/set-usage-restrictions?deviceId="+deviceId;
			rUrl += "&userId="+userId;
			rUrl += "&appId="+appId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "setAppUsageTimeRestriction.url="+rUrl);
			}

			// The retry reuses the same seven-entry array.
			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);

			if(result == null || result.isEmpty()) {
				return false;
			}

		}

		Logger.d(CNAME, "setAppUsageTimeRestriction.result : " + result);
		code = JsonUtil.getString(result, "code");

		// Any code other than "10000" reports false, even when the server did reply.
		if(!"10000".equals(code)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the ids from the given devices that have usage restrictions.
	 * @return ArrayList<Integer>
	 * @throws Exception 
	 */
	public ArrayList<Integer> checkAppTimeRestriction(Context ctx, ArrayList<Integer> qryDevice, int timeout) throws Exception {
		// The body is the JSON array of qryDevice, e.g. [12,15]. The reply's "data" array holds
		// the ids that have restrictions.
		ArrayList<Integer> dataList = null;
		String url = Constants.authServerUrl(ctx, true);

		if(StringUtil.isEmpty(url)) {
			throw new ZaldaNiaException("url is null");
		}

		loadSessionInfo(ctx);

		rUrl = "/api/mca/v1/devices/has-usage-restrictions";
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);

		if(Constants.DEBUG) {
			Logger.d(CNAME, "checkAppTimeRestriction.url="+rUrl);
		}

		// JSONArray's collection constructor copies the Integer elements in list order.
		JSONArray jsArray = new JSONArray(qryDevice);

		result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);

		if(result == null || result.isEmpty()) {
			// Trying to request regular server
			Logger.e(CNAME, "Trying to request reqular server");

			rUrl = "/api/mca/v1/devices/has-usage-restrictions";
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);

			if(Constants.DEBUG) {
				Logger.d(CNAME, "checkAppTimeRestriction.url="+rUrl);
			}

			result = WebClient.post(ctx, rUrl, sessionId, jsArray, timeout);

			if(result == null || result.isEmpty()) {
				return dataList;
			}

		}

		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			Logger.d(CNAME, result);
			// When no "data" array is obtained (null), dataList stays null rather than becoming an
			// empty list.
			JSONArray rArray = JsonUtil.jsonArray(result, "data");

			if(rArray != null) {
				dataList = new ArrayList<Integer>();

				int len = rArray.length();
				for(int i=0; i < len; i++) {
					// optInt yields 0 for entries that are not numbers, and those zeros are
					// dropped. For example, data [12, 0, "x"] gives [12].
					int value = rArray.optInt(i);

					if(value != 0) {
						dataList.add(value);
					}
				}
			}
		}
		return dataList;
	}

	/**
	 * Parses per-weekday activity values from the JSON response.
	 * @param source
	 * @param topApp true if "data" holds the array directly, false if it is under "data.activities"
	 * @return List<WeekDayTimeVO>
	 */
	private static List<WeekDayTimeVO> parseWeekdayList(String source, boolean topApp) {

		// Always returns a list, never null. On a JSONException it keeps the entries parsed before
		// the bad one.
		List<WeekDayTimeVO> sList = new ArrayList<WeekDayTimeVO>();
        JSONArray jArr = null;

		try {
			if(topApp) {
				jArr = JsonUtil.jsonArray(source, "data");
			} else {
				// The "data" object is pulled out as a string and then searched for "activities".
				// For example, {"data":{"activities":[{"dayOfWeek":"MONDAY","activityValue":30}]}}
				// yields one entry with activity value 30.
				jArr = JsonUtil.jsonArray(JsonUtil.getString(source, "data"), "activities");
			}


	        for (int i = 0; i < jArr.length(); i++) {
	            JSONObject obj = jArr.getJSONObject(i);
	            WeekDayTimeVO vo = new WeekDayTimeVO();
	            // getString and getInt throw when a key is missing, which ends the loop early.
	            String dayOfWeek = obj.getString("dayOfWeek");
	            vo.mDayOfWeek = WeekdayCodes.forName(dayOfWeek);
	            vo.mActivityValue = obj.getInt("activityValue");
	            sList.add(vo);
	    	}

		} catch (JSONException e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

        return sList;
	}

	/**
	 * Parses applications with their time restrictions from the JSON response, sorted.
	 * @param source
	 * @return List<AppsAppInfoVO>
	 */
	private static List<AppsAppInfoVO> parseAppsAppInfoList(String source) {
		// An entry without an "application" object is still added, just without mAppsAppVO. An
		// entry without "appTimeRestrictions" keeps the VO's default restriction list.
		List<AppsAppInfoVO> sList = new ArrayList<AppsAppInfoVO>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(JsonUtil.getString(source, "data"), "list");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				JSONObject appObj = obj.optJSONObject("application");
				AppsAppInfoVO vo = new AppsAppInfoVO();
				if(appObj != null) {
					AppsAppVO appVo = new AppsAppVO();
					appVo.mApplicationId = appObj.optInt("applicationId");
					// displayName, type, smallIconResourceId, lastModifiedGmt and
					// customWebApplication are required. applicationId falls back to 0 and
					// parameters to an empty string when absent.
					appVo.mDisplayName = appObj.getString("displayName");
					appVo.mActivityType = appObj.getString("type");
					// The "parameters" value is stored in mDomainName.
					appVo.mDomainName = appObj.optString("parameters");
					appVo.mSmallIconResId = appObj.getInt("smallIconResourceId");
					// lastModifiedGmt is read with getInt, so it has to fit an int.
					appVo.mLastModifiedGmt = appObj.getInt("lastModifiedGmt");
					appVo.mCustomWebApp = appObj.getBoolean("customWebApplication");
					vo.mAppsAppVO = appVo;
				}

				JSONArray timeObj = obj.optJSONArray("appTimeRestrictions");
				if(timeObj != null) {
					ArrayList<TimeRestrictionVO> dataList = new ArrayList<TimeRestrictionVO>();
					for(int j = 0; j < timeObj.length(); j++) {
						// Each restriction's dayOfWeek text is mapped through
						// WeekdayCodes.forName, and its allowedUsageTime is required.
						String data = timeObj.getJSONObject(j).getString("dayOfWeek");
						TimeRestrictionVO retVO = new TimeRestrictionVO();
						retVO.dayOfWeek = WeekdayCodes.forName(data);
						retVO.allowedUsageTime = timeObj.getJSONObject(j).getInt("allowedUsageTime");
						dataList.add(retVO);
					}
					vo.mTimeRestrictionVOList = dataList;
				}
				sList.add(vo);
			}
		} catch (JSONException e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

		// The sort runs on whatever was parsed, including a partial list after an exception. The
		// ordering comes from AppsAppInfoVO's compareTo.
		Collections.sort(sList);
		return sList;
	}

	/**
	 * Parses the application list from the JSON response.
	 * @param source
	 * @return List<AppsAppVO>
	 */
	private static List<AppsAppVO> parseAppsAppList(String source) {
		// Same field rules as the nested application object in parseAppsAppInfoList, but read from
		// flat list entries.
		List<AppsAppVO> sList = new ArrayList<AppsAppVO>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(JsonUtil.getString(source, "data"), "list");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				AppsAppVO vo = new AppsAppVO();
				vo.mApplicationId = obj.optInt("applicationId");
				vo.mDisplayName = obj.getString("displayName");
				vo.mActivityType = obj.getString("type");
				vo.mDomainName = obj.optString("parameters");
				vo.mSmallIconResId = obj.getInt("smallIconResourceId");
				vo.mLastModifiedGmt = obj.getInt("lastModifiedGmt");
				vo.mCustomWebApp = obj.getBoolean("customWebApplication");
				sList.add(vo);
			}
		} catch (JSONException e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		// On a JSONException this returns the entries collected so far, never null.
		return sList;
	}

	/**
	 * Parses the report application list from the JSON response.
	 * @param source
	 * @return List<ReportAppVO>
	 */
	private static List<ReportAppVO> parseReportAppList(String source) {

		// Expects "data" to be the array itself, without a nested "list".
		List<ReportAppVO> sList = new ArrayList<ReportAppVO>();

		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "data");

			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				ReportAppVO vo = new ReportAppVO();
				vo.mGroupId = obj.getString("groupId");
				vo.mActivityType = obj.getString("activityType");
				vo.mActivityValue = obj.getInt("activityValue");
				vo.mDisplayName = obj.getString("displayName");
				// applicationId and domainName are optional, defaulting to 0 and an empty string.
				// The other four fields are required.
				vo.mApplicationId = obj.optInt("applicationId");
				vo.mDomainName = obj.optString("domainName");
				sList.add(vo);
			}

		} catch (JSONException e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

		return sList;
	}

	/**
	 * Parses the time restrictions of the application with the given appId.
	 * @param source
	 * @param appId
	 * @return ArrayList<TimeRestrictionVO>, or null if the application is not found or parsing fails
	 */
	private static ArrayList<TimeRestrictionVO> parseTimeRestriction(String source, String appId) {

    	// Does a linear search through data.list. Only the first entry whose applicationId text
    	// equals appId is used, and later duplicates are ignored.
    	ArrayList<TimeRestrictionVO> sList = new ArrayList<TimeRestrictionVO>();
        JSONArray jArr = null;
		int i = 0;
        String data = null;
        int id = 0;
        TimeRestrictionVO retVO = null;

		try {
			// getJSONArray throws when "list" is absent, which ends in the catch and returns null.
			jArr = JsonUtil.jsonObject(source, "data").getJSONArray("list");

			for (i = 0; i < jArr.length(); i++) {
				id = jArr.getJSONObject(i).getJSONObject("application").getInt("applicationId");
				// The comparison is plain text: appId "42" matches applicationId 42, but "042" or
				// " 42" does not.
				if(Integer.toString(id).equals(appId)) {
					JSONArray jArrTime = jArr.getJSONObject(i).getJSONArray("appTimeRestrictions");
					if(jArrTime == null ) return null;

			        for (int j = 0; j < jArrTime.length(); j++) {
			        	data = jArrTime.getJSONObject(j).getString("dayOfWeek");
			        	retVO = new TimeRestrictionVO();
			        	retVO.dayOfWeek = WeekdayCodes.forName(data);
			        	retVO.allowedUsageTime = jArrTime.getJSONObject(j).getInt("allowedUsageTime");
			        	sList.add(retVO);
			        }

					// An empty appTimeRestrictions array for the matched application returns an
					// empty list, which differs from the null returned when nothing matches.
					return sList;

				}
			}
		} catch (JSONException e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

		// Reached when no entry matches or parsing fails.
		return null;
	}

	/**
	 * Loads the stored account and session info from the preferences.
	 * @param ctx
	 */
	public static void loadSessionInfo(Context ctx) {
		// Reads three Base64-encoded preference values, decodes them and hands them to
		// setAuthInfo, so the static fields change only when all three decode to non-empty text.
		SharedPreferences sharedPreference = PrefsUtil.getSharedPreference(ctx);
		try {
			// A missing key falls back to the default argument. Any decode exception is logged in
			// debug builds only, and the static fields keep their previous values.
			setAuthInfo(	
					Base64Util.decode(sharedPreference.getString("zaldania_username", "")),
					Base64Util.decode(sharedPreference.getString("zaldania_password", "")),
					Base64Util.decode(sharedPreference.getString("zaldania_session_id", "")));

		} catch (Exception e) {
			if(Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

	}

	/**
	 * Sets the session info; ignored unless all values are non-empty.
	 * @param _userEmail
	 * @param _password
	 * @param _sessionId
	 */
	public static void setAuthInfo(String _userEmail, String _password, String _sessionId) {
		// The update is all or nothing. For example, a non-empty email and password with an empty
		// session id changes none of the three fields.
		if(!StringUtil.isEmpty(_userEmail) && !StringUtil.isEmpty(_password) && !StringUtil.isEmpty(_sessionId)) {
			userEmail = _userEmail;
			password = _password;
			sessionId = _sessionId;
		}
	}

}
