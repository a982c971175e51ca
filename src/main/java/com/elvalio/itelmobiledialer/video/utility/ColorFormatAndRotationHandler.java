/*
 * Converts camera frames for the encoder: convert allocates the output, then runs rotate over the
 * Y plane and over the interleaved chroma plane. setFrameDimensions must be called first, and its
 * static size is shared by all callers.
 */
package com.elvalio.itelmobiledialer.video.utility;

/**
 * Turns the camera's NV21 frames into the encoder's NV12 (Y plane, then U and V interleaved) and rotates
 * them clockwise so that the picture is upright.
 */
public class ColorFormatAndRotationHandler {
	// The size of the frames after rotation, as the encoder takes them
	static int width, height;

	public static void setFrameDimensions(int frameWidth, int frameHeight) {
		width = frameWidth;
		height = frameHeight;
	}

	// An NV21 camera frame turned by degrees (0, 90, 180 or 270) into an NV12 frame of the set size
	public static byte[] convert(byte[] nv21, int degrees) {
		boolean turned = degrees % 180 != 0;
		// w and h are the camera's size: with a set size of 240x320 and 90 degrees the source is
		// 320x240, and out holds 320*240*3/2 = 115200 bytes.
		int w = turned ? height : width, h = turned ? width : height;
		byte[] out = new byte[w * h * 3 / 2];
		rotate(nv21, 0, w, h, degrees, out, 1);
		// The chroma plane starts after the w*h luma bytes and has half the width and height, in
		// 2-byte pairs.
		rotate(nv21, w * h, w / 2, h / 2, degrees, out, 2);
		return out;
	}

	// One plane of w x h pixels of size bytes from src[from] to dst[from], turned; the chroma pairs
	// (size 2) swap V,U into U,V
	private static void rotate(byte[] src, int from, int w, int h, int degrees, byte[] dst, int size) {
		int outWidth = degrees % 180 == 0 ? w : h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int ox = x, oy = y;
				if (degrees == 90) {
					// At 90 degrees, pixel (0,0) of a 4x2 plane lands at (1,0), the top right of
					// the 2x4 output: the turn is clockwise.
					ox = h - 1 - y;
					oy = x;
				} else if (degrees == 180) {
					ox = w - 1 - x;
					oy = h - 1 - y;
				} else if (degrees == 270) {
					ox = y;
					oy = w - 1 - x;
				}
				int s = from + (y * w + x) * size, d = from + (oy * outWidth + ox) * size;
				// NV21 pairs are V then U, so U comes from the second byte; with size 1 the single
				// byte is copied.
				dst[d] = src[s + size - 1];
				if (size == 2) {
					dst[d + 1] = src[s];
				}
			}
		}
	}
}
