/*
 * Holds the latest SPS and PPS seen in the encoder's output. H264Encoder offers every NAL unit to
 * keep and reads the fields directly before an IDR picture.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;

/**
 * The SPS and PPS of the encoder's H.264 stream, kept to go out before each IDR picture.
 */
public class H264ParameterSets {
	byte[] sps, pps;

	// Keeps the NAL unit data[from, to) if it is a parameter set, and says whether it was
	boolean keep(byte[] data, int from, int to) {
		// data[from] is the NAL header, and its low five bits are the type; a newer set replaces
		// the one stored.
		int type = data[from] & 0x1f;
		if (type == 7) {
			sps = Arrays.copyOfRange(data, from, to);
		} else if (type == 8) {
			pps = Arrays.copyOfRange(data, from, to);
		}
		return type == 7 || type == 8;
	}
}
