/*
 * Manages profile pictures kept as files in the app's profile_pictures folder, one per number plus
 * one for the user. Reads go through decodeFile, which samples down by powers of two, and then
 * scaleBitmap for an exact size, with the contact photo as a fallback. uploadImage runs on its own
 * thread and, only on a 2xx answer, saves the own file and updates the view on the main thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.ContactLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Profile pictures: one local file per number (and one for the user's own), decoding and
 * scaling, contact photos, and the upload of the own picture to the profile-picture server.
 */
public class AvatarLoader {
	private final Context context;

	public AvatarLoader(Context context) {
		// The application context is kept so the loader holds no Activity. The upload thread uses
		// it for the files folder and for the broadcast.
		this.context = context.getApplicationContext();
	}

	/** The picture file of a number, or the own one for null; it may not exist. */
	public static File getProfileImageFile(Context context, String number) {
		File dir = new File(context.getFilesDir(), "profile_pictures");
		// mkdirs runs on every call, so callers can write to the returned file straight away; it
		// does nothing when the folder already exists.
		dir.mkdirs();
		// Characters other than letters, digits, underscore, plus, dot and dash become
		// underscores, so +44 20-7 gives number_+44_20-7.
		return new File(dir, number == null ? "own" : "number_" + number.replaceAll("[^\\w+.-]", "_"));
	}

	public static File getAvatarFile(Context context, String number) {
		return getProfileImageFile(context, number);
	}

	/**
	 * Decodes the file down-sampled by the largest power of two that keeps it at least
	 * width x height; a size of 0 keeps the full size. Null if the file is missing or no image.
	 */
	public static Bitmap decodeFile(String path, int width, int height) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into outWidth and outHeight, without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		if (width > 0 && height > 0) {
			// Doubling stops before either side would drop below the target. For example, a
			// 1000x800 file asked for at 200x200 goes 1, 2, 4 and stops, because at 8 the width of
			// 125 is under 200. It then decodes at about 250x200.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		// A file that is not a decodable image makes this second pass return null.
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeBitmap(String path, int height, int width) {
		return decodeFile(path, width, height);
	}

	public static Bitmap decodeScaledBitmap(String path, int width, int height) {
		return decodeFile(path, width, height);
	}

	/** Scales to exactly width x height; null stays null, a size of 0 leaves it as it is. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The photo of the contact at contactUri. */
	public static Bitmap loadBitmap(Context context, Uri contactUri, int width, int height) {
		// The true flag asks for the high-resolution photo when there is one. A null stream,
		// meaning no photo, is allowed by try-with-resources and yields null.
		try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true)) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** The number's profile picture if there is one, else its contact photo, scaled. */
	public static Bitmap loadContactBitmap(Context context, String number, int width, int height) {
		// The own file is decoded first, and the contact photo is looked up only when that gives
		// nothing. Either result is then scaled to the exact size, and null stays null.
		Bitmap bitmap = decodeFile(getProfileImageFile(context, number).getPath(), width, height);
		if (bitmap == null) {
			bitmap = ContactLookup.getContactPhoto(context, number);
		}
		return scaleBitmap(bitmap, width, height);
	}

	public static Bitmap loadContactPhoto(Context context, String number, int width, int height) {
		return loadContactBitmap(context, number, width, height);
	}

	/**
	 * PUTs the image to baseUrl + user in the background. On success it becomes the own picture,
	 * is shown in imageView and "uploadComplete" is broadcast; a failure is only logged.
	 */
	public void uploadImage(final String baseUrl, final ImageView imageView, final String user, final String password,
			final String imagePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The file is read into memory once so that the same bytes are both sent and
					// saved as the own picture.
					byte[] image = Files.readAllBytes(new File(imagePath).toPath());
					HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + user).openConnection();
					connection.setRequestMethod("PUT");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "image/jpeg");
					connection.setRequestProperty("Authorization",
							"Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
					try (OutputStream out = connection.getOutputStream()) {
						out.write(image);
					}
					int code = connection.getResponseCode();
					connection.disconnect();
					// Integer division groups the codes, so 200 and 204 pass, while 302 or 404
					// give 3 or 4 and stop here without touching the own file.
					if (code / 100 != 2) {
						Log.w("AvatarLoader", "upload answered " + code);
						return;
					}
					final File own = getProfileImageFile(context, null);
					try (OutputStream out = new FileOutputStream(own)) {
						out.write(image);
					}
					// Views may only be touched on the main thread, so the view update and the
					// broadcast are posted to its looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Sizes of 0, as before the view is laid out, decode the picture at
							// full size.
							Bitmap bitmap = decodeFile(own.getPath(), imageView.getWidth(), imageView.getHeight());
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uploadComplete"));
						}
					});
				} catch (IOException e) {
					Log.w("AvatarLoader", "upload failed", e);
				}
			}
		}).start();
	}
}
