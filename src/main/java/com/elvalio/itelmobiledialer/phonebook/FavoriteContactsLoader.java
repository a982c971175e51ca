package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract.Contacts;

// The starred contacts, by name; the provider's change notices load them again.
final class FavoriteContactsLoader extends android.support.v4.content.d {

	FavoriteContactsLoader(ShowFavoriteFragment fragment, Context context) {
		super(context, Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY},
				Contacts.STARRED + "=1", Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
}
