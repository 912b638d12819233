/*
 * A missing Response key leaves this null after Gson parsing.
 */
package com.dorravan;

/**
 * Answer of getSelectedSeat.
 */
public class clsGetSelectedSeatResponse extends clsDorraVanResponse {
	public clsSelectedSeat Response;
}
