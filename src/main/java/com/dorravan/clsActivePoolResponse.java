/*
 * Gson leaves the array null when the key is absent; check before reading.
 */
package com.dorravan;

/**
 * Answer of ActivePool.
 */
public class clsActivePoolResponse extends clsDorraVanResponse {
	public clsActivePool[] ActivePoolResponse;
}
