/*
 * Stores the message's text and time in the static pendingText and pendingTime, then drops the
 * activity's shared messageOptionsPopup below the bubble, and the copy and forward listeners read
 * those statics.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// A long press on a message bubble offers copy, forward and delete for that message
class MessageLongClickListener implements View.OnLongClickListener {
	private final SendMessageActivity activity;
	private final String content;
	private final Long millis;

	MessageLongClickListener(SendMessageActivity.MessageAdapter adapter, SendMessageActivity.ViewHolder holder, String content, Long millis) {
		this.activity = adapter.activity;
		this.content = content;
		this.millis = millis;
	}

	@Override
	public boolean onLongClick(View bubble) {
		SendMessageActivity.pendingText = content;
		SendMessageActivity.pendingTime = millis;
		activity.messageOptionsPopup.showAsDropDown(bubble, activity.popupMarginX, activity.popupOffsetY);
		// Returning true consumes the long press so no click follows it.
		return true;
	}
}
