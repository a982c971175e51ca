/*
 * Returns an audio message to its idle state when its MediaPlayer finishes. The item's saved
 * position is set to zero and the item shows as stopped before the shared player is reset.
 */
package com.elvalio.itelmobiledialer.ims;

import android.media.MediaPlayer;

// A clip played to its end starts from the beginning next time; reset lets the player take the next clip
final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
	private final SendMessageActivity.AudioPlayer player;
	private final SendMessageActivity.AudioItem item;

	AudioCompletionListener(SendMessageActivity.AudioPlayer player, SendMessageActivity.AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		item.setPosition(0);
		item.showStopped();
		player.reset();
	}
}
