/*
 * Adds nothing to FileTransferClickListener, so a tap calls togglePad with the pressed view.
 */
package com.elvalio.itelmobiledialer.ims;

// The emoticon button: a pad button like the others
final class EmoticonClickListener2 extends FileTransferClickListener {

	EmoticonClickListener2(SendMessageActivity activity) {
		super(activity);
	}
}
