/*
 * Wraps the contacts provider: look-ups by number go through the phone-lookup filter URI, the
 * others query the contacts, profile or phone tables by id or lookup key. Every query runs through
 * query, which refuses a null context or a null first argument, and mostly through first, which
 * reads one column of the first row and always closes the cursor. Photos are decoded from provider
 * streams by photo, which turns every failure into null. Many public methods are plain aliases of
 * another.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;

import com.elvalio.itelmobiledialer.data.PhoneNumberItem;

import java.io.InputStream;
import java.util.ArrayList;

/** Look-ups in the phone's contacts; every method answers null/false/empty when nothing is found. */
public final class ContactLookup {

	private ContactLookup() {
	}

	public static String getContactName(Context context, String number) {
		return byNumber(context, number, PhoneLookup.DISPLAY_NAME);
	}

	public static String lookupName(Context context, String number) {
		return getContactName(context, number);
	}

	public static String getName(Context context, String number) {
		return getContactName(context, number);
	}

	public static Bitmap getContactPhoto(Context context, String number) {
		String id = byNumber(context, number, PhoneLookup._ID);
		// Resolves the number to a contact id, then loads the thumbnail, not the large photo.
		return id == null ? null : loadContactPhotoLegacy(context, Long.valueOf(id));
	}

	public static Bitmap lookupPhoto(Context context, String number) {
		return getContactPhoto(context, number);
	}

	public static Bitmap getPhoto(Context context, String number) {
		return getContactPhoto(context, number);
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		return uri(byNumber(context, number, PhoneLookup.PHOTO_THUMBNAIL_URI));
	}

	public static Uri getPhotoUri(Context context, String number) {
		return getContactPhotoUri(context, number);
	}

	/** The device owner's contact, or null. */
	public static Uri getOwnContactUri(Context context) {
		// The profile table holds the device owner's own contact; its id is turned into an
		// ordinary contacts URI.
		String id = first(context, Profile.CONTENT_URI, Contacts._ID, null);
		return id == null ? null : ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
	}

	public static Uri getOwnerPhotoUri(Context context) {
		return uri(first(context, Profile.CONTENT_URI, Contacts.PHOTO_URI, null));
	}

	public static Bitmap getContactPhotoById(Context context, int contactId) {
		return loadContactPhotoLegacy(context, (long) contactId);
	}

	public static Bitmap getContactPhotoByLookupKey(Context context, String lookupKey) {
		String id = first(context, Contacts.CONTENT_URI, Contacts._ID, Contacts.LOOKUP_KEY + "=?", lookupKey);
		return id == null ? null : loadContactPhotoLegacy(context, Long.valueOf(id));
	}

	public static ArrayList<PhoneNumberItem> getPhoneNumbers(Context context, String contactId) {
		ArrayList<PhoneNumberItem> items = new ArrayList<PhoneNumberItem>();
		// NUMBER, TYPE and LABEL are read below by index 0, 1 and 2, so this order must stay.
		Cursor c = query(context, Phone.CONTENT_URI, new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL},
				Phone.CONTACT_ID + "=?", contactId);
		while (c != null && c.moveToNext()) {
			int type = c.getInt(1);
			items.add(new PhoneNumberItem(c.getString(0),
					Phone.getTypeLabel(context.getResources(), type, c.getString(2)).toString(), type));
		}
		// A null cursor (no context, null id) leaves the list empty.
		if (c != null)
			c.close();
		return items;
	}

	public static boolean isFavourite(Context context, String contactId) {
		// STARRED is read as text and only "1" counts, so an unknown or null id gives false.
		return "1".equals(first(context, Contacts.CONTENT_URI, Contacts.STARRED, Contacts._ID + "=?", contactId));
	}

	/** The large photo, else the thumbnail. */
	public static Bitmap loadContactPhoto(Context context, Long contactId) {
		return photo(context, contactId, true);
	}

	/** The thumbnail. */
	public static Bitmap loadContactPhotoLegacy(Context context, Long contactId) {
		return photo(context, contactId, false);
	}

	private static Bitmap photo(Context context, Long contactId, boolean large) {
		if (context == null || contactId == null)
			return null;
		try {
			// true asks for the high-resolution photo with the thumbnail as fallback; false gives
			// only the thumbnail.
			InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), large);
			if (in == null)
				return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed even when decoding throws; undecodable data gives a null bitmap.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static String byNumber(Context context, String number, String column) {
		if (number == null || number.length() == 0)
			return null;
		// The number is URL-encoded into the path, so characters such as + and # reach the
		// provider intact.
		return first(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), column, null);
	}

	/** The first row's value of one column, or null. */
	static String first(Context context, Uri uri, String column, String selection, String... args) {
		Cursor c = query(context, uri, new String[] {column}, selection, args);
		if (c == null)
			return null;
		try {
			// Index 0 because the projection holds only the requested column.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String... args) {
		// With a selection, a missing or null first argument returns null without querying.
		if (context == null || (selection != null && (args.length == 0 || args[0] == null)))
			return null;
		// Arguments are passed only with a selection; without one any given are dropped.
		return context.getContentResolver().query(uri, projection, selection, selection == null ? null : args, null);
	}

	private static Uri uri(String s) {
		return s == null ? null : Uri.parse(s);
	}
}
