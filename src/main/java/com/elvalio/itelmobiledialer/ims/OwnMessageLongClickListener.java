/*
 * Inherits everything from MessageLongClickListener, so a long press stores the text and time and
 * shows the same popup.
 */
package com.elvalio.itelmobiledialer.ims;

// The same options on an own message
final class OwnMessageLongClickListener extends MessageLongClickListener {

	OwnMessageLongClickListener(SendMessageActivity.MessageAdapter adapter, SendMessageActivity.ViewHolder holder, String content, Long millis) {
		super(adapter, holder, content, millis);
	}
}
