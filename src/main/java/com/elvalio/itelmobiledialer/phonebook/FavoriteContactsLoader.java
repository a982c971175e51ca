/*
 * Cursor loader over the contacts provider that selects starred contacts' id, display name and
 * lookup key, sorted by name with the locale's collation.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;

// The starred contacts, by name; the provider's change notices load them again.
final class FavoriteContactsLoader extends CursorLoader {

	FavoriteContactsLoader(ShowFavoriteFragment fragment, Context context) {
		// The fragment argument is not used; only the context reaches the loader.
		super(context, Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY},
				Contacts.STARRED + "=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
}
