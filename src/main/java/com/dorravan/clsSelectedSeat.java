package com.dorravan;

/**
 * Seats taken and requested of a pool.
 */
public class clsSelectedSeat {
	/**
	 * Both counts are text, so any arithmetic needs a parse first.
	 */
	public String SelectedSeats, RequestedSeats;
}
