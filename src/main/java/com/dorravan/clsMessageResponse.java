package com.dorravan;

/**
 * Answer of getNotification.
 */
public class clsMessageResponse extends clsDorraVanResponse {
	/**
	 * Holds a single object under the key Response, not an array.
	 */
	public clsMessage Response;
}
