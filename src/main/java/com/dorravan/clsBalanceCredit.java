package com.dorravan;

/**
 * Points summed per transaction type.
 */
public class clsBalanceCredit {
	/**
	 * Total is taken as sent; nothing here sums the other fields.
	 */
	public int PromoPoint, PurchasedPoint, CancelledTrip, SuccessfulTrip, NotAvailable, ReferralPoint, RedeemPoint, Total;
}
