/*
 * Adds nothing to FileTransferClickListener, so a tap calls togglePad with the pressed view.
 */
package com.elvalio.itelmobiledialer.ims;

// The sound button: a pad button like the others
final class SoundClickListener extends FileTransferClickListener {

	SoundClickListener(SendMessageActivity activity) {
		super(activity);
	}
}
