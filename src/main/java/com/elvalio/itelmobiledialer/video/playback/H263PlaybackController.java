/*
 * Strips the RFC 2190 header from each packet and appends the rest to the frame, merging a byte
 * that is split between two packets.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * RFC 2190 (plain H.263) depacketizing: a mode A (F=0, 4 bytes), B (F=1 P=0, 8 bytes) or C (F=1 P=1,
 * 12 bytes) header; SBIT and EBIT bits are left out of the first and last byte, so a packet starting
 * within a byte completes the previous packet's last byte.
 */
public class H263PlaybackController extends PlaybackController {

	public H263PlaybackController(VideoPlayer player) {
		super(player);
	}

	@Override
	void depacketize(byte[] b, int off, int len) {
		// F (0x80) and P (0x40) of the first byte select the header length.
		int header = (b[off] & 0x80) == 0 ? 4 : (b[off] & 0x40) == 0 ? 8 : 12;
		int sbit = (b[off] >> 3) & 7, ebit = b[off] & 7;
		int from = off + header, n = len - header;
		if (sbit != 0 && size > 0) {
			// With sbit 3, the mask 0x1f moves the first byte's low five bits into the last frame
			// byte, whose low bits the previous packet's EBIT cleared. When nothing is buffered
			// yet, the partial byte is appended whole instead.
			frame[size - 1] |= b[from] & (0xff >> sbit);
			from++;
			n--;
		}
		append(b, from, n);
		// With ebit 3 the mask is 0xf8, which clears the unused low bits.
		frame[size - 1] &= 0xff << ebit;
	}
}
