/*
 * Gson leaves the array null when carpoolHistory is absent.
 */
package com.dorravan;

/**
 * Answer of CarpoolHistory.
 */
public class clsCarpoolHistoryResponse extends clsDorraVanResponse {
	public clsCompletedPool[] carpoolHistory;
}
