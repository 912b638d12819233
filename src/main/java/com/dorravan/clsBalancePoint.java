package com.dorravan;

/**
 * The user's point balance.
 */
public class clsBalancePoint {
	/**
	 * Home shows it as "Balance N Points"; a new user starts with 50.
	 */
	public int Points;
}
