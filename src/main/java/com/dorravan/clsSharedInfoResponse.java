package com.dorravan;

/**
 * Answer of sharedInfo.
 */
public class clsSharedInfoResponse extends clsDorraVanResponse {
	/**
	 * Gson matches the key sharedInfo; it is null when the answer lacks it.
	 */
	public clsSharedInfo sharedInfo;
}
