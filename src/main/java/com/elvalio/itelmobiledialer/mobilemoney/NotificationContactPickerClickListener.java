/*
 * Reuses the contact picker with request code 12323, so the result handler fills the notification
 * field instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

// Picks a contact's number for the notification field
final class NotificationContactPickerClickListener extends ContactPickerClickListener
{
	NotificationContactPickerClickListener(MoneyTransferFragment fragment)
	{
		super(fragment, 12323);
	}
}
