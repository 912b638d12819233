package com.dorravan;

/**
 * A person of the passenger's completed ride; row 0 is the car owner.
 */
public class clsMyCompletedRide {
	/**
	 * Row 0 is the car owner, so the other people start at row 1.
	 */
	public String TripDetailId, RideId, UserId, Username, CarNumber, PhoneNumber, Pickup, Drop, Otp, Status;
	public boolean shouldShowNotAvailable, isSelected;
}
