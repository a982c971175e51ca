/*
 * Inherits SmsClickListener's row lookup and digit stripping, sending under the "startvideocall"
 * key.
 */
package com.elvalio.itelmobiledialer.phonebook;

// A number row's video button: a video call to that number.
final class VideoCallClickListener extends SmsClickListener {

	VideoCallClickListener(ShowDetailsFragment.NumberAdapter adapter) {
		super(adapter, "startvideocall");
	}
}
