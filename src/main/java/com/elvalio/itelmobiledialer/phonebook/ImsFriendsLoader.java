/*
 * Inherits PresenceLoader's query and observer, so the friends list reloads whenever the presence
 * rows change.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;

// The IM friends page lists the same presence rows as the contacts page's badges.
final class ImsFriendsLoader extends PresenceLoader {

	ImsFriendsLoader(ImsFriendsFragment fragment, Context context) {
		super(null, context);
	}
}
