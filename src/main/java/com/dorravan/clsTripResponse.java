package com.dorravan;

/**
 * A matching trip or ride, or a co-rider of an active pool.
 */
public class clsTripResponse {
	public String TripId, RideId, UserId, Firstname, CompanyName, Source, Destination, Time, Seats, Pickup, Drop, DefaultMatchTime, TripStatus;
	public int RideCost;
	public float UserRate;
	/**
	 * Set by the app; false after parsing unless the answer carries isSelected.
	 */
	public boolean isSelected;
}
