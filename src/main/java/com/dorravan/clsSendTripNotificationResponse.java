package com.dorravan;

/**
 * Portal answer that carries only APIError.
 */
public class clsSendTripNotificationResponse extends clsDorraVanResponse {
}
