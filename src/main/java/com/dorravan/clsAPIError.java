package com.dorravan;

/**
 * Error part of every portal response; a null ErrorMessage means the call succeeded.
 */
public class clsAPIError {
	/**
	 * ViewProfile_Act signs the user out when the code is 999.
	 */
	public int ErrorCode;
	public String ErrorMessage;
}
