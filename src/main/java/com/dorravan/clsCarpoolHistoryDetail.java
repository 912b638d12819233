package com.dorravan;

/**
 * Another person of a settled pool.
 */
public class clsCarpoolHistoryDetail {
	/**
	 * UserRate is text here, unlike the float UserRate of other rows.
	 */
	public String TripDetailId, RideId, UserId, Firstname, Lastname, UserRate;
	public boolean IsRated, IsFavourite, IsBlocked;
}
