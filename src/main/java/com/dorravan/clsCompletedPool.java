package com.dorravan;

/**
 * A completed trip or taken ride, also a carpool history row.
 */
public class clsCompletedPool {
	public String TripId, RideId, Source, Destination, Time, Pickup, Drop;
	/**
	 * Counts and costs stay 0 when the answer omits them.
	 */
	public int Seat, RideCost, MaxEarning, UnreadCompletedCount;
}
