/*
 * Exercises the phone-book screen of RootActivity under Robolectric. setUp fills the
 * ContactsProvider registered for the contacts authority, writes account 1001's settings and
 * starts the SIP server, builds RootActivity, then waits until the presence it receives marks 1002
 * on-net in CallLogDatabase. Each test builds PhoneBookActivity from the tab's intent through
 * phoneBook, which waits for a given number of laid-out rows, and checks rows, tabs and the
 * intents that taps start. Local broadcasts on DIALER collect in sent. tearDown stops the provider
 * and closes the server, so every test registers afresh.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import standin.ContactsProvider;

// The phone-book tab of RootActivity, registered with the SIP stand-in, on contacts put into the contacts
// stand-in: Anna (photo, starred, two numbers), Adam, bob, Carl (account 1002: presence rows), Dora (no number).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneBookTest {
	/**
	 * Action of the local broadcasts collected in sent; the video-call button is checked through
	 * the last one of these.
	 */
	static final String DIALER = "com.elvalio.itelmobiledialer.dialerguiintent";
	Application app = RuntimeEnvironment.getApplication();
	CallLogDatabase db = CallLogDatabase.getInstance(app);
	/**
	 * Every DIALER broadcast in arrival order, filled by the receiver registered in setUp.
	 */
	ArrayList<Intent> sent = new ArrayList<Intent>();
	RootActivity root;
	/**
	 * Controller of the last details() build, kept so a test can pause and resume that same
	 * activity.
	 */
	ActivityController<ShowDetailsActivity> detailsScreen;
	/**
	 * The id addContact returned; it is passed both as the raw contact id of the photo and phone
	 * rows and as the contact id in the starred update and the intents.
	 */
	long anna;

	@Before
	public void setUp() throws Exception {
		// Must run before any insert, since every row below goes through the resolver to this
		// provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.addContact(app.getContentResolver(), "bob", "555 0101");
		anna = ContactsProvider.addContact(app.getContentResolver(), "Anna", "5550102");
		ContactsProvider.addContact(app.getContentResolver(), "Adam", "5550103");
		ContactsProvider.addContact(app.getContentResolver(), "Carl", "1002");
		// Has no number, so the contacts page shows four rows for five contacts.
		ContactsProvider.addContact(app.getContentResolver(), "Dora");
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, anna);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		// Read by a path relative to the working directory, so the tests need the module root as
		// their directory.
		v.put(Photo.PHOTO, Files.readAllBytes(Paths.get("src/main/res/drawable/emo_smile.png")));
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		// The same ContentValues is reused; without clear the photo bytes would go along with the
		// phone row.
		v.clear();
		v.put(Data.RAW_CONTACT_ID, anna);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// A second, work-type number, so the details list has two rows reading "Mobile,Work".
		v.put(Phone.NUMBER, "2000");
		v.put(Phone.TYPE, Phone.TYPE_WORK);
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		v.clear();
		v.put(Contacts.STARRED, 1);
		// Makes Anna the only starred contact, which the favourites tests and the star toggle
		// count on.
		app.getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, anna), v, null, null);
		// Registered before RootActivity is built, so no DIALER broadcast is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(DIALER));
		// Writes the preferences the SIP provider reads at start, so it must come before
		// RootActivity is built.
		SipPeer.startServer("alpha1001");
		root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// registered, the dialer subscribes to the phone book's numbers: 1002 is an account
		await(() -> db.isOnNet("1002"));
	}

	@After
	public void tearDown() {
		SIPProvider.stop();
		SipPeer.server.close();
	}

	/**
	 * Starts the phone-book tab's activity and waits until the list has laid out exactly rows
	 * children; await fails after 5 s if that count never appears.
	 */
	Activity phoneBook(int rows) {
		// Robolectric's TabHost keeps a tab's intent without starting it: started here as the tab would.
		Intent tab = shadowOf(shadowOf(root.getTabHost()).getSpecByTag("PhoneBookActivity")).getContentAsIntent();
		Activity activity = Robolectric.buildActivity(PhoneBookActivity.class, tab).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		await(() -> list.getChildCount() == rows);
		return activity;
	}

	/**
	 * Joins each laid-out row's text with a trailing comma, leaving a blank where the view or its
	 * parent is hidden; "A,,B,C," thus means the second row's header is hidden.
	 */
	static String texts(ListView list, int id) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(id);
			s.append(text.getVisibility() == View.VISIBLE && ((View) text.getParent()).getVisibility() == View.VISIBLE ? text.getText() : "").append(',');
		}
		return s.toString();
	}

	static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Waits for an activity start to be recorded, then takes it off the queue, so the next call
	 * sees the following start.
	 */
	Intent started() {
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void contactsPageListsNumberedContactsSortedWithHeadersPhotosAndBadgeWhileRegistered() throws Exception {
		ListView list = phoneBook(4).findViewById(android.R.id.list);
		// "bob" falls between "Anna" and "Carl", so the sort ignores case.
		assertEquals("Adam,Anna,bob,Carl,", texts(list, R.id.tvName));
		// A letter shows only on the first row of its letter: Anna shares A with Adam, so her
		// header is blank.
		assertEquals("A,,B,C,", texts(list, R.id.header));
		assertTrue(((ImageView) list.getChildAt(1).findViewById(R.id.contact_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.pic_phonebook_no_image, image(list.getChildAt(0), R.id.contact_image));
		// The stand-in's presence notice of account 1002 shows Carl as on-net, and nobody else.
		assertEquals(R.drawable.ic_phonebook_inaani, image(list.getChildAt(3), R.id.callfree));
		assertEquals(R.drawable.ic_phonebook_transparent, image(list.getChildAt(0), R.id.callfree));
		// Unregistered, the next presence change drops the badge.
		SIPProvider.stop();
		// A presence change for 1002 after the provider has stopped; the badge must drop, not keep
		// the on-net state it had.
		db.savePresence("1002", 3, null, null);
		await(() -> image(list.getChildAt(3), R.id.callfree) == R.drawable.ic_phonebook_transparent);
	}

	@Test
	public void sideIndexJumpsToItsLetterAndSearchFilters() throws Exception {
		// Eight more contacts under Z make the list longer than the rows laid out, so the jump has
		// somewhere to go.
		for (int i = 1; i <= 8; i++)
			ContactsProvider.addContact(app.getContentResolver(), "Zed " + i, "700" + i);
		Activity activity = phoneBook(5);
		ListView list = activity.findViewById(android.R.id.list);
		View index = activity.findViewById(R.id.side_index);
		TextView letter = activity.findViewById(R.id.scroll_text);
		// A touch at the bottom pixel of the side index picks its last letter, Z.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 1, 0));
		// Adam, Anna, bob and Carl take positions 0 to 3, so the first Z contact sits at position
		// 4.
		await(() -> list.getFirstVisiblePosition() == 4);
		assertEquals("Z", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());

		((TextView) activity.findViewById(R.id.searchText)).setText("an");
		// Of all the names only Anna contains "an".
		await(() -> list.getChildCount() == 1);
		assertEquals("Anna,", texts(list, R.id.tvName));
	}

	// The contacts stand-in, keeping the cursors it hands out.
	public static class KeptCursors extends ContactsProvider {
		static ArrayList<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(c);
			return c;
		}
	}

	@Test
	public void sideIndexRedrawClosesItsCursorAndTakesAnySearchText() throws Exception {
		KeptCursors.cursors.clear();
		// Replaces the provider for the authority from here on, so only queries made after the
		// clear are recorded.
		Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
		Activity activity = phoneBook(4);
		((TextView) activity.findViewById(R.id.searchText)).setText("an");
		ListView list = activity.findViewById(android.R.id.list);
		// Waits for both the filtered list and the end of the side-index redraw, so every query
		// that redraw makes has been made.
		await(() -> list.getChildCount() == 1 && !ContactsListFragment.needsSideIndexDraw);
		// Of the cursors the empty and the "an" search's redraws were given, only the list's own is open.
		int open = 0;
		for (Cursor c : KeptCursors.cursors)
			open += c.isClosed() ? 0 : 1;
		// Exactly one recorded cursor may stay open: the one behind the list.
		assertEquals(1, open);
		// A slash in the search text stays inside the filter URI's last segment, as in the list's own query.
		((TextView) activity.findViewById(R.id.searchText)).setText("n/a");
		// "n/a" matches no contact; the wait also needs the side-index redraw to finish with that
		// text.
		await(() -> list.getChildCount() == 0 && !ContactsListFragment.needsSideIndexDraw);
	}

	@Test
	public void friendsPageListsOnNetContactsWithPresenceAndUnreadAndOpensChat() throws Exception {
		// Status text shown in the friends row; the two messages below for 1002 give the unread
		// count 2.
		db.savePresence("1002", 1, "at work", null);
		db.insertMessage("1002", null, "hi", 1, 200, 1000);
		db.insertMessage("1002", null, "there?", 1, 200, 2000);
		Activity activity = phoneBook(4);
		TextView tab = activity.findViewById(R.id.friends_tab);
		tab.performClick();
		ListView friends = activity.findViewById(R.id.friend_list);
		await(() -> friends.getChildCount() == 1);
		// The selected tab's text turns white.
		assertEquals(app.getColor(R.color.white), tab.getCurrentTextColor());
		assertEquals("Carl,", texts(friends, R.id.name));
		assertEquals("at work,", texts(friends, R.id.status));
		assertEquals("2,", texts(friends, R.id.notification));
		View row = friends.getChildAt(0);
		// Presence of 1002 drawn from the platform's online drawable.
		assertEquals(android.R.drawable.presence_online,
				shadowOf(row.findViewById(R.id.state).getBackground()).getCreatedFromResId());
		row.performClick();
		Intent chat = started();
		assertEquals("com.elvalio.itelmobiledialer.ims.SendMessageActivity", chat.getComponent().getClassName());
		assertEquals("1002", chat.getStringExtra("number"));
	}

	@Test
	public void favouritesPageListsOnlyStarredContactsAndIsTheSecondWithImOff() throws Exception {
		// Set before the activity is built, so the tab layout sees IM off.
		SIPProvider.getConfig().IM = false;
		Activity activity = phoneBook(4);
		assertEquals(View.GONE, activity.findViewById(R.id.friends_tab).getVisibility());
		TextView tab = activity.findViewById(R.id.favorites_tab);
		tab.performClick();
		ListView favourites = activity.findViewById(R.id.favorite);
		await(() -> favourites.getChildCount() == 1);
		assertEquals("Anna,", texts(favourites, R.id.tvName));
		assertEquals(app.getColor(R.color.white), tab.getCurrentTextColor());
		favourites.getChildAt(0).performClick();
		// A favourite tap starts an activity carrying the contact's name as extra.
		assertEquals("Anna", started().getStringExtra("name"));
	}

	@Test
	public void tappingAContactOpensItsDetailsWithEachNumberAndType() throws Exception {
		ListView list = phoneBook(4).findViewById(android.R.id.list);
		// Row 1 is Anna; the start is read without waiting, so the click starts the details screen
		// at once.
		list.getChildAt(1).findViewById(R.id.content).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent the tap produced, so it carries the extras the list sends.
		Activity details = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
		assertEquals("Anna", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
		assertTrue(((ImageView) details.findViewById(R.id.contact_image)).getDrawable() instanceof BitmapDrawable);
		ListView numbers = details.findViewById(R.id.phoneno);
		await(() -> numbers.getChildCount() == 2);
		// Numbers come in insertion order: the one given to addContact, then the work number.
		assertEquals("5550102,2000,", texts(numbers, R.id.number));
		assertEquals("Mobile,Work,", texts(numbers, R.id.type));
	}

	/**
	 * Builds the details screen as the list would, with name and _id extras, keeps its controller
	 * and waits for both number rows.
	 */
	Activity details() {
		Intent intent = new Intent(app, ShowDetailsActivity.class).putExtra("name", "Anna").putExtra("_id", anna);
		detailsScreen = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup();
		Activity activity = detailsScreen.get();
		ListView numbers = activity.findViewById(R.id.phoneno);
		await(() -> numbers.getChildCount() == 2);
		return activity;
	}

	/**
	 * Sends the notice SIPProvider broadcasts after registration and idles the main looper, so
	 * receivers have run when this returns.
	 */
	void registrationNotice() {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailButtonsSendTheirCommandWithTheRowsNumber() throws Exception {
		// Gives Robolectric one camera to report.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Marks the first number on-net, so only its row shows the IM button.
		db.savePresence("5550102", 1, null, null);
		Activity activity = details();
		ListView numbers = activity.findViewById(R.id.phoneno);
		View onNet = numbers.getChildAt(0), offNet = numbers.getChildAt(1);
		assertEquals(View.GONE, offNet.findViewById(R.id.ims_button).getVisibility());

		onNet.performClick();
		registrationNotice(); // the rows are bound again, the options still act on the tapped one
		await(() -> activity.findViewById(R.id.show_options_layout).isShown());
		activity.findViewById(R.id.call_button).performClick();
		Intent call = started();
		assertEquals("com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity", call.getComponent().getClassName());
		assertEquals("5550102", call.getStringExtra("number"));
		offNet.findViewById(R.id.sms_button).performClick();
		// The SMS button of the off-net row opens an smsto URI with that row's number.
		assertEquals(Uri.parse("smsto:2000"), started().getData());
		onNet.findViewById(R.id.ims_button).performClick();
		assertEquals("5550102", started().getStringExtra("number"));
		onNet.findViewById(R.id.video_call_button).performClick();
		// The video call is not an activity start but a DIALER broadcast carrying the number in
		// startvideocall.
		await(() -> "5550102".equals(sent.get(sent.size() - 1).getStringExtra("startvideocall")));

		// Registration fails: the rows drop the SMS, IM and video buttons.
		app.getSharedPreferences("MobileDialer", 0).edit().putString("password", "wrong").commit();
		SIPProvider.start(app);
		await(() -> numbers.getChildAt(0).findViewById(R.id.sms_button).getVisibility() == View.GONE);
		assertEquals(View.GONE, numbers.getChildAt(0).findViewById(R.id.ims_button).getVisibility());
		assertEquals(View.GONE, numbers.getChildAt(0).findViewById(R.id.video_call_button).getVisibility());
	}

	@Test
	public void detailsRedrawOnARegistrationNoticeAfterAPause() throws Exception {
		ListView numbers = details().findViewById(R.id.phoneno);
		detailsScreen.pause().resume(); // another screen covered it a moment
		// A presence change for the second number after the pause and resume; the notice must
		// still reach the screen.
		db.savePresence("2000", 1, null, null);
		registrationNotice();
		// No wait is needed here, since registrationNotice already idled the looper.
		assertEquals(View.VISIBLE, numbers.getChildAt(1).findViewById(R.id.ims_button).getVisibility());
	}

	@Test
	public void starTogglesFavouriteAndEditorsOpen() throws Exception {
		Activity activity = details();
		View star = activity.findViewById(R.id.fav);
		// Anna is starred in setUp, so the first tap unstars her and the second stars her again.
		star.performClick();
		assertFalse(ContactLookup.isFavourite(app, "" + anna));
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getBackground()).getCreatedFromResId());
		star.performClick();
		assertTrue(ContactLookup.isFavourite(app, "" + anna));

		activity.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, anna), edit.getData());

		// The phone book is built after the details screen; its add button starts an insert on the
		// contacts URI.
		phoneBook(4).findViewById(R.id.add_contact).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(Contacts.CONTENT_URI, add.getData());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneShowsTheTappedContactBesideTheList() throws Exception {
		Activity activity = phoneBook(4);
		ListView list = activity.findViewById(android.R.id.list);
		list.getChildAt(3).findViewById(R.id.content).performClick();
		assertEquals("Carl", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
		// No activity is started, because the details are shown beside the list.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(list.isItemChecked(3));

		// A favourite tapped: shown beside, checked, and the contacts page drops its check.
		activity.findViewById(R.id.favorites_tab).performClick();
		ListView favourites = activity.findViewById(R.id.favorite);
		await(() -> favourites.getChildCount() == 1);
		favourites.getChildAt(0).performClick();
		assertEquals("Anna", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
		assertTrue(favourites.isItemChecked(0));
		assertFalse(list.isItemChecked(3));
	}
}
