/*
 * Gson leaves the array null when CompletedPoolResponse is absent.
 */
package com.dorravan;

/**
 * Answer of CompletedPool.
 */
public class clsCompletedPoolResponse extends clsDorraVanResponse {
	public clsCompletedPool[] CompletedPoolResponse;
}
