/*
 * Immutable country entry holding a numeric id, a name and the label shown in the list.
 * TransferRequester builds one from each triple of the login reply.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

// A destination country of the mobile-money server
final class TransferItem
{
	private final int id;
	private final String name;
	private final String label;

	TransferItem(int id, String name, String label)
	{
		this.id = id;
		this.name = name;
		this.label = label;
	}

	int getId()
	{
		return id;
	}

	String getName()
	{
		return name;
	}

	// The country list's text
	String getLabel()
	{
		return label;
	}
}
