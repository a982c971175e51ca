// Stand-in for the phone's contacts provider (authority com.android.contacts): a ContentProvider over
// its own SQLite database answering the ContactsContract URIs the app uses. Tests and the start
// register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
// and put contacts in through its RawContacts and Data inserts (addContact does that for a name and numbers).
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, FILTER = 4, LOOKUP = 5, DATA = 6, PHONES = 7,
			PHONE = 8, PHONE_LOOKUP = 9, PROFILE = 10, RAW = 11, PROFILE_RAW = 12;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = {"contacts", "contacts/#", "contacts/#/photo", "contacts/#/display_photo", "contacts/filter",
				"contacts/filter/*", "contacts/lookup/*", "contacts/lookup/*/#", "data", "data/phones", "data/phones/#",
				"phone_lookup/*", "profile", "raw_contacts", "profile/raw_contacts"};
		int[] codes = {CONTACTS, CONTACT, PHOTO, PHOTO, FILTER, FILTER, LOOKUP, LOOKUP, DATA, PHONES, PHONE,
				PHONE_LOOKUP, PROFILE, RAW, PROFILE_RAW};
		for (int i = 0; i < paths.length; i++)
			matcher.addURI(ContactsContract.AUTHORITY, paths[i], codes[i]);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String kind = "p.raw_contact_id=r._id AND p.mimetype='" + Photo.CONTENT_ITEM_TYPE + "'";
				String photoUri = "CASE WHEN p._id IS NULL THEN NULL ELSE '" + ContactsContract.Contacts.CONTENT_URI + "/'||r._id||'/";
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0, is_user_profile INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB)");
				// One raw contact per contact, so a contact's _id and lookup key follow its raw contact.
				db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.data1 AS display_name, CAST(r._id AS TEXT) AS lookup,"
						+ " r.starred AS starred, r.is_user_profile AS is_user_profile, p._id AS photo_id,"
						+ " CAST(EXISTS (SELECT 1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number,"
						+ photoUri + "display_photo' END AS photo_uri, " + photoUri + "photo' END AS photo_thumb_uri"
						+ " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id=r._id AND n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'"
						+ " LEFT JOIN data p ON " + kind);
				db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.lookup, c.starred,"
						+ " c.photo_id, c.photo_uri, c.photo_thumb_uri, c.is_user_profile FROM data d JOIN contacts c ON c._id=d.raw_contact_id");
				db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id, display_name, data1 AS number, data2 AS type,"
						+ " data3 AS label, data4 AS normalized_number, lookup, starred, photo_id, photo_uri, photo_thumb_uri"
						+ " FROM data_view WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Adds a contact with a name and mobile numbers through the provider's inserts; returns its id. */
	public static long addContact(ContentResolver resolver, String name, String... numbers) {
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, v);
		for (String number : numbers) {
			v.clear();
			v.put(Data.RAW_CONTACT_ID, id);
			v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, number);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, v);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view = "contacts", where = null, arg = null;
		switch (matcher.match(uri)) {
			case CONTACTS:
				break;
			case CONTACT:
				where = "_id=?";
				arg = uri.getLastPathSegment();
				break;
			case PHOTO:
				view = "data_view";
				where = "contact_id=? AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'";
				arg = uri.getPathSegments().get(1);
				break;
			case FILTER:
				where = "display_name LIKE ?";
				arg = "%" + (uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "") + "%";
				break;
			case LOOKUP:
				where = "lookup=?";
				arg = uri.getPathSegments().get(2);
				break;
			case DATA:
				view = "data_view";
				break;
			case PHONE:
				where = "_id=" + ContentUris.parseId(uri);
			case PHONES:
				view = "data_view";
				where = (where == null ? "" : where + " AND ") + "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
				break;
			case PHONE_LOOKUP:
				view = "phone_lookup";
				where = "normalized_number=?";
				arg = uri.getLastPathSegment().replaceAll("\\D", "");
				break;
			case PROFILE:
				where = "is_user_profile=1";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] args = selectionArgs == null ? new String[0] : selectionArgs;
		if (arg != null) {
			args = new String[args.length + 1];
			args[0] = arg;
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		if (selection != null)
			where = where == null ? selection : where + " AND (" + selection + ")";
		Cursor c = helper.getReadableDatabase().query(view, projection, where, args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		long id;
		switch (matcher.match(uri)) {
			case PROFILE_RAW:
				v.put("is_user_profile", 1);
			case RAW:
				id = db.insertOrThrow("raw_contacts", "_id", v);
				break;
			case DATA:
				if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE)) && !v.containsKey(Phone.NORMALIZED_NUMBER))
					v.put(Phone.NORMALIZED_NUMBER, v.getAsString(Phone.NUMBER).replaceAll("\\D", ""));
				id = db.insertOrThrow("data", null, v);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Sets STARRED of the contacts the URI and selection name. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = matcher.match(uri);
		if (match != CONTACTS && match != CONTACT)
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (match == CONTACT)
			selection = "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
		ContentValues v = new ContentValues();
		// Only STARRED is taken from values, while the real provider also writes the other
		// updatable columns it is given.
		v.put("starred", values.getAsInteger(ContactsContract.Contacts.STARRED));
		int count = helper.getWritableDatabase().update("raw_contacts", v,
				"_id IN (SELECT _id FROM contacts" + (selection == null ? ")" : " WHERE " + selection + ")"), selectionArgs);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and always reports 0 rows, where the real provider removes the matching
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; the real provider returns the MIME type for each URI, such as
		// the contact or data item type.
		return null;
	}

	/** Contact photos (contacts/#/photo and display_photo), served from a copy of the stored bytes. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (matcher.match(uri) != PHOTO)
			throw new FileNotFoundException(uri.toString());
		Cursor c = query(uri, new String[] {Photo.PHOTO}, null, null, null);
		byte[] bytes = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		if (bytes == null)
			throw new FileNotFoundException(uri.toString());
		File file = new File(getContext().getCacheDir(), "contact_photo_" + uri.getPathSegments().get(1));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
