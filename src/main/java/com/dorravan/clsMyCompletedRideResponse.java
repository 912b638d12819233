package com.dorravan;

/**
 * Answer of getMyCompletedPool for a ride.
 */
public class clsMyCompletedRideResponse extends clsDorraVanResponse {
	/**
	 * Gson matches the lower-case key myCompletedRide; it is null when absent.
	 */
	public clsMyCompletedRide[] myCompletedRide;
}
