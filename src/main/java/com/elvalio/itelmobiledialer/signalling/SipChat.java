/*
 * Builds on SIPProvider's socket, threads and helpers. Commands write their message row first,
 * then their SIP request goes out through SIPProvider.net. Incoming MESSAGE and NOTIFY requests
 * and answers arrive from SIPProvider.onMessage on the sip thread, are answered there, and pass
 * database and broadcast work back to main. Files travel by HTTP on short-lived threads and only
 * their URL goes by SIP; message rows use status 100 pending, 1000 downloading, 200 done and 404
 * failed.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.AvatarLoader;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The chat part of the user agent: MESSAGE for texts and files, group chat through
// the server's group address, presence by PUBLISH, SUBSCRIBE and NOTIFY; plain-text bodies.
// Commands come on the main thread, which writes the database; SIP goes out on the "sip" thread.
public class SipChat
{
	/**
	 * User part of the server's group address, so uri(GROUP) addresses it like any number.
	 */
	static final String GROUP = "group";
	// presence_status values for the states 1-4
	static final List<String> STATES = Arrays.asList("available", "busy", "away", "closed");
	/**
	 * The order must match the entries of R.array.group_events, which is indexed by position in
	 * this list.
	 */
	static final List<String> EVENTS = Arrays.asList("create", "add", "remove", "leave", "rename");
	// Call-ID of a MESSAGE -> the row that its answer marks delivered or failed ("sip" thread only)
	private static final Map<String, Long> pending = new HashMap<>();

	// The own picture changed: publish its new hash
	static final BroadcastReceiver uploaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			publish();
		}
	};

	static void start(Context context)
	{
		// Registered on start and unregistered in stop through the same object.
		LocalBroadcastManager.getInstance(context).registerReceiver(uploaded, new IntentFilter("uploadComplete"));
	}

	static void stop()
	{
		LocalBroadcastManager.getInstance(SIPProvider.context).unregisterReceiver(uploaded);
	}

	// A text to a number, or to a group when groupId is set: stored pending (100), then 200 or 404
	public static void sendText(String number, String groupId, String text)
	{
		// Group rows are stored under the own number; 0 marks a sent message and 100 marks it
		// pending.
		long row = db().insertMessage(groupId == null ? number : SIPProvider.user, groupId, text, 0, 100, System.currentTimeMillis());
		// Group texts go to the group address with "text <id>" as their first line.
		if (groupId == null)
			send("MESSAGE", number, text, row);
		else
			send("MESSAGE", GROUP, "text " + groupId + "\n" + text, row);
	}

	// A file: stored as "[file]:" + path, put on the web server, its URL sent as "[file]:" + URL
	public static void sendFile(final String number, final String path)
	{
		// The local path is stored so the sender's chat can show the file itself.
		final long row = db().insertMessage(number, null, "[file]:" + path, 0, 100, System.currentTimeMillis());
		Context c = SIPProvider.context;
		// The random prefix keeps equal file names apart, and Uri.encode escapes characters such
		// as spaces.
		final String url = c.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("web_server", c.getString(R.string.default_web_server))
				+ "/files/" + Uri.encode(SipMessage.randomId() + "-" + new File(path).getName());
		background(() -> {
			// The upload runs off the main thread; a failure marks the row 404 back on main, where
			// database writes happen.
			if (http("PUT", url, new File(path)))
				send("MESSAGE", number, "[file]:" + url, row);
			else
				SIPProvider.main.post(() -> db().updateMessage(row, null, 404));
		});
	}

	// A group command to the server: "<command> <group id or -> [<n1;n2>]", then the name or text
	public static void group(String command, String groupId, String numbers, String text)
	{
		// group("rename", "7", null, "Team") sends "rename 7" then "Team" on the next line; a null
		// id becomes "-".
		String line = command + " " + (groupId == null ? "-" : groupId);
		if (numbers != null)
		{
			// Each number is normalized before the list is joined again with ";".
			String[] n = numbers.split(";");
			for (int i = 0; i < n.length; i++)
				n[i] = db().normalizeNumber(n[i]);
			line += " " + String.join(";", n);
		}
		// Row -1: answers to group commands are not tracked.
		send("MESSAGE", GROUP, line + "\n" + (text == null ? "" : text), -1);
	}

	// PUBLISH of the own presence: "<state 1-4>\n<own picture's hash, or empty>\n<note>"
	public static void publish()
	{
		SharedPreferences prefs = SIPProvider.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// "away" is index 2, so it gives state 3; an unknown value gives -1, raised to 0, so state
		// 1.
		int state = Math.max(0, STATES.indexOf(prefs.getString("presence_status", "available"))) + 1;
		String hash = "";
		try
		{
			byte[] image = Files.readAllBytes(AvatarLoader.getProfileImageFile(SIPProvider.context, null).toPath());
			// ISO-8859-1 maps every byte to one character, so the hash covers the file's bytes
			// unchanged.
			hash = SipMessage.md5(new String(image, StandardCharsets.ISO_8859_1));
		}
		catch (IOException e)
		{
			// no own picture
		}
		// Presence is published to the own user's address.
		send("PUBLISH", SIPProvider.user, state + "\n" + hash + "\n" + prefs.getString("presence_note", ""), -1);
	}

	// After each registration: the own presence, and a SUBSCRIBE for each number of the phone book
	static void registered()
	{
		publish();
		// An ordered set, so each normalized number is subscribed once.
		Set<String> numbers = new LinkedHashSet<>();
		Cursor c = SIPProvider.context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
		while (c != null && c.moveToNext())
			numbers.add(db().normalizeNumber(c.getString(0)));
		if (c != null)
			c.close();
		// Numbers that normalize to empty and the own number are dropped, so there is no
		// subscription to oneself.
		numbers.remove("");
		numbers.remove(SIPProvider.user);
		for (String number : numbers)
			send("SUBSCRIBE", number, "", -1);
	}

	// A request to a user (or the group address) on the "sip" thread; the answer to a MESSAGE marks row
	static void send(final String method, final String to, final String body, final long row)
	{
		SIPProvider.net.post(() -> {
			String uri = SIPProvider.uri(to);
			// Every request starts its own dialog, with a fresh Call-ID, CSeq 1 and a new From
			// tag.
			SipMessage m = SIPProvider.request(method, uri, "<" + SIPProvider.uri(SIPProvider.user) + ">;tag=" + SipMessage.randomId(),
					"<" + uri + ">", SipMessage.randomId(), 1).set("Content-Type", "text/plain");
			m.body = body;
			// Only rows of 0 or more are tracked; the map is touched only on the sip thread.
			if (row >= 0)
				pending.put(m.header("Call-ID"), row);
			SIPProvider.send(m);
		});
	}

	static void onMessageResponse(SipMessage m)
	{
		// Provisional answers leave the entry in place; a final answer removes it.
		final Long row = m.status() >= 200 ? pending.remove(m.header("Call-ID")) : null;
		// Any 2xx marks the row 200, and any 3xx or above marks it 404.
		final int status = m.status() < 300 ? 200 : 404;
		if (row != null)
			SIPProvider.main.post(() -> db().updateMessage(row, null, status));
	}

	// An incoming MESSAGE: a group event from the group address, else a text or a file from a user
	static void onMessage(SipMessage m)
	{
		// The 200 is sent at once on the sip thread, before anything is stored.
		SIPProvider.send(m.response(200, "OK"));
		final String from = SipMessage.user(m.header("From")), body = m.body;
		SIPProvider.main.post(() -> {
			if (GROUP.equals(from))
				onGroupEvent(body);
			else if (body.startsWith("[file]:"))
				receiveFile(from, body.substring(7));
			else
			{
				// 1 marks a received message.
				db().insertMessage(from, null, body, 1, 200, System.currentTimeMillis());
				announce("new_message", from);
			}
		});
	}

	// Stored as "[file]:" + local path, 1000 while it downloads, then 200 or 404
	static void receiveFile(final String from, final String url)
	{
		File dir = SIPProvider.context.getExternalFilesDir(null);
		// The file takes the URL's last path segment as its name, in external app storage, or
		// internal storage when that is unavailable.
		final File file = new File(dir == null ? SIPProvider.context.getFilesDir() : dir, Uri.parse(url).getLastPathSegment());
		final long row = db().insertMessage(from, null, "[file]:" + file.getPath(), 1, 1000, System.currentTimeMillis());
		// Announced before the download, so the row appears immediately with status 1000.
		announce("new_message", from);
		background(() -> {
			// A failed download deletes the partial file.
			final boolean ok = http("GET", url, file);
			if (!ok)
				file.delete();
			SIPProvider.main.post(() -> db().updateMessage(row, null, ok ? 200 : 404));
		});
	}

	// "text <id> <sender>\n<text>", or "<command> <id> <actor> <numbers or ->\n<name>\n<owner>\n<members>"
	static void onGroupEvent(String body)
	{
		// Limit 2 keeps everything after the first line intact.
		String[] lines = body.split("\n", 2), e = lines[0].split(" ");
		String command = e[0], id = e[1], actor = e[2], self = SIPProvider.user;
		CallLogDatabase db = db();
		if (command.equals("text"))
		{
			// For text, e[2] is the sender, and the row is stored under the group id.
			db.insertMessage(actor, id, lines[1], 1, 200, System.currentTimeMillis());
			announce("new_message", id);
			return;
		}
		// Limit -1 keeps trailing empty strings, so "Team\n300\n" still yields three entries with
		// an empty member list.
		String[] state = lines[1].split("\n", -1), numbers = e[3].split(";");
		Set<String> members = new LinkedHashSet<>(Arrays.asList(state[2].split(";")));
		members.remove("");
		// Own number 300 and event "add 7 100 200;300" with members "100;200;300": member and
		// affected are both true, 300 leaves the set, and the else-if chain announces
		// update_group_info and group_joined.
		boolean member = members.remove(self), affected = Arrays.asList(numbers).contains(self);
		// The owner flag is 1 when the second state line is the own number.
		db.saveGroup(id, state[0], state[1].equals(self) ? 1 : 0, member ? 1 : 0);
		db.addGroupMembers(id, members.toArray(new String[0]));
		// Numbers named in remove or leave events are dropped after the member list has been
		// merged.
		if (command.equals("remove") || command.equals("leave"))
			db.removeGroupMembers(id, numbers);
		// The second format argument is the group name for create and rename, and the number list
		// otherwise.
		String format = SIPProvider.context.getResources().getStringArray(R.array.group_events)[EVENTS.indexOf(command)];
		// 2 marks a group event row.
		db.insertMessage(actor, id, String.format(format, actor, command.equals("create") || command.equals("rename") ? state[0] : e[3]),
				2, 200, System.currentTimeMillis());
		// Announcements go in priority order: create, rename, own departure, own addition, then
		// any other member change.
		if (command.equals("create"))
			announce(actor.equals(self) ? "com.elvalio.itelmobiledialer.message.group_created" : "group_joined", id);
		else if (command.equals("rename"))
			announce("update_group_name", id);
		else if (!member)
			announce("group_left", id);
		else if (affected)
		{
			announce("update_group_info", id);
			announce("group_joined", id);
		}
		else
			announce("update_group_members", id);
	}

	// A NOTIFY "<state>\n<picture hash>\n<note>": the presence row, the open chat's header, a new picture
	static void onNotify(SipMessage m)
	{
		SIPProvider.send(m.response(200, "OK"));
		final String number = SipMessage.user(m.header("From"));
		// The padding guarantees three parts: a body of "2" gives "2", "" and "".
		final String[] p = (m.body + "\n\n").split("\n", 3);
		SIPProvider.main.post(() -> {
			final int state = Integer.parseInt(p[0].trim());
			final String hash = p[1].isEmpty() ? null : p[1];
			final File image = AvatarLoader.getProfileImageFile(SIPProvider.context, number);
			Cursor c = db().getPresence(new String[] { number });
			// A fetch is needed when a hash is given and there is no row, the stored hash in
			// column 5 differs, or the file is missing; the check is made before savePresence
			// overwrites the row.
			boolean fetch = hash != null && (!c.moveToFirst() || !hash.equals(c.getString(5)) || !image.exists());
			c.close();
			db().savePresence(number, state, p[2].replaceAll("\n+$", ""), hash);
			// The open chat hears of the change only if it shows this number.
			if (number.equals(SendMessageActivity.contactNumber))
				LocalBroadcastManager.getInstance(SIPProvider.context).sendBroadcast(
						new Intent(SIPProvider.MESSAGE_ACTION).putExtra("status_changed", state));
			if (fetch)
				background(() -> {
					// The picture is fetched from the avatar base followed by the number, off the
					// main thread.
					if (http("GET", SIPProvider.getConfig().profilePictureBaseUrl + number, image))
						SIPProvider.main.post(() -> announce("image_updated", number));
				});
		});
	}

	// key=value on the message channel
	static void announce(String key, String value)
	{
		LocalBroadcastManager.getInstance(SIPProvider.context).sendBroadcast(new Intent(SIPProvider.MESSAGE_ACTION).putExtra(key, value));
	}

	static CallLogDatabase db()
	{
		return CallLogDatabase.getInstance(SIPProvider.context);
	}

	static void background(Runnable r)
	{
		// Each transfer gets its own new thread.
		new Thread(r, "chat-http").start();
	}

	// PUT the file to the URL, or GET the URL into it; true on a 2xx answer
	static boolean http(String method, String url, File file)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			c.setRequestMethod(method);
			if (method.equals("PUT"))
			{
				// setDoOutput lets the file be sent as the request body.
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream())
				{
					Files.copy(file.toPath(), out);
				}
			}
			// 201 / 100 is 2 and succeeds; 404 / 100 is 4 and fails.
			if (c.getResponseCode() / 100 != 2)
				return false;
			// A GET overwrites the file with the response; a PUT only opens and closes the
			// response stream.
			try (InputStream in = c.getInputStream())
			{
				if (method.equals("GET"))
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
