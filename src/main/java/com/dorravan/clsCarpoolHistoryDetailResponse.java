/*
 * Gson leaves the array null when carpoolHistoryDetail is absent.
 */
package com.dorravan;

/**
 * Answer of CarpoolHistoryDetail.
 */
public class clsCarpoolHistoryDetailResponse extends clsDorraVanResponse {
	public clsCarpoolHistoryDetail[] carpoolHistoryDetail;
}
