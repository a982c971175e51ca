/*
 * Plain holder of the transfer's fields as strings, all empty at first. clear sets every field
 * back to the empty string in one chained assignment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

// The transfer being made, as the input page saved it
public class MoneyTransferData
{
	public String countryCode = "";
	public String transactionType = "";
	public String accountType = "";
	public String transactionNumber = "";
	public String amount = "";
	public String notificationNumber = "";

	public void clear()
	{
		countryCode = transactionType = accountType = transactionNumber = amount = notificationNumber = "";
	}
}
