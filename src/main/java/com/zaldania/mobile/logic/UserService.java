/*
 * Wraps the user, activity and device-user REST calls of an authentication server for the Android
 * client. Each public method follows one pattern. It checks that the primary server URL is set,
 * refreshes the static credentials with loadSessionInfo and sends the request with sessionId. If
 * the reply is null or empty it retries once against the fallback URL, then treats the JSON "code"
 * string 10000 as success. The updating methods chain calls: they fetch the user object by ID,
 * edit it and post it back. Request state lives in the inherited rUrl, result and code fields,
 * which every method overwrites, while credentials live in static fields shared by all instances.
 */
package com.zaldania.mobile.logic;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ZaldaNiaException;
import com.zaldania.mobile.common.PermissionCodes;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.util.WebClient;
import com.zaldania.mobile.vo.ActivityVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends AbstractService {
	final static String CNAME = UserService.class.getSimpleName();
	/**
	 * Static credential fields, shared process-wide and replaced only by setAuthInfo when all
	 * three values are non-empty; sessionId is the value passed to every WebClient call.
	 */
	public static String userEmail = "";
	public static String password = "";
	public static String sessionId = "";
	
	private UserService() {		
	}
	
	/**
	 * Returns a fresh instance on each call, the only way to create one since the constructor is
	 * private.
	 */
	public static UserService newInstance() {
		return new UserService();
	}	
	/**
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/delete 
	 * Body : userId
	 * 
	 * @param userId
	 * @return true if the server reported success
	 * @throws Exception
	 */
	public boolean deleteUser(Context ctx, String userId, int timeout) throws Exception {
		boolean bFlag = false;
		// Only the primary URL (flag true) is checked up front; an empty one throws
		// ZaldaNiaException before any request is sent.
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		
		// Reloads the stored credentials so sessionId reflects the latest saved session before it
		// is attached to the request.
		loadSessionInfo(ctx);		
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/delete");
		if(Constants.DEBUG)
			Logger.d(CNAME, "deleteUser.url=" + rUrl);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); 		
		params.add(new BasicNameValuePair("userId", userId));	
		// The userId travels as a form parameter in the POST body, not in the query string.
		result = WebClient.post(ctx, rUrl, sessionId, params, timeout);
		// A null or empty reply triggers exactly one retry with the same params against the
		// fallback server; if that also fails, false is returned without throwing.
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/delete");
			result = WebClient.post(ctx,rUrl, sessionId, params, timeout);
			if(result == null || result.isEmpty())
				return bFlag;
		}
		if(Constants.DEBUG)
			Logger.d(CNAME, "deleteUser.result : " + result);						
		// Only the exact code string "10000" counts as success; any other code, or none, leaves
		// the result false.
		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			bFlag = true;
		}
		
		return bFlag;
	}
	/**
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/get-by-id?userId=<user_id> 
	 * 
	 * @param userId
	 * @return the user, or null
	 * @throws Exception
	 */
	public UserVO getUserById(Context ctx, String userId, int timeout) throws Exception {
		// Stays null unless the server answers with the success code, so callers get null both for
		// a failed request and for a rejected one.
		UserVO vo = null;		
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		
		loadSessionInfo(ctx);
		// The userId is concatenated into the query string as given.
		rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.d(CNAME, "getUserById.url = " + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return vo;
		}
		if(Constants.DEBUG)
			Logger.d(CNAME, "getUserById.result : " + result);
		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			JSONObject data = JsonUtil.jsonObject(result, "data");
			vo = new UserVO();
			// Required fields are read with getInt, getString and getBoolean, which throw
			// JSONException when a key is absent; that exception leaves the method, since it
			// declares throws Exception.
			vo.userId = data.getInt("userId");
			vo.passwordRequired = data.getBoolean("passwordRequired");
			vo.email = data.getString("email");
			vo.firstName = data.getString("firstName");
			vo.lastName = data.getString("lastName");
			vo.age = data.getInt("age");
			vo.locale = data.getString("locale");
			// A JSON null profileId or avatarResourceId is stored as 0 instead of throwing.
			if(!data.isNull("profileId"))
				vo.profileId = data.getInt("profileId");
			else
				vo.profileId = 0;
			
			if(!data.isNull("avatarResourceId"))
				vo.avatarResourceId = data.getInt("avatarResourceId");
			else
				vo.avatarResourceId = 0;
			vo.fullName = data.getString("fullName");
			vo.headlessDefaultUser = data.getBoolean("headlessDefaultUser");
			// Permission flags are read only when a permissions entry exists; otherwise those VO
			// fields keep whatever UserVO initialises them to.
			if(data.has("permissions")) {
				JSONObject pObj = data.getJSONObject("permissions");
				vo.bSuperUser = pObj.getBoolean("SUPER_USER");
				vo.bMcaAccess = pObj.getBoolean("MCA_ACCESS");
				vo.bWacAccess = pObj.getBoolean("WAC_ACCESS");
				vo.bWacRestrictions = pObj.getBoolean("WAC_RESTRICTIONS");
				vo.bAdvancedBrowser = pObj.getBoolean("ADVANCED_BROWSER");
			}
		}
		
		return vo;
	}
	
	
	/**
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/update 
	 * Body : user object with the new email
	 * then
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/set-password 
	 * Body : userId, password
	 * 
	 * @param userId
	 * email : New Email
	 * password : New password
	 * @return true if setting the password succeeded
	 * @throws Exception
	 */
	public boolean updateUser(Context ctx, String userId, String email, String password, int timeout) throws Exception {
		// Three calls run in sequence: fetch the user, post an edited copy with the new email to
		// update, then post userId and password to set-password. A fetch or post that stays empty
		// after its fallback returns false.
		boolean bFlag = false;
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.d(CNAME, "getUserById.url = " + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return bFlag;
		}
		if(Constants.DEBUG)
			Logger.v(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");
		// Nothing is posted unless the fetch returns the success code, so an unknown user or an
		// error code yields false.
		if("10000".equals(code)) {
			JSONObject data = JsonUtil.jsonObject(result, "data");
			// These keys are stripped before the fetched record is posted back, so the update body
			// is the server's own user object minus them, with only email replaced.
			data.remove("headlessDefaultUser");
			data.remove("avatarResourceId");
			data.remove("passwordHash");
			data.remove("fullName");
			data.put("email", email);
			 
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/update");
			if(Constants.DEBUG)
				Logger.d(CNAME, "Update user.url = " + rUrl);

			// Any non-empty update reply moves the flow on to set-password, so the return value is
			// decided by the set-password response code alone.
			result = WebClient.post(ctx,rUrl, sessionId, data, timeout);
			if(result == null || result.isEmpty())
			{
				// Try once to request reqular server 
				Logger.e(CNAME,"Trying to request reqular server");
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/update");
				result = WebClient.post(ctx,rUrl, sessionId, data, timeout);
				if(result == null || result.isEmpty())
					return bFlag;
			}
			if(Constants.DEBUG)
				Logger.v(CNAME, "result : " + result);
			// Setting user password
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/set-password");
			if(Constants.DEBUG)
				Logger.d(CNAME, "setUserPassword.url=" + rUrl);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); 		
			params.add(new BasicNameValuePair("userId", userId));	
			// This password is the method parameter, which shadows the static field of the same
			// name, so the caller's new password is sent, not the stored one.
			params.add(new BasicNameValuePair("password", password));	
			result = WebClient.post(ctx,rUrl, sessionId, params, timeout);
			if(result == null || result.isEmpty())
			{
				// Try once to request reqular server 
				Logger.e(CNAME,"Trying to request reqular server");
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/set-password");
				result = WebClient.post(ctx,rUrl, sessionId, params, timeout);
				if(result == null || result.isEmpty())
					return bFlag;
			}
			if(Constants.DEBUG)
				Logger.v(CNAME, "result : " + result);
			code = JsonUtil.getString(result, "code");
			if("10000".equals(code)) {
				bFlag = true;
			}
		}
		
		return bFlag;
	}
	
	/**
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/update 
	 * Body : { permissions object } 
	 * e.g.: { "userId":10, 
	 * 		   "permissions": 
	 * 				{ 
	 * 					"SUPER_USER":false, 
	 * 					"MCA_ACCESS":true, 
	 * 					"WAC_ACCESS":true, 
	 * 					"WAC_RESTRICTIONS": false, 
	 * 					"ADVANCED_BROWSER":false 
	 * 				}
	 * 	}
	 * @param ctx
	 * @param userId
	 * @param permission
	 * @param value : permission(+) or permission(-)
	 * @return true if the update succeeded
	 * @throws Exception
	 */
	public boolean updateUserPermission(Context ctx, String userId, PermissionCodes permission, boolean value, int timeout) throws Exception {
		// Reads the user, changes one flag inside its permissions object and posts the whole
		// object back to update.
		boolean bFlag = false;
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("AuthServerUrl is null...");
		}
		// Get user object by ID
		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.d(CNAME, "updateUserPermission.url = " + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/users/get-by-id?userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return bFlag;
		}
		if(Constants.DEBUG)
			Logger.v(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			JSONObject data = JsonUtil.jsonObject(result, "data");
			data.remove("headlessDefaultUser");
			data.remove("avatarResourceId");
			data.remove("passwordHash");
			data.remove("fullName");
			// getJSONObject throws JSONException if the fetched user has no permissions entry,
			// unlike getUserById, which tolerates its absence.
			JSONObject permissions = data.getJSONObject("permissions");
			// Only WAC_ACCESS, WAC_RESTICTION (key WAC_RESTRICTIONS) and ADVANCED_BROWSER map to a
			// key. Any other PermissionCodes value leaves permissions unchanged, yet the object is
			// still posted and a success code still returns true.
			if(permission == PermissionCodes.WAC_ACCESS) {
				permissions.put("WAC_ACCESS", value);
			}			
			if(permission == PermissionCodes.WAC_RESTICTION) {
				permissions.put("WAC_RESTRICTIONS", value);
			}							
			if(permission == PermissionCodes.ADVANCED_BROWSER) {
				permissions.put("ADVANCED_BROWSER", value);
			}		 
			data.put("permissions", permissions);							
			// Updated the permission
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), "/api/mca/v1/users/update");							
			result = WebClient.post(ctx,rUrl, sessionId, data, timeout);	 
			if(result == null || result.isEmpty())
			{
				// Try once to request reqular server 
				Logger.e(CNAME,"Trying to request reqular server");
				rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), "/api/mca/v1/users/update");
				result = WebClient.post(ctx,rUrl, sessionId, data, timeout);
				if(result == null || result.isEmpty())
					return bFlag;
			}
			if(Constants.DEBUG)
				Logger.v(CNAME, "updateUserPermission.result=" + result);
			code = JsonUtil.getString(result, "code");
			if("10000".equals(code)) {
				bFlag = true;
			}	
		}
		
		return bFlag;
		
	}
	
	/**
	 * URL : https://<server_hostname>:<port>/api/mca/v1/activities/history/get-detailed-activities?userId=<user_id> 
	 * Body : { }
	 * 
	 * @param ctx
	 * @param userId
	 * @param all
	 * @return ActivityVO|List
	 * @throws Exception
	 */
	public Object getLastActivitiesOfUser(Context ctx, String userId, boolean all, int timeout) throws Exception {
		// Returns null, a List<ActivityVO> or a single ActivityVO, so callers must check the type
		// with instanceof before casting.
		Object obj = null;		
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/activities/history/get-detailed-activities?userId=" + userId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.v(CNAME, "Last Activities of User.url=" + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			rUrl = "/api/mca/v1/activities/history/get-detailed-activities?userId=" + userId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return null;
		}
		if(Constants.DEBUG)
			Logger.v(CNAME, "result : " + result);						
		code = JsonUtil.getString(result, "code");					
		if("10000".equals(code)) {
			// An empty parsed list maps to null, so null covers no activity, a failed request and
			// a non-success code alike. With all false only element 0 is returned, in server
			// order; for example, three activities yield the first ActivityVO.
			List<ActivityVO> list = parseLastActivities(result);
			if(list.size() == 0) {
				obj = null;
			} else {						
				if(all) {
					obj = list;
				} else {									
					obj = list.get(0);						
				}
			}
		}
		return obj;
	} 
	/**
	 * Get details of user's last activity on the broker for a particular device
	 * @param userId
	 * @param deviceId
	 * @param all
	 * @param timeout
	 * @return ActivityVO|List
	 * @throws Exception
	 */
	public Object getLastActivitiesOfUser(Context ctx, String userId, String deviceId, boolean all, int timeout) throws Exception {
		// Same flow as the three-argument overload, but the query is narrowed by device when
		// deviceId is non-null.
		Object obj = null;		
		 
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/activities/history/get-detailed-activities?userId=" + userId;
		// A null deviceId omits the parameter entirely, making the request identical to the
		// userId-only overload; the same rule is repeated for the fallback URL.
		if(deviceId != null) {
			rUrl = rUrl + "&deviceId=" + deviceId;
		}
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.v(CNAME, "getLastActivitiesOfUser.url=" + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/activities/history/get-detailed-activities?userId=" + userId;
			if(deviceId != null) {
				rUrl = rUrl + "&deviceId=" + deviceId;
			}
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return null;
		}
		if(Constants.DEBUG)
			Logger.v(CNAME, "getLastActivitiesOfUser.result : " + result);						
		code = JsonUtil.getString(result, "code");					
		if("10000".equals(code)) {
			List<ActivityVO> list = parseLastActivities(result);
			if(list.size() == 0) {
				obj = null;
			} else {						
				if(all) {
					obj = list;
				} else {									
					obj = list.get(0);						
				}
			}
		}
		return obj;
	} 
	
	/**
	 * [ Retrieve the current user of a device ]
	 * URL : https://<server_hostname>:<port>/api/mca/v1/devices/get-current-user?deviceId=<device_id>  
	 * Headers : None 
	 * Body : None
	 * 
	 * @param ctx
	 * @param deviceId
	 * @return userid
	 * @throws Exception
	 */
	public int getCurrentUserLoggedOnDevice(Context ctx, String deviceId , int timeout) throws Exception {
		// Zero doubles as the "no user" result, returned for an empty reply, a non-success code or
		// a JSON null data field.
		int userId = 0;
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		loadSessionInfo(ctx);
		rUrl = "/api/mca/v1/devices/get-current-user?deviceId=" + deviceId;
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.d(CNAME, "getCurrentUserLoggedOnDevice.url=" + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/devices/get-current-user?deviceId=" + deviceId;
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return userId;
		}
		if(Constants.DEBUG)
			Logger.v(CNAME, "result : " + result);
		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			// data is checked for JSON null first, so a null field keeps the 0 default; a numeric
			// data value such as 42 is returned as 42.
			JSONObject jObj = JsonUtil.jsonObject(result);
			if(jObj.isNull("data") == false) {
				userId = JsonUtil.getInt(result, "data");
			}	
		}
		return userId;
	} 
	
	/**
	 * 
	 * URL : https://<server_hostname>:<port>/api/mca/v1/users/list-all?page=<page_number>&count=<users_per_page>  
	 * Headers : None 
	 * Body : None
	 * 
	 * @param ctx
	 * @return the user list, or null
	 * @throws Exception
	 */
	public List<UserVO> getUserListAdmin(Context ctx, int timeout) throws Exception {
		// Null means an empty reply or a non-success code, while a parse error inside
		// parseUserList yields a list, possibly empty, so callers can tell a failed request from
		// bad data.
		List<UserVO> list = null;
		if(StringUtil.isEmpty(Constants.authServerUrl(ctx, true))) {
			throw new ZaldaNiaException("url is null");
		}
		loadSessionInfo(ctx);		
		// Requests page 0 with a count of 999, so at most 999 users come back and no further pages
		// are fetched.
		rUrl = "/api/mca/v1/users/list-all?page=0&count=999"; 
		rUrl = super.attachUrl(Constants.authServerUrl(ctx, true), rUrl);
		if(Constants.DEBUG)
			Logger.d(CNAME, "getUserListAdmin.url=" + rUrl);
		result = WebClient.get(ctx,rUrl, sessionId, timeout);
		if(result == null || result.isEmpty())
		{
			// Try once to request reqular server 
			Logger.e(CNAME,"Trying to request reqular server");
			rUrl = "/api/mca/v1/users/list-all?page=0&count=999"; 
			rUrl = super.attachUrl(Constants.authServerUrl(ctx, false), rUrl);	
			result = WebClient.get(ctx,rUrl, sessionId, timeout);
			if(result == null || result.isEmpty())
				return list;
		}
		code = JsonUtil.getString(result, "code");
		if("10000".equals(code)) {
			// The data value is taken as a string and parsed again by parseUserList, which expects
			// the user array under its "list" key.
			String data = JsonUtil.getString(result, "data");
			list = parseUserList(data);							
		}
		
		return list;
	} 
	
	/**
	 * Builds one ActivityVO per element of the top-level data array. A JSONException is logged in
	 * debug builds and swallowed, so the result holds the entries parsed before the bad one; for
	 * example, if element 2 of 5 lacks deviceId, elements 0 and 1 are returned.
	 */
	private static List<ActivityVO> parseLastActivities(String source) {
		List<ActivityVO> sList = new ArrayList<ActivityVO>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "data");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);	
				ActivityVO vo = new ActivityVO();
				vo.mDeviceId = obj.getInt("deviceId");
				// A JSON null applicationId becomes 0 and a null fullUrl leaves mDomainName null;
				// every other field is required.
				if(!obj.isNull("applicationId"))
					vo.mApplicationId = obj.getInt("applicationId");
				else
					vo.mApplicationId = 0;
				vo.mDisplayName = obj.getString("displayName");			
				vo.mStartTimeGmt = obj.getInt("startTimeGmt");
				vo.mActivityType = obj.getString("activityType");
				vo.mDurationMinutes = obj.getInt("durationMinutes");
				if(!obj.isNull("fullUrl"))
					vo.mDomainName = obj.getString("fullUrl");
				else
					vo.mDomainName = null;
				vo.mRunning = obj.getBoolean("running");
				sList.add(vo);
			}
		} catch (JSONException e) {
			if(Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		}
		return sList;
	}
	
	/**
	 * Mirrors the user parsing in getUserById for each element of the list array. Here a
	 * JSONException is caught and ends the loop, returning the users parsed so far instead of
	 * propagating.
	 */
	private  List<UserVO> parseUserList(String source) {
		List<UserVO> sList = new ArrayList<UserVO>();
		try {
			JSONArray jArr = JsonUtil.jsonArray(source, "list");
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
				if(!obj.isNull("profileId"))
					vo.profileId = obj.getInt("profileId");
				else
					vo.profileId = 0;
				
				if(!obj.isNull("avatarResourceId"))
					vo.avatarResourceId = obj.getInt("avatarResourceId");
				else
					vo.avatarResourceId = 0;
				vo.fullName = obj.getString("fullName");
				vo.headlessDefaultUser = obj.getBoolean("headlessDefaultUser");
				if(obj.has("permissions")) {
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
			if(Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		}
		return sList;
	}
	
	/**
	 * Reads three Base64 values from shared preferences, each missing key defaulting to an empty
	 * string, decodes them and hands them to setAuthInfo. Any exception is caught, so the static
	 * credentials keep their previous values.
	 */
	public static void loadSessionInfo(Context ctx) {		
		SharedPreferences prefs = PrefsUtil.getSharedPreference(ctx);
		try {
			setAuthInfo(
					Base64Util.decode(prefs.getString("zaldania_username", "")),
					Base64Util.decode(prefs.getString("zaldania_password", "")),
					Base64Util.decode(prefs.getString("zaldania_session_id", ""))
					);
			
		} catch(Exception e) {
			if(Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
	
	/**
	 * All three values must be non-empty for any to be stored; if one is empty none change, which
	 * keeps the three fields consistent. For example, a valid email and password with an empty
	 * sessionId leave the old session in place.
	 */
	public static void setAuthInfo(String userEmail, String password, String sessionId) {
		if(!StringUtil.isEmpty(userEmail) && !StringUtil.isEmpty(password) && !StringUtil.isEmpty(sessionId)) {			
			UserService.userEmail = userEmail;
			UserService.password = password;
			UserService.sessionId = sessionId;
		}		
	}
}
