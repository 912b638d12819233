package com.dorravan;

/**
 * Answer of getAllNotification and getAllSentNotification.
 */
public class clsReceivedNotificationResponse extends clsDorraVanResponse {
	/**
	 * Both the received and the sent list arrive under this one key.
	 */
	public clsReceivedNotification[] ReceivedNotificationResponse;
}
