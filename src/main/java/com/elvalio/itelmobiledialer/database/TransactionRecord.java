/*
 * Immutable row of the transactions table: the transfer's id, destination number, the amount kept
 * as text, a status code and a date, all set once by the constructor.
 */
package com.elvalio.itelmobiledialer.database;

/** A mobile-money transfer result as stored in the transactions table. */
public class TransactionRecord {
	public final int transactionId;
	public final String number;
	public final String amount;
	public final int status;
	public final long date;

	public TransactionRecord(int transactionId, String number, String amount, int status, long date) {
		this.transactionId = transactionId;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.date = date;
	}
}
