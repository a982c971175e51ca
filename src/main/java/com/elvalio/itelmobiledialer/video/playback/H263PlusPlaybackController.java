/*
 * Removes the RFC 4629 payload header, VRC byte and extra picture header from each packet and
 * appends the rest, restoring the two zero bytes that P stands for.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * RFC 4629 (H263-1998) depacketizing: the payload header RR(5) P V PLEN(6) PEBIT(3), the VRC byte and the
 * extra picture header are skipped; P puts back the start code's two zero bytes.
 */
public class H263PlusPlaybackController extends PlaybackController {

	public H263PlusPlaybackController(VideoPlayer player) {
		super(player);
	}

	@Override
	void depacketize(byte[] b, int off, int len) {
		// Example: 0x02 0x28 (V set, PLEN 5) gives skip 2 + 1 + 5 = 8. A skip past the packet's
		// end makes the copy length negative, and the exception marks the frame broken in
		// PlaybackController.run.
		int skip = 2 + ((b[off] & 0x02) != 0 ? 1 : 0) + (((b[off] & 0x01) << 5) | ((b[off + 1] & 0xff) >> 3));
		if ((b[off] & 0x04) != 0) {
			append(new byte[2], 0, 2);
		}
		append(b, off + skip, len - skip);
	}
}
