/*
 * Runs the dialer's chat and presence features end to end. setUp starts a SipPeer server and a
 * WebServer, points the web_server preference at the web server, adds Bravo at 1002 to contacts,
 * starts RootActivity and waits for registration. Tests send commands as local broadcasts, then
 * check three things: the SIP traffic the peer sees, the newest messages row read by last, and the
 * announcements collected in told. await polls each until it holds, and tearDown stops the peers
 * and the web server.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static com.elvalio.itelmobiledialer.signalling.SipPeer.body;
import static com.elvalio.itelmobiledialer.signalling.SipPeer.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.AvatarLoader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.ContactsProvider;
import standin.WebServer;

// The chat jobs of the dialer through its command channel, as the chat screens send them:
// the app on RootActivity with the SIP and web stand-ins on loopback, 1002 (and 1003) speaking plain SIP
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	final Application app = RuntimeEnvironment.getApplication();
	// what the app tells on the message channel: key=value, with the newest row's status for new_message
	final List<String> told = new ArrayList<>();
	SipPeer peer;
	WebServer web;
	CallLogDatabase db;

	@Before
	public void setUp() throws Exception
	{
		web = new WebServer();
		SipPeer.startServer("alpha1001");
		app.getSharedPreferences("MobileDialer", 0).edit().putString("web_server", "http://127.0.0.1:" + web.getPort()).commit();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsProvider.addContact(app.getContentResolver(), "Bravo", "1002");
		db = CallLogDatabase.getInstance(app);
		peer = new SipPeer();
		BroadcastReceiver r = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Broadcasts without extras, such as uploadComplete, are logged by action.
				// Otherwise each extra is logged with its key cut after the last dot. new_message
				// also gets the status read from last(), for example "new_message=1002 200".
				if (intent.getExtras() == null)
					told.add(intent.getAction());
				else
					for (String key : intent.getExtras().keySet())
						told.add(key.replaceAll(".*\\.", "") + "=" + intent.getExtras().get(key)
								+ (key.equals("new_message") ? " " + last().replaceAll(".*\\|(-?\\d+)(\\|\\w+)?$", "$1") : ""));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter(SIPProvider.MESSAGE_ACTION));
		LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("uploadComplete"));
		Robolectric.buildActivity(RootActivity.class).setup();
		await(() -> SIPProvider.registered);
	}

	@After
	public void tearDown()
	{
		SipPeer.stopAll(peer);
		web.stop();
	}

	// A command on the dialer channel: one value as a String, else a String[]
	void command(String key, String... values)
	{
		Intent i = new Intent(ITelMobileDialerGUI.ACTION);
		if (values.length == 1)
			i.putExtra(key, values[0]);
		else
			i.putExtra(key, values);
		LocalBroadcastManager.getInstance(app).sendBroadcast(i);
		// Idling runs the receivers the broadcast queued on the main looper before the caller
		// checks results.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// The newest message row: number|content|type|status[|groupid]
	String last()
	{
		// IFNULL drops the group part for direct messages, because concatenating a NULL groupid
		// yields NULL.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT number||'|'||messagecontent||'|'||messagetype||'|'||deliverystatus"
				+ "||IFNULL('|'||groupid,'') FROM messages ORDER BY _id DESC LIMIT 1", null);
		// An empty table reads as an empty string.
		String row = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return row;
	}

	@Test
	public void textIsDeliveredOrFails() throws Exception
	{
		command("outgoingmessage", "1002", "Hello :)");
		String m = peer.expect("MESSAGE sip:1002@");
		assertEquals("Hello :)", body(m));
		// Status 100 is stored while the MESSAGE awaits its answer, and the peer's 200 OK turns it
		// into 200.
		assertEquals("1002|Hello :)|0|100", last());
		peer.reply(m, "200 OK");
		await(() -> last().equals("1002|Hello :)|0|200"));

		command("outgoingmessage", "1999", "Anyone?");
		// Nothing answers for 1999 as a peer, and its row ends with status 404.
		await(() -> last().equals("1999|Anyone?|0|404"));
	}

	@Test
	public void incomingTextIsStoredUnreadAndAnnounced() throws Exception
	{
		// The peer, as 1002, sends to 1001. The app answers 200 and stores the message as type 1,
		// unread.
		peer.send("MESSAGE", "1001", "Hi there");
		assertTrue(peer.expect("SIP/2.0 200").contains("CSeq: 1 MESSAGE"));
		await(() -> told.contains("new_message=1002 200"));
		assertEquals("1002|Hi there|1|200", last());
		assertEquals(1, db.getUnreadMessageCount("1002"));
	}

	@Test
	public void fileGoesUpAndComesDownByItsUrl() throws Exception
	{
		File photo = new File(app.getFilesDir(), "my photo.jpg");
		Files.write(photo.toPath(), "JPEG".getBytes());
		command("outgoingfile", "1002", photo.getPath());
		String m = peer.expect("MESSAGE sip:1002@");
		// The body is [file]: followed by a URL under the web server's /files/ path, and fetching
		// that URL must return the uploaded bytes.
		String url = find(body(m), "^\\[file\\]:(http://127\\.0\\.0\\.1:" + web.getPort() + "/files/\\S+)$");
		assertEquals("JPEG", new String(new URL(url).openStream().readAllBytes()));
		peer.reply(m, "200 OK");
		// Once delivered, the stored row holds the local path rather than the URL.
		await(() -> last().equals("1002|[file]:" + photo.getPath() + "|0|200"));

		// the same URL sent back: stored while it downloads (1000), then 200 with the local copy
		peer.send("MESSAGE", "1001", "[file]:" + url);
		await(() -> told.contains("new_message=1002 1000") && last().endsWith("|1|200"));
		assertEquals("JPEG", new String(Files.readAllBytes(Paths.get(find(last(), "\\[file\\]:([^|]+)")))));

		// A URL with nothing behind it ends at status 404 with no local file left.
		peer.send("MESSAGE", "1001", "[file]:http://127.0.0.1:" + web.getPort() + "/files/gone.jpg");
		await(() -> last().matches("1002\\|\\[file\\]:\\S+gone\\.jpg\\|1\\|404"));
		assertTrue(!new File(find(last(), "\\[file\\]:([^|]+)")).exists());
	}

	@Test
	public void ownerCreatesTextsAndChangesAGroup() throws Exception
	{
		// A second peer as 1003, so group traffic can be checked at both members.
		try (SipPeer carol = new SipPeer("1003", "charlie1003"))
		{
			command("creategroup", "1002;1003", "Friends");
			// The peer's create body is matched exactly, pulling out the group id that starts with
			// g.
			String id = find(peer.expectBody("create "), "^create (g\\w+) 1001 1002;1003\nFriends\n1001\n1001;1002;1003$");
			carol.expectBody("create " + id);
			await(() -> told.contains("group_created=" + id));
			assertArrayEquals(new String[] { "1002", "1003" }, db.getGroupMembers(id));
			assertEquals(1, db.getGroupOwnerFlag(id));
			// Group events are stored as type 2 rows carrying the group id.
			assertEquals("1001|1001 created the group Friends|2|200|" + id, last());

			// texts reach every other member, both ways
			command("outgoinggroupmessage", id, "Hi all");
			assertEquals("text " + id + " 1001\nHi all", peer.expectBody("text "));
			assertEquals("text " + id + " 1001\nHi all", carol.expectBody("text "));
			await(() -> last().equals("1001|Hi all|0|200|" + id));
			// Carol's text reaches 1002 with her number added after the group id.
			carol.send("MESSAGE", "group", "text " + id + "\nHello");
			assertEquals("text " + id + " 1003\nHello", peer.expectBody("text "));
			await(() -> told.contains("new_message=" + id + " 200"));
			assertEquals("1003|Hello|1|200|" + id, last());

			command("changegroupname", id, "Mates");
			assertTrue(peer.expectBody("rename ").startsWith("rename " + id + " 1001 -\nMates\n"));
			await(() -> told.contains("update_group_name=" + id));
			assertEquals("Mates", db.getGroupName(id));
			assertEquals("1001|1001 renamed the group to Mates|2|200|" + id, last());

			command("removegroupmember", id, "1003");
			// The removed member receives the remove body, whose last line lists the members left.
			assertEquals("remove " + id + " 1001 1003\nMates\n1001\n1001;1002", carol.expectBody("remove "));
			await(() -> told.contains("update_group_members=" + id));
			assertArrayEquals(new String[] { "1002" }, db.getGroupMembers(id));

			command("addgroupmember", id, "+1003");
			// The +1003 argument appears without its plus in the add body.
			carol.expectBody("add " + id + " 1001 1003\n");
			await(() -> db.getGroupMembers(id).length == 2);

			command("leavegroup", id);
			// The leave body still lists 1002 and 1003, and afterwards the group's active flag is
			// 0.
			assertEquals("leave " + id + " 1001 1001\nMates\n1001\n1002;1003", peer.expectBody("leave "));
			await(() -> told.contains("group_left=" + id));
			assertEquals(0, db.getGroupActiveFlag(id));
		}
	}

	@Test
	public void memberIsToldOfItsGroupAndOfItsRemoval() throws Exception
	{
		// A create with "-" as the id: the body relayed back to the peer carries the new g id.
		peer.send("MESSAGE", "group", "create - 1001\nTeam");
		String id = find(peer.expectBody("create "), "^create (g\\w+) ");
		await(() -> told.contains("group_joined=" + id));
		assertEquals(0, db.getGroupOwnerFlag(id));
		assertEquals(1, db.getGroupActiveFlag(id));
		assertArrayEquals(new String[] { "1002" }, db.getGroupMembers(id));

		// The removal clears the active flag and stores a type 2 row from 1002.
		peer.send("MESSAGE", "group", "remove " + id + " 1001");
		await(() -> told.contains("group_left=" + id));
		assertEquals(0, db.getGroupActiveFlag(id));
		assertEquals("1002|1002 removed 1001|2|200|" + id, last());
	}

	@Test
	public void presenceIsPublishedAndNotified() throws Exception
	{
		// the phone book's 1002 was subscribed after registration: offline until it publishes
		await(() -> db.getPresenceStatus("1002") == 4);
		// A SUBSCRIBE from 1002 gets a NOTIFY whose lines are state, hash and note: at first 1,
		// with the hash and note empty.
		peer.send("SUBSCRIBE", "1001", "");
		assertEquals("1\n\n", body(peer.expect("NOTIFY ")));
		app.getSharedPreferences("MobileDialer", 0).edit().putString("presence_status", "busy").putString("presence_note", "In a meeting")
				.commit();
		// After changestatus, busy is sent as state 2 with the note.
		command("changestatus");
		assertEquals("2\n\nIn a meeting", body(peer.expect("NOTIFY ")));

		// a new own picture is published with its hash
		File me = new File(app.getFilesDir(), "me.jpg");
		Files.write(me.toPath(), "ME".getBytes());
		new AvatarLoader(app).uploadImage(SIPProvider.getConfig().profilePictureBaseUrl, new ImageView(app), "1001", "alpha1001", me.getPath());
		await(() -> told.contains("uploadComplete"));
		// The hash line now holds 32 hex digits.
		assertTrue(body(peer.expect("NOTIFY ")).matches("2\n[0-9a-f]{32}\nIn a meeting"));

		// 1002 publishes a state, a note and a new picture: stored, the picture fetched and announced
		HttpURLConnection put = (HttpURLConnection)new URL(SIPProvider.getConfig().profilePictureBaseUrl + "1002").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream())
		{
			out.write("BRAVO".getBytes());
		}
		assertEquals(201, put.getResponseCode());
		peer.send("PUBLISH", "1002", "3\nb1\nOut for lunch");
		await(() -> told.contains("image_updated=1002"));
		Cursor c = db.getPresence(new String[] { "1002" });
		c.moveToFirst();
		// Columns 3, 4 and 5 of the presence row hold the state, note and hash.
		assertEquals("3 Out for lunch b1", c.getInt(3) + " " + c.getString(4) + " " + c.getString(5));
		c.close();
		// The fetched picture is saved where AvatarLoader keeps 1002's profile image.
		assertEquals("BRAVO", new String(Files.readAllBytes(AvatarLoader.getProfileImageFile(app, "1002").toPath())));
	}
}
