package com.dorravan;

/**
 * Answer of login, signup, OnetimeAuthentication and ViewProfile.
 */
public class clsLoginResponse extends clsDorraVanResponse {
	/**
	 * ViewProfile_Act reads only element 0 and its first profile.
	 */
	public clsUser[] User;
}
