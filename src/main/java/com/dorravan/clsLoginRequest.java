package com.dorravan;

/**
 * Body of every portal call.
 */
public class clsLoginRequest {
	/**
	 * Gson sends these names as they are; every shown call uses Controller "User".
	 */
	public String Controller, Action;
	public java.util.Hashtable<String,String> arguments;
}
