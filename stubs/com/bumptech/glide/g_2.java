// Stands in for Glide: a synchronous loader of a drawable resource or a local picture or video file into an ImageView.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

public class g_2 {
	private Object model;
	private float multiplier = 1f;

	// with(context); one object serves as request manager and request builder
	public static g_2 a(Context context) { return new g_2(); }

	// load(resource id)
	public g_2 a(Integer resId) { model = resId; return this; }

	// load(file path)
	public g_2 a(String path) { model = path; return this; }

	// asGif / asBitmap / option setters: nothing to change here
	public g_2 g() { return this; }

	public g_2 b() { return this; }

	public g_2 c() { return this; }

	public g_2 a() { return this; }

	// sizeMultiplier
	public g_2 a(float multiplier) { this.multiplier = multiplier; return this; }

	// into: a file that decodes neither as picture nor as video leaves the view as it is
	public void a(ImageView view) {
		if (model instanceof Integer) {
			view.setImageResource((Integer) model);
			return;
		}
		String path = (String) model;
		int width = size(view.getWidth(), view.getLayoutParams() == null ? 0 : view.getLayoutParams().width);
		int height = size(view.getHeight(), view.getLayoutParams() == null ? 0 : view.getLayoutParams().height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		Bitmap bitmap = null;
		if (options.outWidth > 0 && options.outHeight > 0) {
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			bitmap = decode(path, options);
		}
		if (bitmap == null) bitmap = videoFrame(path, width, height);
		if (bitmap != null) view.setImageBitmap(bitmap);
	}

	// The view's size, or the size its layout asks for, times the multiplier; unknown: no limit.
	private int size(int measured, int requested) {
		int size = measured > 0 ? measured : requested;
		return size > 0 ? Math.max(1, (int) (size * multiplier)) : Integer.MAX_VALUE;
	}

	// decodeStream rather than decodeFile: under Robolectric's native graphics decodeFile needs java.io opened
	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap videoFrame(String path, int width, int height) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null || width == Integer.MAX_VALUE || height == Integer.MAX_VALUE) return frame;
			float scale = Math.min(1f, Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight()));
			return Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)), Math.max(1, (int) (frame.getHeight() * scale)), true);
		} catch (Exception e) {
			return null;
		}
	}
}
