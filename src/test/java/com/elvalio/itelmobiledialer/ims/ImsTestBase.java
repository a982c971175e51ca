package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.WebServer;

// The IM screen tests' setup, as RootActivity starts the dialer: account 1001 registered with the SIP
// and web stand-ins, 1002 (the contact Bravo) as the other party speaking plain SIP; the commands
// the screens send on the dialer channel are also kept. A tall screen shows whole lists.
@Config(qualifiers = "h2000dp")
public abstract class ImsTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's shared CallLogDatabase instance, so tests seed rows here and the screens read the
	 * same rows.
	 */
	final CallLogDatabase db = CallLogDatabase.getInstance(app);
	/**
	 * Filled by the receiver added at the end of register, so it holds only intents broadcast
	 * after registration.
	 */
	final List<Intent> commands = new ArrayList<Intent>();
	WebServer web;
	SipPeer peer;

	@Before
	public void register() throws Exception {
		web = new WebServer();
		SipPeer.startServer("alpha1001");
		// The web server's port is known only once it has started, so this preference is written
		// after it and before SIPProvider starts.
		app.getSharedPreferences("MobileDialer", 0).edit().putString("web_server", "http://127.0.0.1:" + web.getPort()).commit();
		peer = new SipPeer();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.addContact(app.getContentResolver(), "Bravo", "1002");
		// The dialer's own receiver is registered before SIPProvider.start, so the commands that
		// the screens and the provider broadcast are acted on throughout the tests.
		LocalBroadcastManager.getInstance(app).registerReceiver(new ITelMobileDialerGUI(), new IntentFilter(ITelMobileDialerGUI.ACTION));
		SIPProvider.start(app);
		await(() -> SIPProvider.registered);
		// A second receiver on the same action records every intent for command(); both receivers
		// get each broadcast.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				commands.add(intent);
			}
		}, new IntentFilter(ITelMobileDialerGUI.ACTION));
	}

	@After
	public void stop() {
		// The peer and the web server are stopped after every test, so the next test's register
		// starts fresh ones.
		SipPeer.stopAll(peer);
		web.stop();
	}

	// The next message to the other party with that start, once the screens' commands went out
	String received(String start) throws Exception {
		// Runs pending main-thread work first, so that messages queued by the screens are sent
		// before the peer is waited on.
		idle();
		return peer.expect(start);
	}

	// The value of the last command sent under key, null if none
	Object command(String key) {
		idle();
		// Every recorded command is scanned and later ones overwrite earlier ones, so the most
		// recent value under key wins; the result is null when no intent carries the key.
		Object value = null;
		for (Intent i : commands)
			if (i.hasExtra(key))
				value = i.getExtras().get(key);
		return value;
	}

	// Runs the main thread, frames and timers included, until the condition holds
	static void until(BooleanSupplier condition) {
		// At most 300 rounds, each advancing 20 ms of looper time and sleeping 10 ms of real time
		// so that background threads can deliver; that gives about 6 s of virtual time and at
		// least 3 s of real time before the assert fails.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the waiting early; the final assert still decides the result.
				break;
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	// The view at a position of a list on the screen
	static View row(ListView list, int position) {
		// getChildAt counts from the first visible row, so the position is shifted by it; the loop
		// waits until the row has been laid out on screen.
		until(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int icon(ImageView view) {
		// Drawables are compared by the resource id they were created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// The activity that was started last, opened
	<T extends Activity> T opened(Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities,
		// so each call opens the next one.
		Intent next = shadowOf(app).getNextStartedActivity();
		return open(type, next);
	}

	// A file of the given bytes in the cache folder
	File file(String name, byte... bytes) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	// A file put on the web stand-in; its URL
	String put(String name, byte[] bytes) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getPort() + "/files/" + name).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(bytes);
		assertEquals(201, put.getResponseCode());
		return put.getURL().toString();
	}

	// The phone's media store: an item's file is its Uri's last segment in the cache folder
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			// Whatever projection or selection is asked for, the query returns one row whose _data
			// column holds the file's path.
			cursor.addRow(new Object[] {new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// The chat with 1002
	SendMessageActivity chat() {
		return open(SendMessageActivity.class, new Intent(app, SendMessageActivity.class).putExtra("number", "1002"));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static byte[] jpeg() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40 by 30 bitmap compressed at quality 90 gives a small set of real JPEG bytes.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}
}
