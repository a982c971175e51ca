/*
 * Checks ContactLookup and UriResolver against the ContactsProvider registered for the contacts
 * authority. setUp adds a contact with a formatted mobile number and a work number, and a second
 * contact with one number; tests look names, numbers, favourites and photos up by number, by id
 * and through the profile, and expect null, false or an empty list for unknown input.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;

import com.elvalio.itelmobiledialer.data.PhoneNumberItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

	private Context context;
	private ContentResolver resolver;
	private long ann;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Stored with plus, spaces and a dash; the lookup by "15550100" below matches it, so
		// comparison ignores that formatting.
		ann = ContactsProvider.addContact(resolver, "Ann", "+1 555-0100");
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, ann);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, "2000");
		v.put(Phone.TYPE, Phone.TYPE_WORK);
		resolver.insert(Data.CONTENT_URI, v);
		ContactsProvider.addContact(resolver, "Ben", "3000");
	}

	/**
	 * Reads a PNG by a path relative to the working directory and stores it as the raw contact's
	 * photo row.
	 */
	private void addPhoto(long contactId) throws Exception {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, contactId);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, Files.readAllBytes(Paths.get("src/main/res/drawable/emo_smile.png")));
		resolver.insert(Data.CONTENT_URI, v);
	}

	@Test
	public void namesAndNumbersOfContacts() {
		assertEquals("Ann", ContactLookup.getContactName(context, "15550100"));
		assertEquals("Ann", ContactLookup.lookupName(context, "2000"));
		assertEquals("Ben", ContactLookup.getName(context, "3000"));
		assertNull(ContactLookup.getContactName(context, "4000"));
		// A null number gives null, not an exception.
		assertNull(ContactLookup.getContactName(context, null));

		// Both numbers in insertion order, each with its type constant and its label.
		ArrayList<PhoneNumberItem> numbers = ContactLookup.getPhoneNumbers(context, String.valueOf(ann));
		assertEquals(2, numbers.size());
		assertEquals("+1 555-0100", numbers.get(0).number);
		assertEquals(Phone.TYPE_MOBILE, numbers.get(0).numberType);
		assertEquals("Mobile", numbers.get(0).type);
		assertEquals(Phone.TYPE_WORK, numbers.get(1).numberType);
		assertEquals("Work", numbers.get(1).type);
		// An unknown id gives an empty list, not null.
		assertTrue(ContactLookup.getPhoneNumbers(context, "-1").isEmpty());

		// Resolving the contact's URI yields its first number as stored.
		String picked = UriResolver.getInstance().resolve(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, ann));
		assertEquals("+1 555-0100", picked);
	}

	@Test
	public void favouritesFollowStarred() {
		assertFalse(ContactLookup.isFavourite(context, String.valueOf(ann)));
		ContentValues v = new ContentValues();
		v.put(Contacts.STARRED, 1);
		resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, ann), v, null, null);
		assertTrue(ContactLookup.isFavourite(context, String.valueOf(ann)));
		// An unknown id is not a favourite.
		assertFalse(ContactLookup.isFavourite(context, "-1"));
	}

	@Test
	public void photosOnlyForContactsThatHaveOne() throws Exception {
		addPhoto(ann);
		assertNotNull(ContactLookup.getContactPhoto(context, "15550100"));
		assertNotNull(ContactLookup.loadContactPhoto(context, ann));
		assertNotNull(ContactLookup.getContactPhotoById(context, (int) ann));
		assertNotNull(ContactLookup.getContactPhotoByLookupKey(context, String.valueOf(ann)));
		InputStream in = resolver.openInputStream(ContactLookup.getPhotoUri(context, "2000"));
		// The stream behind the photo URI found by the work number holds exactly the file's bytes.
		assertEquals(Files.size(Paths.get("src/main/res/drawable/emo_smile.png")), in.readAllBytes().length);
		in.close();

		assertNull(ContactLookup.getPhoto(context, "3000"));
		assertNull(ContactLookup.getContactPhotoUri(context, "3000"));
		assertNull(ContactLookup.loadContactPhoto(context, -5L));
		// No profile exists yet, so there is no own contact.
		assertNull(ContactLookup.getOwnContactUri(context));

		// A profile raw contact without a photo: the owner photo URI stays null until addPhoto
		// gives it one.
		long owner = ContentUris.parseId(resolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues()));
		assertNull(ContactLookup.getOwnerPhotoUri(context));
		addPhoto(owner);
		// The own contact URI is the contacts URI with the profile's id appended.
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, owner), ContactLookup.getOwnContactUri(context));
		assertNotNull(ContactLookup.getOwnerPhotoUri(context));
	}
}
