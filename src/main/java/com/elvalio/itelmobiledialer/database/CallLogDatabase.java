/*
 * The SQLite store behind the app's call, chat, group, presence and transaction screens. Public
 * methods go through the helpers at the end. Writes run on the writable database and call
 * changed(), which notifies CHANGE_URI. Every returned cursor is registered on that Uri through
 * observe(), so any write makes loaders holding one reload. Messages, group members and presence
 * store normalized numbers; call logs store numbers as given.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's own store: call logs, chat messages, groups, presence of on-net friends and
 * mobile-money transactions. Every write notifies CHANGE_URI, which every cursor it returns
 * observes, so loaders reload after a change.
 */
public class CallLogDatabase extends SQLiteOpenHelper {

	/**
	 * Rows per page; queries take a page count and return page*50 rows.
	 */
	public static final int PAGE_SIZE = 50;
	/**
	 * Serves only as a notification key for the cursors and changed().
	 */
	public static final Uri CHANGE_URI = Uri.parse("content://com.elvalio.itelmobiledialer.database");
	private static final String MSG_COLUMNS = "_id, number, messagecontent, messagetype, date, groupid, deliverystatus";
	private static final String[] PRESENCE_COLUMNS = {"_id", "number", "name", "presencestate", "presencenote", "subscriberimagehash"};

	/**
	 * One instance serves callers from both packages.
	 */
	private static CallLogDatabase instance;
	private final Context context;

	protected CallLogDatabase(Context context) {
		// Version 1 and an empty onUpgrade, so onCreate is the only place the tables are made.
		super(context.getApplicationContext(), "mobiledialer.db", null, 1);
		this.context = context.getApplicationContext();
	}

	// One object serves both package names (data.CallLogDatabase is a thin subclass).
	public static synchronized CallLogDatabase getInstance(Context context) {
		// A different application context replaces the instance; otherwise callers share one
		// helper and its connection.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new com.elvalio.itelmobiledialer.data.CallLogDatabase(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// duration holds seconds; insertCallLog always writes 1 to mininsec.
		db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, duration INTEGER NOT NULL DEFAULT 0, mininsec INTEGER NOT NULL DEFAULT 1, type INTEGER, date INTEGER)");
		// groupid NULL marks a one-to-one message; unread is 1 only for stored incoming messages
		// until the chat is opened.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT, messagetype INTEGER, date INTEGER, groupid TEXT, deliverystatus INTEGER, unread INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE chatgroups (groupid TEXT PRIMARY KEY, groupname TEXT, owner INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE groupmembers (groupid TEXT, number TEXT, PRIMARY KEY (groupid, number))");
		// One row per normalized number; savePresence replaces it whole.
		db.execSQL("CREATE TABLE presence (number TEXT PRIMARY KEY, presencestate INTEGER, presencenote TEXT, subscriberimagehash TEXT)");
		db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Digits of a number or of the user part of a sip: URI; null stays null. */
	public String normalizeNumber(String number) {
		if (number == null)
			return null;
		int at = number.indexOf('@');
		// Example: "sip:+1 (555) 123@host" is cut at '@', and dropping the non-digits leaves
		// "1555123".
		return (at >= 0 ? number.substring(0, at) : number).replaceAll("\\D", "");
	}

	// ---- call logs

