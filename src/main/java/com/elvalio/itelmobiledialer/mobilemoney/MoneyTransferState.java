/*
 * Mutable holder of a quote reply as four strings, empty at first; clear resets all four to empty.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

// The server's quote: statusCode "0" (accepted) or a refusal code, its message and the costs
public class MoneyTransferState
{
	public String statusCode = "";
	public String message = "";
	public String totalCost = "";
	public String smsCost = "";

	public void clear()
	{
		statusCode = message = totalCost = smsCost = "";
	}
}
