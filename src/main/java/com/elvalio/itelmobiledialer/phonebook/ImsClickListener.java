/*
 * Reuses SmsClickListener's row lookup and digit stripping, changing only the command key that is
 * sent.
 */
package com.elvalio.itelmobiledialer.phonebook;

// A number row's IM button: opens the chat with that number.
final class ImsClickListener extends SmsClickListener {

	ImsClickListener(ShowDetailsFragment.NumberAdapter adapter) {
		super(adapter, "startims");
	}
}
