package com.dorravan;

/**
 * Unread counts and the message the notification service shows.
 */
public class clsMessage {
	public String Message, TripId, RideId;
	/**
	 * The counts default to 0 when the answer omits them.
	 */
	public int SentNotification, ReceivedNotification, CompletedPoolNotification, CancelledPoolNotification, RejectedPoolNotification, AcceptedPoolNotification;
}
