package com.dorravan;

/**
 * Rides and kilometres the user has shared.
 */
public class clsSharedInfo {
	/**
	 * Whole numbers only; Gson rejects a fractional value for an int field.
	 */
	public int SharedRide, SharedKm;
}
