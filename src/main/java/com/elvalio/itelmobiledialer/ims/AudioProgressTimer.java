/*
 * A countdown that refreshes an audio item's shown position from the player every 1000 ms and
 * shows the item as stopped when the countdown runs out.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;

// Shows the playing clip's position once a second until its end
final class AudioProgressTimer extends CountDownTimer {
	private final SendMessageActivity.AudioPlayer player;
	private final SendMessageActivity.AudioItem item;

	AudioProgressTimer(SendMessageActivity.AudioPlayer player, long millisInFuture, int startPosition, SendMessageActivity.AudioItem item) {
		super(millisInFuture, 1000);
		this.player = player;
		this.item = item;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The shown time is read from the player's current position, not worked out from
		// millisUntilFinished.
		item.updateDuration(player.getCurrentPosition());
	}

	@Override
	public void onFinish() {
		item.showStopped();
	}
}
