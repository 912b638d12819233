package com.dorravan;

/**
 * Answer of PaymentHistory.
 */
public class clsPaymentHistoryResponse extends clsDorraVanResponse {
	/**
	 * Gson matches the key paymentHistory; it is null, not empty, when absent.
	 */
	public clsPaymentHistory[] paymentHistory;
}
