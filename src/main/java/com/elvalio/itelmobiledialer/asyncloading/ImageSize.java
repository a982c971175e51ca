/*
 * A plain width and height pair, filled in by ImageUtils.getImageSize.
 */
package com.elvalio.itelmobiledialer.asyncloading;

public class ImageSize {
	public int width;
	public int height;
}
