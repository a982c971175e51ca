/*
 * Callback from a list fragment to its host when one of its rows is clicked.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;

// Implemented by PhoneBookFrargment: a row of the source list was clicked, the other lists drop their check.
public interface ContactClickedListener {
	void onContactClicked(Fragment source);
}
