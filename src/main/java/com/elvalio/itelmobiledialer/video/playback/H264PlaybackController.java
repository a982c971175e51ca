/*
 * Turns each RTP payload into Annex B bytes on the frame. Each NAL unit gets a 4-byte start code,
 * FU-A fragments are joined behind one rebuilt NAL header, and malformed payloads throw so the
 * frame is dropped.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * RFC 6184 depacketizing into an Annex B access unit: single NAL unit packets, STAP-A and FU-A.
 */
public class H264PlaybackController extends PlaybackController {

	public H264PlaybackController(VideoPlayer player) {
		super(player);
	}

	@Override
	void depacketize(byte[] b, int off, int len) {
		int type = b[off] & 0x1f;
		if (type == 24) {
			// STAP-A: NAL units, each behind its 16-bit size
			for (int i = off + 1, n; i < off + len; i += 2 + n) {
				// A size field cut off by the packet's end sets n to len, so the range check below
				// throws. Example: 18 00 02 67 42 00 01 68 yields the units 67 42 and 68.
				n = i + 2 > off + len ? len : ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
				if (i + 2 + n > off + len) {
					throw new IndexOutOfBoundsException("STAP-A unit beyond the packet");
				}
				unit(b, i + 2, n);
			}
		} else if (type == 28) {
			// FU-A: the start fragment rebuilds the NAL header from the FU indicator and FU header
			if ((b[off + 1] & 0x80) != 0) {
				append(START_CODE, 0, 4);
				// Indicator 0x7c with FU header 0x85 rebuilds the header 0x65: NRI from the
				// indicator, type 5 from the FU header.
				append(new byte[] {(byte) ((b[off] & 0xe0) | (b[off + 1] & 0x1f))}, 0, 1);
			} else if (size == 0) {
				// A middle or end fragment arriving with nothing buffered means the start fragment
				// was lost.
				throw new IllegalStateException("FU-A fragment without its start");
			}
			append(b, off + 2, len - 2);
		} else {
			unit(b, off, len);
		}
	}

	private void unit(byte[] b, int off, int len) {
		append(START_CODE, 0, 4);
		append(b, off, len);
	}
}
