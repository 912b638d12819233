package com.dorravan;

/**
 * A point transaction.
 */
public class clsTransaction {
	/**
	 * PointId and Date stay as text; Points defaults to 0.
	 */
	public String PointId, Date, TransactionType;
	public int Points;
}
