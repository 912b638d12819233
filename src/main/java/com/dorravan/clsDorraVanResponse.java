package com.dorravan;

/**
 * Base of every portal response.
 */
public class clsDorraVanResponse {
	/**
	 * Null after an empty body or a failed request; the shown callers treat that as failure.
	 */
	public clsAPIError APIError;
}
