/*
 * A missing balancePoint key leaves this null after Gson parsing.
 */
package com.dorravan;

/**
 * Answer of UserBalancePoint.
 */
public class clsBalancePointResponse extends clsDorraVanResponse {
	public clsBalancePoint balancePoint;
}
