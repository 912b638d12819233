package com.dorravan;

/**
 * Answer of getMyCompletedPool for a trip.
 */
public class clsMyCompletedTripResponse extends clsDorraVanResponse {
	/**
	 * The key is the plural myCompletedTrips; Gson needs that exact name.
	 */
	public clsMyCompletedTrip[] myCompletedTrips;
}