	public long insertCallLog(String number, long seconds, int type, long date) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("duration", seconds);
		v.put("mininsec", 1);
		v.put("type", type);
		v.put("date", date);
		// The number is stored as given, not normalized.
		return insert("calllog", v);
	}

	/** The newest page*50 call logs of the given types (all types when none are given). */
	public Cursor getCallLogs(int page, int... types) {
		String[] args = new String[types.length];
		for (int i = 0; i < types.length; i++)
			args[i] = String.valueOf(types[i]);
		// marks gives one ? per type; e.g. {0, 1, 2} becomes " WHERE type IN (?,?,?)".
		String where = types.length == 0 ? "" : " WHERE type IN (" + marks(types.length) + ")";
		// LIMIT is page*50; e.g. page 2 returns the 100 newest rows, and page 0 returns none.
		return observe(getReadableDatabase().rawQuery("SELECT _id, number, duration, mininsec, type, date FROM calllog"
				+ where + " ORDER BY date DESC LIMIT " + page * PAGE_SIZE, args));
	}

	public void deleteCallLogs(String csvIds) {
		// An empty prefix lets the ids match rows of any type.
		deleteIn("calllog", "", "_id", csvIds);
	}

	public void deleteByIds(String csvIds) {
		deleteCallLogs(csvIds);
	}

	public void deleteAllCallLogs() {
		delete("calllog", null);
	}

	public void deleteAll() {
		deleteAllCallLogs();
	}

	// ---- messages

	/** Incoming (type 1) messages are stored unread. Returns the row id. */
	public long insertMessage(String number, String groupId, String content, int type, int status, long date) {
		ContentValues v = new ContentValues();
		v.put("number", normalizeNumber(number));
		v.put("groupid", groupId);
		v.put("messagecontent", content);
		v.put("messagetype", type);
		v.put("deliverystatus", status);
		v.put("date", date);
		// Only type 1 counts as incoming and starts unread.
		v.put("unread", type == 1 ? 1 : 0);
		return insert("messages", v);
	}

	/** Sets the delivery status, and the content unless it is null. */
	public void updateMessage(long id, String content, int status) {
		ContentValues v = new ContentValues();
		if (content != null)
			v.put("messagecontent", content);
		v.put("deliverystatus", status);
		update("messages", v, "_id=?", String.valueOf(id));
	}

	/** One row per conversation (its latest message), newest first, optionally searched. */
	public Cursor getConversations(String search, int page) {
		// Rows group by groupid, and one-to-one rows also by number: the CASE is NULL for group
		// rows, so a whole group falls together. SQLite fills the bare columns from the row
		// holding MAX(date), so each row carries the latest message.
		String sql = "SELECT * FROM (SELECT _id, number, messagecontent, messagetype, MAX(date) AS date, groupid, deliverystatus"
				+ " FROM messages GROUP BY groupid, CASE WHEN groupid IS NULL THEN number END)";
		String[] args = new String[0];
		if (search != null && search.length() > 0) {
			// ?1 reuses the one search argument in all three places.
			sql += " WHERE number LIKE ?1 OR messagecontent LIKE ?1 OR groupid IN (SELECT groupid FROM chatgroups WHERE groupname LIKE ?1)";
			args = new String[] {"%" + search + "%"};
		}
		return observe(getReadableDatabase().rawQuery(sql + " ORDER BY date DESC LIMIT " + page * PAGE_SIZE, args));
	}

	/** The newest page*50 messages of a chat, oldest first; the chat is marked read. */
	public Cursor getMessages(String numberOrGroupId, boolean group, int page) {
		String where = group ? "groupid=?" : "groupid IS NULL AND number=?";
		ContentValues v = new ContentValues();
		v.put("unread", 0);
		// Marks the chat read before the query. This notifies only if something was unread, and
		// the notification reloads observers.
		update("messages", v, where + " AND unread=1", numberOrGroupId);
		// The inner query takes the newest page*50 rows by date, then _id; the outer one puts them
		// back in time order. Example: page 1 of 120 messages gives the latest 50, oldest first.
		return observe(getReadableDatabase().rawQuery("SELECT * FROM (SELECT " + MSG_COLUMNS + " FROM messages WHERE " + where
				+ " ORDER BY date DESC, _id DESC LIMIT " + page * PAGE_SIZE + ") ORDER BY date, _id", new String[] {numberOrGroupId}));
	}

	public int getUnreadMessageCount(String number) {
		return intFor("SELECT COUNT(*) FROM messages WHERE unread=1 AND groupid IS NULL AND number=?", number);
	}

	public int getUnreadGroupMessageCount(String groupId) {
		return intFor("SELECT COUNT(*) FROM messages WHERE unread=1 AND groupid=?", groupId);
	}

	public void deleteAllMessages() {
		delete("messages", null);
	}

	public void deleteAllGroupMessages() {
		// One-to-one messages are kept.
		delete("messages", "groupid IS NOT NULL");
	}

	public void deleteMessagesOfNumbers(String csvNumbers) {
		// The prefix limits the match to one-to-one rows.
		deleteIn("messages", "groupid IS NULL AND ", "number", csvNumbers);
	}

	public void deleteMessagesOfGroups(String csvGroupIds) {
		deleteIn("messages", "", "groupid", csvGroupIds);
	}

	/** Each entry is a conversation key: a group id or a one-to-one number. */
	public void deleteMessages(String csvKeys) {
		// Each key is tried both as a number and as a group id; each delete notifies on its own.
		deleteMessagesOfNumbers(csvKeys);
		deleteMessagesOfGroups(csvKeys);
	}

	public void deleteMessage(String content, long date) {
		// Matches by content and date, so every one-to-one row with both goes.
		delete("messages", "groupid IS NULL AND messagecontent=? AND date=?", content, String.valueOf(date));
	}

	public void deleteGroupMessage(String groupId, long date) {
		delete("messages", "groupid=? AND date=?", groupId, String.valueOf(date));
	}

	// ---- groups

	/** Creates or updates a group; a null name or a negative flag keeps the stored value. */
	public void saveGroup(String groupId, String name, int owner, int active) {
		ContentValues v = new ContentValues();
		if (name != null)
			v.put("groupname", name);
		if (owner >= 0)
			v.put("owner", owner);
		if (active >= 0)
			v.put("active", active);
		SQLiteDatabase db = getWritableDatabase();
		// With nothing to set, or no row updated, it inserts; CONFLICT_IGNORE leaves an existing
		// row alone.
		if (v.size() == 0 || db.update("chatgroups", v, "groupid=?", new String[] {groupId}) == 0) {
			v.put("groupid", groupId);
			// Fields not given take the column defaults; e.g. saveGroup(id, null, -1, -1) for a
			// new id gives a NULL name, owner 0 and active 1.
			db.insertWithOnConflict("chatgroups", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		}
		// Notifies even when nothing changed.
		changed();
	}

	public void addGroupMembers(String groupId, String[] numbers) {
		SQLiteDatabase db = getWritableDatabase();
		for (String n : numbers) {
			ContentValues v = new ContentValues();
			v.put("groupid", groupId);
			v.put("number", normalizeNumber(n));
			// The (groupid, number) key plus CONFLICT_IGNORE make re-adding a member a no-op.
			db.insertWithOnConflict("groupmembers", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		}
		changed();
	}

	public void removeGroupMembers(String groupId, String[] numbers) {
		for (String n : numbers)
			delete("groupmembers", "groupid=? AND number=?", groupId, normalizeNumber(n));
	}

	/** Drops the group and its members; its messages stay. */
	public void deleteGroup(String groupId) {
		// Members go before the group row; messages are left as they are.
		delete("groupmembers", "groupid=?", groupId);
		delete("chatgroups", "groupid=?", groupId);
	}

	public String getGroupName(String groupId) {
		return groupId == null ? null : string("SELECT groupname FROM chatgroups WHERE groupid=?", groupId);
	}

	public String[] getGroupMembers(String groupId) {
		// A null group id is queried as "", so it finds no members unless a group has that id.
		return strings("SELECT number FROM groupmembers WHERE groupid=? ORDER BY rowid", groupId == null ? "" : groupId);
	}

	/** 1 when the own user owns the group and may remove members. */
	public int getGroupOwnerFlag(String groupId) {
		// 0 for a null id or an unknown group, since intFor gives 0 when no row comes back.
		return groupId == null ? 0 : intFor("SELECT owner FROM chatgroups WHERE groupid=?", groupId);
	}

	public int getAdminState(String groupId) {
		return getGroupOwnerFlag(groupId);
	}

	/** 1 while the own user is still a member of the group. */
	public int getGroupActiveFlag(String groupId) {
		return groupId == null ? 0 : intFor("SELECT active FROM chatgroups WHERE groupid=?", groupId);
	}

	public int getGroupActiveState(String groupId) {
		return getGroupActiveFlag(groupId);
	}

	// ---- presence

	public void savePresence(String number, int state, String note, String imageHash) {
		ContentValues v = new ContentValues();
		v.put("number", normalizeNumber(number));
		v.put("presencestate", state);
		v.put("presencenote", note);
		v.put("subscriberimagehash", imageHash);
		// CONFLICT_REPLACE rewrites the whole row, so a null note or hash clears the stored one.
		getWritableDatabase().insertWithOnConflict("presence", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		changed();
	}

	/**
	 * Presence rows: every on-net friend when numbers is null, else one row per number (offline
	 * when unknown). _id is the number's contact id (negative when it has no contact), name the
	 * contact's name or else the number.
	 */
	public Cursor getPresence(String[] numbers) {
		SQLiteDatabase db = getReadableDatabase();
		if (numbers == null)
			numbers = strings("SELECT number FROM presence ORDER BY number");
		MatrixCursor result = new MatrixCursor(PRESENCE_COLUMNS);
		for (int i = 0; i < numbers.length; i++) {
			// Defaults: ids -1, -2, … by position, the name equal to the number, state 4, and no
			// note or hash.
			Object[] row = {-(i + 1L), numbers[i], numbers[i], 4, null, null};
			Cursor c = db.rawQuery("SELECT presencestate, presencenote, subscriberimagehash FROM presence WHERE number=?",
					new String[] {normalizeNumber(numbers[i])});
			if (c.moveToFirst()) {
				row[3] = c.getInt(0);
				row[4] = c.getString(1);
				row[5] = c.getString(2);
			}
			c.close();
			// The contacts lookup uses the number as passed; a null or empty number skips it.
			c = numbers[i] == null || numbers[i].length() == 0 ? null : context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numbers[i])),
					new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					row[0] = c.getLong(0);
					row[2] = c.getString(1);
				}
				c.close();
			}
			result.addRow(row);
		}
		// Only this class's writes notify CHANGE_URI, so the cursor reloads on presence changes.
		return observe(result);
	}

	public int getPresenceStatus(String number) {
		// 0 for a null number or one with no row.
		return number == null ? 0 : intFor("SELECT presencestate FROM presence WHERE number=?", normalizeNumber(number));
	}

	/** 1 when the number is online. */
	public int getOnlineStatus(String number) {
		// Any state other than 1 gives 0.
		return getPresenceStatus(number) == 1 ? 1 : 0;
	}

	/** True when the number is a user of the service (it has a presence row). */
	public boolean isOnNet(String number) {
		return number != null && string("SELECT number FROM presence WHERE number=?", normalizeNumber(number)) != null;
	}

	/** True when a number of the contact with this lookup key is on the service. */
	public boolean isFreeCallContact(String lookupKey) {
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
				Phone.LOOKUP_KEY + "=?", new String[] {String.valueOf(lookupKey)}, null);
		boolean found = false;
		// Stops at the first on-net number.
		while (c != null && !found && c.moveToNext())
			found = isOnNet(c.getString(0));
		if (c != null)
			c.close();
		return found;
	}

	// ---- mobile-money transactions

	public void insertTransaction(TransactionRecord record) {
		ContentValues v = new ContentValues();
		v.put("transactionid", record.transactionId);
		v.put("number", record.number);
		v.put("amount", record.amount);
		v.put("status", record.status);
		v.put("date", record.date);
		insert("transactions", v);
	}

	public void updateTransaction(int transactionId, int status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// Matches on transactionid, not _id; it notifies only when a row changed.
		update("transactions", v, "transactionid=?", String.valueOf(transactionId));
	}

	/** Ids of the transactions still pending (status neither 1 success nor 0 failure). */
	public String[] getPendingTransactionIds() {
		// The ids come back as strings, oldest first.
		return strings("SELECT transactionid FROM transactions WHERE status NOT IN (0, 1) ORDER BY date");
	}

	public Cursor getTransactions() {
		return observe(getReadableDatabase().rawQuery(
				"SELECT _id, transactionid, number, amount, status, date FROM transactions ORDER BY date DESC", null));
	}

	// ---- helpers

	private Cursor observe(Cursor c) {
		// This registration is what lets changed() reload loaders.
		c.setNotificationUri(context.getContentResolver(), CHANGE_URI);
		return c;
	}

	private void changed() {
		context.getContentResolver().notifyChange(CHANGE_URI, null);
	}

	private long insert(String table, ContentValues v) {
		// insert returns -1 on failure, and changed() still runs.
		long id = getWritableDatabase().insert(table, null, v);
		changed();
		return id;
	}

	private void update(String table, ContentValues v, String where, String... args) {
		// Nothing is notified when no row matched.
		if (getWritableDatabase().update(table, v, where, args) > 0)
			changed();
	}

	private void delete(String table, String where, String... args) {
		if (getWritableDatabase().delete(table, where, args) > 0)
			changed();
	}

	/** Deletes the rows whose column is one of the comma-separated values; none for "". */
	private void deleteIn(String table, String prefix, String column, String csv) {
		ArrayList<String> values = new ArrayList<String>();
		// Entries are trimmed and blanks skipped, and null counts as ""; e.g. "3, ,7," gives "3"
		// and "7", and so "_id IN (?,?)".
		for (String s : (csv == null ? "" : csv).split(","))
			if (s.trim().length() > 0)
				values.add(s.trim());
		// Empty input deletes nothing, which also keeps marks from being called with 0.
		if (!values.isEmpty())
			delete(table, prefix + column + " IN (" + marks(values.size()) + ")", values.toArray(new String[0]));
	}

	private static String marks(int n) {
		// n values need n question marks and n-1 commas, so n=3 gives 5 chars "?,?,?"; n must be
		// at least 1.
		char[] q = new char[n * 2 - 1];
		Arrays.fill(q, ',');
		for (int i = 0; i < q.length; i += 2)
			q[i] = '?';
		return new String(q);
	}

	private int intFor(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// 0 when no row comes back; a NULL value also reads as 0.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private String string(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// null when no row comes back.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private String[] strings(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		// Sized from getCount before the walk.
		String[] result = new String[c.getCount()];
		// Rows come in query order; NULL values stay null.
		for (int i = 0; c.moveToNext(); i++)
			result[i] = c.getString(0);
		c.close();
		return result;
	}
}
