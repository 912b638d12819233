package com.dorravan;

/**
 * Answer of RecentTransaction.
 */
public class clsTransactionResponse extends clsDorraVanResponse {
	/**
	 * The singular key transaction holds the whole array.
	 */
	public clsTransaction[] transaction;
}
