package com.dorravan;

/**
 * Profile of a user; Rating is the mean of the ratings received.
 */
public class clsUserProfile {
	public String FirstName, LastName, CompanyName, Mobile, CarNumber;
	/**
	 * This is a float mean, so a RatingBar can show part of a star, e.g. 3.5.
	 */
	public float Rating;
}
