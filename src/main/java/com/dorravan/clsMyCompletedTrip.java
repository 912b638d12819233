package com.dorravan;

/**
 * A co-rider of the driver's completed trip; the last four fields are kept by the app.
 */
public class clsMyCompletedTrip {
	public String TripDetailId, RideId, UserId, Username, PhoneNumber, Pickup, Drop, Otp, OTPStatus, Status;
	public int Seat;
	/**
	 * These are set by the app; after parsing they are false and otpString is empty.
	 */
	public boolean shouldShowNotAvailable, isSelected, isOTPChecked, isOTPConfirmed;
	public String otpString = "";
}
