/*
 * Holds a login email and password. create trims both values, so a null argument throws
 * NullPointerException from trim.
 */
package com.zaldania.mobile.vo;

public class UserInfo {
	public String email;
	public String pw;
	
	private UserInfo(String email, String pw) {
		this.email = email;
		this.pw = pw;
	}
	
	public static UserInfo create(String email, String pw) throws NullPointerException {
		return new UserInfo(email.trim(), pw.trim());
	}
	
	@Override
	public String toString() {
		return String.format("UserInfo [email=%s, pw=%s]", email, pw);
	}
}
