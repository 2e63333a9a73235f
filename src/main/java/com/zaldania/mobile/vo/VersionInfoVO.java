/*
 * Holds a version check's code, action and message.
 */
package com.zaldania.mobile.vo;

public class VersionInfoVO {

	public String code;
	public String action = "OK";
	public String message;
	
	public static VersionInfoVO newInstance() {
		return new VersionInfoVO();
	}
	
	/**
	 * Unlike the no-argument factory, which keeps action at "OK" with null code and message, this
	 * overwrites all three fields, including action, even with null.
	 */
	public static VersionInfoVO newInstance(String code, String action, String message) {
		
		VersionInfoVO vo = new VersionInfoVO();
		vo.code = code;
		vo.action = action;
		vo.message = message;
		
		return vo;
	}

	@Override
	public String toString() {
		return String.format("VersionInfoVO [code=%s, action=%s, message=%s]", code, action, message);
	}
}
