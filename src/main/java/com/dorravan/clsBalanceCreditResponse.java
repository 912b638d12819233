/*
 * A missing balanceCredit key leaves this null after Gson parsing.
 */
package com.dorravan;

/**
 * Answer of BalanceCredit.
 */
public class clsBalanceCreditResponse extends clsDorraVanResponse {
	public clsBalanceCredit balanceCredit;
}
