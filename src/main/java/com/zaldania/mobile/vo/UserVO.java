/*
 * Serializable user record holding identity, profile and permission flags as public fields.
 * newInstance copies each of its eighteen arguments into a fresh instance. toString reports the
 * ID, names, email and the admin and permission flags, but leaves out the password, age, locale,
 * profile and avatar fields. Instances order by first name, ignoring case under the default
 * locale.
 */
package com.zaldania.mobile.vo;

import java.io.Serializable;
import java.util.Locale;

public class UserVO extends BaseVO implements Serializable, Comparable<UserVO>  {

	public int userId;
	public boolean passwordRequired;
	public String email;
	public String password;
	public String firstName, lastName;
	public int age;
	public String locale;
	public int profileId;
	public int avatarResourceId;
	public boolean admin;
	public String fullName;
	public boolean headlessDefaultUser;
	public boolean bSuperUser;
	public boolean bMcaAccess;
	public boolean bWacAccess;
	public boolean bWacRestrictions;
	public boolean bAdvancedBrowser;
	
	/**
	 * Parameters follow the field declaration order, except that headless sets
	 * headlessDefaultUser.
	 */
	public static UserVO newInstance(int userId, boolean passwordRequired, String email, String password, String firstname, String lastname, 
	                                                                                                int age, String locale, int profileId, int avatarResourceId,
	                                                                                                boolean admin, String fullname, boolean headless, boolean bSuperUser, boolean bMcaAccess,
	                                                                                                boolean bWacAccess, boolean bWacRestrictions, boolean bAdvancedBrowser) {
		UserVO uvo = new UserVO();
		uvo.userId = userId;
		uvo.passwordRequired = passwordRequired;
		uvo.email = email;
		uvo.password = password;
		uvo.firstName = firstname;
		uvo.lastName = lastname;
		uvo.age = age;
		uvo.locale = locale;
		uvo.profileId = profileId;
		uvo.avatarResourceId = avatarResourceId;
		uvo.admin = admin;
		uvo.fullName = fullname;
		uvo.headlessDefaultUser = headless;
		uvo.bSuperUser = bSuperUser;
		uvo.bMcaAccess = bMcaAccess;
		uvo.bWacAccess = bWacAccess;
		uvo.bWacRestrictions = bWacRestrictions;
		uvo.bAdvancedBrowser = bAdvancedBrowser;
		
		return uvo;
	}
	
	public String getFirstName() {
   		return firstName;
   	}
	
	public void setFirstName(String FirstName) {
   		this.firstName = FirstName;
   	}

	@Override
	public String toString() {
		return "UserVO [User ID = " + userId + ", email = " + email + ", firstName = " + firstName + ", lastName = " + lastName + ", admin = " + admin
		                + ", fullName = " + fullName + "]" + " Permission [Super User=" + bSuperUser + ", MCA Access=" + bMcaAccess + ", WAC Access=" 
		                + bWacAccess + ", WAC Restrictions=" + bWacRestrictions + ", Advanced Browser=" + bAdvancedBrowser + "]";
	}

	/**
	 * An exact match returns 0 at once. Otherwise both names are lower-cased, so "Ann" against
	 * "ann" still returns 0, and "bob" sorts after "Anna". A null firstName on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(UserVO compareUserVo) { // use first name as compare name
		if (firstName.equals(compareUserVo.firstName)) {
			return 0;
		} else {
			// ignore letter case when sort
			return getFirstName().toLowerCase(Locale.getDefault()).compareTo(compareUserVo.getFirstName().toLowerCase(Locale.getDefault()));
		}
	}
	
}
