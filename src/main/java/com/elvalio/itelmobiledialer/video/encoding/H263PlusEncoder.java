/*
 * Splits each encoded H.263 picture into RTP packets of at most MTU bytes, each behind the RFC
 * 4629 2-byte header, with the marker on the picture's last packet.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import java.io.IOException;

/**
 * H.263 (video/3gpp) in RTP by RFC 4629 (H263-1998): each packet has the 2-byte payload header; the
 * picture's first packet sets P and leaves out the two zero bytes of its start code.
 */
public class H263PlusEncoder extends Encoder {

	public H263PlusEncoder(int width, int height, Context context) throws IOException {
		super("video/3gpp", width, height);
	}

	@Override
	void packetize(byte[] data, long timestamp) throws IOException {
		boolean p = data.length > 1 && data[0] == 0 && data[1] == 0;
		int i = p ? 2 : 0;
		// The do-while always sends at least one packet, so even an empty buffer goes out as a
		// bare header with the marker set.
		do {
			// A 3000-byte picture that starts with 00 00 leaves 2998 bytes, sent as packets of
			// 1398, 1398 and 202 bytes.
			int n = Math.min(MTU - 2, data.length - i);
			packet[12] = (byte) (p ? 0x04 : 0);
			packet[13] = 0;
			System.arraycopy(data, i, packet, 14, n);
			i += n;
			send(n + 2, i == data.length, timestamp);
			p = false;
		} while (i < data.length);
	}
}
