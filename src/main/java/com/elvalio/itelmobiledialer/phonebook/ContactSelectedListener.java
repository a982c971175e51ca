/*
 * Callback the phone book lists use to hand a chosen contact to the host.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

// Implemented by the activity hosting the phone book: show the contact in data ("name", "_id").
public interface ContactSelectedListener {
	void onContactSelected(Bundle data);
}
