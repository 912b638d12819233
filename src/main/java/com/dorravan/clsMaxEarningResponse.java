package com.dorravan;

/**
 * Answer of maxEarning.
 */
public class clsMaxEarningResponse extends clsDorraVanResponse {
	/**
	 * Stays 0 when the answer has no MaxEarning key.
	 */
	public int MaxEarning;
}
