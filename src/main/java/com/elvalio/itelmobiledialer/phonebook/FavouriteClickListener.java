/*
 * Button handler that toggles the shown contact's star. It reads the present state through
 * ContactLookup, writes the opposite value with a provider update, then asks the fragment to
 * redraw the star.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.Contacts;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactLookup;

// The star: flips the shown contact's STARRED flag in the contacts provider, then redraws the star.
final class FavouriteClickListener implements View.OnClickListener {
	final ShowDetailsFragment fragment;

	FavouriteClickListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.contactId == null)
			return;
		ContentValues values = new ContentValues();
		// STARRED is written as 0 or 1, so a starred contact gets 0 and an unstarred one gets 1.
		// The id is passed to ContactLookup as a string by concatenation.
		values.put(Contacts.STARRED, ContactLookup.isFavourite(v.getContext(), fragment.contactId + "") ? 0 : 1);
		v.getContext().getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, fragment.contactId), values, null, null);
		fragment.updateFavouriteState();
	}
}
