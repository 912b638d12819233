package com.dorravan;

/**
 * Matches of a trip or ride.
 */
public class clsOfferRideResponse extends clsDorraVanResponse {
	/**
	 * clsBase keeps the last one in a static field for Trip_View_Act.
	 */
	public clsTripResponse[] TripResponse;
}
