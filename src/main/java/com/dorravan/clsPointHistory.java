package com.dorravan;

/**
 * A pool transaction with the pool's data.
 */
public class clsPointHistory {
	/**
	 * TransactionType stays as sent text; Point defaults to 0 when omitted.
	 */
	public String TripId, RideId, Source, Destination, Time, Pickup, Drop, TransactionType;
	public int Point, Seat;
}
