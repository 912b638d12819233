package com.dorravan;

/**
 * A payment (recharge).
 */
public class clsPaymentHistory {
	/**
	 * Date stays as the portal's text; nothing here parses it.
	 */
	public String PaymentId, Date;
	public int Amount;
}
