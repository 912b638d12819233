package com.dorravan;

/**
 * Form for asking for a ride as passenger ("NeedRide"); Trip_View_Act then shows the matching
 * trips.
 */
public class Need_Ride_Act extends Offer_Ride_Act {
	{
		// Runs after Offer_Ride_Act's field initializers, so these override its defaults before
		// onCreate reads them.
		Layout = R.layout.need_ride;
		Action = "NeedRide";
		Type = "Passenger";
	}
}
