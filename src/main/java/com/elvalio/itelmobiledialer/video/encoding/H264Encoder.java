/*
 * Splits each encoder output buffer into NAL units and files SPS and PPS in H264ParameterSets
 * instead of sending them where they appear. Every other unit goes through nal, which uses
 * Encoder.send for a single packet or for FU-A fragments. Before the first IDR unit of a buffer
 * the stored SPS and PPS go out, so each IDR picture carries what it needs to be decoded.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 (video/avc) in RTP by RFC 6184: a NAL unit that fits goes in one packet, a larger one in FU-A
 * fragments; SPS and PPS go before each IDR picture; the marker bit ends each access unit.
 */
public class H264Encoder extends Encoder {
	private final H264ParameterSets parameterSets = new H264ParameterSets();

	public H264Encoder(int width, int height, Context context) throws IOException {
		super("video/avc", width, height);
	}

	@Override
	void packetize(byte[] data, long timestamp) throws IOException {
		List<int[]> units = units(data);
		// The sets go out at most once per buffer, even when the buffer holds several IDR slices.
		boolean setsSent = false;
		for (int k = 0; k < units.size(); k++) {
			int from = units.get(k)[0], to = units.get(k)[1];
			if (parameterSets.keep(data, from, to)) {
				continue;
			}
			// Type 5 is an IDR slice; nothing is prepended until both sets have been seen.
			if ((data[from] & 0x1f) == 5 && !setsSent && parameterSets.sps != null && parameterSets.pps != null) {
				nal(parameterSets.sps, 0, parameterSets.sps.length, false, timestamp);
				nal(parameterSets.pps, 0, parameterSets.pps.length, false, timestamp);
				setsSent = true;
			}
			// Only the buffer's last unit carries the marker that ends the access unit.
			nal(data, from, to, k == units.size() - 1, timestamp);
		}
	}

	// The NAL units of an Annex B buffer as {from, to}, without start codes
	static List<int[]> units(byte[] d) {
		List<int[]> units = new ArrayList<>();
		int from = -1;
		// Bytes before the first start code are skipped, because from is still -1 when the first
		// match calls add.
		for (int i = 0; i + 2 < d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				add(units, d, from, i);
				from = i + 3;
				// Jumps past the start code so its 01 byte is not scanned again.
				i += 2;
			}
		}
		add(units, d, from, d.length);
		return units;
	}

	// a unit ends before the zero bytes of the next start code
	private static void add(List<int[]> units, byte[] d, int from, int to) {
		// The extra zero of a 4-byte start code lands at the end of the previous unit and is
		// trimmed: in 00 00 00 01 67 AA 00 00 00 01 68 the units are 67 AA and 68.
		while (from >= 0 && to > from && d[to - 1] == 0) {
			to--;
		}
		// Empty or unstarted ranges are dropped, so every kept unit has at least its header byte.
		if (from >= 0 && to > from) {
			units.add(new int[] {from, to});
		}
	}

	private void nal(byte[] d, int from, int to, boolean marker, long timestamp) throws IOException {
		// A unit of up to 1400 bytes, header included, fits one packet whole.
		if (to - from <= MTU) {
			System.arraycopy(d, from, packet, 12, to - from);
			send(to - from, marker, timestamp);
			return;
		}
		// FU indicator: the NAL header's F and NRI with type 28; FU header: start, end, the NAL type
		packet[12] = (byte) ((d[from] & 0xe0) | 28);
		// Fragments start after the NAL header, which the FU indicator and FU header replace; a
		// 3000-byte unit sends 2999 bytes as 1398, 1398 and 203.
		for (int i = from + 1; i < to;) {
			int n = Math.min(MTU - 2, to - i);
			packet[13] = (byte) ((i == from + 1 ? 0x80 : 0) | (i + n == to ? 0x40 : 0) | (d[from] & 0x1f));
			System.arraycopy(d, i, packet, 14, n);
			i += n;
			// The marker goes only on the last fragment of the buffer's last unit.
			send(n + 2, marker && i == to, timestamp);
		}
	}
}
