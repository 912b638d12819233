package com.dorravan;

/**
 * Answer of getDemo: the how-it-works page.
 */
public class clsCarpoolDemoResponse extends clsDorraVanResponse {
	/**
	 * The whole page arrives as one string under the key Response.
	 */
	public String Response;
}
