/*
 * One shared instance that maps a picked URI to a phone number through ContactLookup.first;
 * resolve is an alias.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/** Turns a picked contact (or phone) URI into one of its phone numbers. */
public final class UriResolver {

	private static final UriResolver instance = new UriResolver();

	public static UriResolver getInstance() {
		return instance;
	}

	/** The number of a picked phone row, or the first number of a picked contact; null if none. */
	public String getPhoneNumber(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A contact URI is matched by prefix and its trailing id selects that contact's phones,
		// taking the first row returned; any other URI is read directly as a row with a NUMBER
		// column.
		if (uri.toString().startsWith(Contacts.CONTENT_URI.toString()))
			return ContactLookup.first(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + "=?",
					String.valueOf(ContentUris.parseId(uri)));
		return ContactLookup.first(context, uri, Phone.NUMBER, null);
	}

	public String resolve(Context context, Uri uri) {
		return getPhoneNumber(context, uri);
	}
}
