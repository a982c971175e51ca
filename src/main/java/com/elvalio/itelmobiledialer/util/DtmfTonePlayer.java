/*
 * Holds one ToneGenerator on the DTMF stream at volume 80 of 100; if creating it throws, generator
 * stays null and playTone does nothing.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays the local DTMF tone of a key: 0-9 the digits, 10 star, 11 hash (ToneGenerator's indexes). */
public class DtmfTonePlayer {

	private ToneGenerator generator;

	public DtmfTonePlayer() {
		try {
			generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		} catch (RuntimeException e) {
			generator = null;
		}
	}

	public void playTone(int tone) {
		if (generator != null)
			generator.startTone(tone, 150);
	}
}
