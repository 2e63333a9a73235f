/*
 * Thin wrappers over org.json that parse a JSON text and read one member of its top-level object.
 * Each call parses the whole string again, so reading several members means several parses.
 * Malformed text, or a member that is missing or of the wrong type, raises JSONException.
 */
package com.zaldania.mobile.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private JsonUtil() {
	}
	
	public static JSONObject jsonObject(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		return jo;
	}
	
	public static JSONObject jsonObject(String json, String key) throws JSONException {
		JSONObject jo = jsonObject(json);
		return jo.getJSONObject(key);
	}
	
	public static String getString(String json, String name) throws JSONException {
		JSONObject jo = jsonObject(json);
		return jo.getString(name);
	}
	
	public static int getInt(String json, String name) throws JSONException {
		JSONObject jo = jsonObject(json);
		return jo.getInt(name);
	}

	public static JSONArray jsonArray(String json, String key) throws JSONException {
		JSONObject jo = jsonObject(json);
		return jo.getJSONArray(key);
	}	
}
