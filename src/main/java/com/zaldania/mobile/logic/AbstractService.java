/*
 * Base class for the server API classes. It holds per-instance request state: the URL, the
 * response text, the code and the context. It also holds a session string copied from
 * AuthService.sessionId when the instance is built, and provides a helper that joins a base URL
 * with an endpoint path.
 */
package com.zaldania.mobile.logic;

import android.content.Context;

import com.zaldania.mobile.util.StringUtil;

/**
 * MCA server  API logic
 *
 */
public class AbstractService {

	/**
	 * Class name
	 */
	String CNAME = this.getClass().getSimpleName();

	/**
	 * Object to store the request URL
	 */
	protected String rUrl = null;

	/**
	 * Object to request to server
	 */
	protected Context ctx = null;

	/**
	 * Saving results as JSON string
	 */
	protected String result = null;

	/**
	 * Object of session
	 */
	protected String sessionId = AuthService.sessionId;

	/**
	 * Saving the code from the server object
	 */
	protected String code = null;

	public String attachUrl(String pUrl, String pParam) {
		String returnUrl = "";
		if (!StringUtil.isEmpty(pUrl) && !StringUtil.isEmpty(pParam)) {
			if (pUrl.lastIndexOf("/") == pUrl.length() - 1) {
				pUrl = pUrl.substring(0, pUrl.length() - 1);
			}
			returnUrl = pUrl.trim() + pParam.trim();
		}
		return returnUrl;
	}

}
