package com.dorravan;

/**
 * Answer of PointHistory.
 */
public class clsPointHistoryResponse extends clsDorraVanResponse {
	/**
	 * Gson fills this from the key pointHistory; it is null when absent.
	 */
	public clsPointHistory[] pointHistory;
}
