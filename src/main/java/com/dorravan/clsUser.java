package com.dorravan;

/**
 * A user account as the portal returns it.
 */
public class clsUser {
	public String UserId, UserName, OnetimePassword;
	/**
	 * Null when the answer has no UserProfiles; ViewProfile_Act checks for that.
	 */
	public clsUserProfile[] UserProfiles;
}
