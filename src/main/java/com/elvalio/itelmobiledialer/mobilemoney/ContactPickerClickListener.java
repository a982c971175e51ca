/*
 * Starts the phone's picker over contact phone numbers. The request code set at construction,
 * 12321 by default, lets the fragment's result handler tell which field the chosen number fills.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

// Picks a contact's number for the recipient field (12321); the input page's result handler fills it
class ContactPickerClickListener implements View.OnClickListener
{
	final MoneyTransferFragment fragment;
	final int requestCode;

	ContactPickerClickListener(MoneyTransferFragment fragment)
	{
		this(fragment, 12321);
	}

	ContactPickerClickListener(MoneyTransferFragment fragment, int requestCode)
	{
		this.fragment = fragment;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View v)
	{
		// Runs before the picker starts, while the fragment is still in front.
		MoneyTransferFragment.resetResumed(fragment);
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), requestCode);
	}
}
