package com.dorravan;

/**
 * An open trip (RideId "0") or ride (TripId "0") of the user.
 */
public class clsActivePool {
	/**
	 * Whichever id is "0" shows whether the row is a trip or a ride.
	 */
	public String TripId, RideId, Source, Destination, Time, Pickup, Drop;
	public int Seat, MaxEarning, UnreadReceivedCount, UnreadCancelCount, UnreadAcceptCount, UnreadRejectCount;
}
