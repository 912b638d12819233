package com.dorravan;

/**
 * An invitation received or sent by a pool.
 */
public class clsReceivedNotification {
	/**
	 * Seats is text here, while RideCost and UserRate are numbers.
	 */
	public String TripDetailId, TripId, RideId, UserId, Firstname, CompanyName, Source, Destination, Time, Seats, Pickup, Drop, RequestStatus;
	public int RideCost;
	public float UserRate;
}
