/*
 * Checks CallLogDatabase directly on the application context. It covers call log paging and type
 * filters, comma-separated deletes, conversation and chat queries with unread counts, groups,
 * presence joined with contacts, and pending transactions. Each test takes the singleton in setUp
 * and reads results through column, which collects one column as strings and closes the cursor.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {

	private Context context;
	private CallLogDatabase db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = CallLogDatabase.getInstance(context);
	}

	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		// moveToPosition(-1) rewinds first, so the loop also reads cursors a test has already
		// moved, as in the conversations test.
		for (c.moveToPosition(-1); c.moveToNext(); )
			values.add(c.getString(c.getColumnIndexOrThrow(name)));
		c.close();
		return values;
	}

	@Test
	public void callLogsPageNewestFirstByTypeAndReloadOnChange() {
		for (int i = 0; i < 60; i++)
			db.insertCallLog("100" + i, i, i % 4, 1000L + i);
		Cursor all = db.getCallLogs(1);
		// The argument counts pages of 50. Page 1 gives the newest 50, starting at date 1059, and
		// 2 gives all 60.
		assertEquals(50, all.getCount());
		all.moveToFirst();
		assertEquals(1059, all.getLong(all.getColumnIndexOrThrow("date")));
		assertTrue(all.getColumnIndex("_id") >= 0);
		assertEquals(60, db.getCallLogs(2).getCount());
		// Extra arguments filter by type. Type 3 alone gives 15 rows, and types 0, 1 and 2
		// together give 45.
		assertEquals(column(db.getCallLogs(2, 3), "type").size(), 15);
		for (String type : column(db.getCallLogs(2, 3), "type"))
			assertEquals("3", type);
		List<String> voip = column(db.getCallLogs(2, 0, 1, 2), "type");
		assertEquals(45, voip.size());
		assertFalse(voip.contains("3"));

		final boolean[] changed = {false};
		// The observer is registered on the open cursor before deleteAll, which must notify it.
		all.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		db.deleteAll();
		assertTrue(changed[0]);
		assertEquals(0, db.getCallLogs(2).getCount());
	}

	@Test
	public void csvDeletesBindValuesAndEmptySelectionDeletesNothing() {
		long a = db.insertCallLog("1", 5, 0, 1);
		long b = db.insertCallLog("2", 5, 1, 2);
		db.insertCallLog("3", 5, 3, 3);
		// Empty lists delete nothing: all three rows remain after both calls.
		db.deleteCallLogs("");
		db.deleteByIds("");
		assertEquals(3, db.getCallLogs(1).getCount());
		// Ids are joined by a comma, and only number 3 survives.
		db.deleteByIds(a + "," + b);
		assertEquals(column(db.getCallLogs(1), "number"), List.of("3"));

		db.insertMessage("111", null, "hi", 1, 200, 1);
		db.insertMessage("222", null, "yo", 1, 200, 2);
		// The group id contains a quote and is still matched when passed back inside a comma list
		// below.
		db.insertMessage("111", "g'1", "group", 1, 200, 3);
		db.deleteMessagesOfNumbers("");
		db.deleteMessagesOfGroups("");
		db.deleteMessages("");
		assertEquals(3, db.getConversations(null, 1).getCount());
		// Deleting number 111 removes its direct message but not the group message it sent under
		// g'1.
		db.deleteMessagesOfNumbers("111");
		assertEquals(column(db.getConversations(null, 1), "messagecontent"), List.of("group", "yo"));
		// One list may mix a group id and a number, and it clears both remaining chats.
		db.deleteMessages("g'1,222");
		assertEquals(0, db.getConversations(null, 1).getCount());
	}

	@Test
	public void conversationsAreLatestMessagePerChatNewestFirstAndSearchable() {
		db.saveGroup("7", "Family", 1, 1);
		// sip:111@host and 111 count as one chat, so the five messages form two direct chats plus
		// group 7.
		db.insertMessage("sip:111@host", null, "first", 1, 200, 10);
		db.insertMessage("222", null, "from bob", 0, 200, 20);
		db.insertMessage("111", null, "latest", 0, 200, 30);
		db.insertMessage("111", "7", "group hello", 1, 200, 25);
		db.insertMessage("333", "7", "group last", 1, 200, 40);
		// Each chat is shown by its latest message, newest first: group 7 at 40, 111 at 30 and 222
		// at 20.
		Cursor c = db.getConversations(null, 1);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("7", c.getString(c.getColumnIndexOrThrow("groupid")));
		assertTrue(c.getColumnIndex("_id") >= 0);
		assertEquals(column(c, "messagecontent"), List.of("group last", "latest", "from bob"));
		// Search matches the group name, part of a number, or the message text.
		assertEquals(column(db.getConversations("Fam", 1), "messagecontent"), List.of("group last"));
		assertEquals(column(db.getConversations("22", 1), "messagecontent"), List.of("from bob"));
		assertEquals(column(db.getConversations("late", 1), "messagecontent"), List.of("latest"));
	}

	@Test
	public void chatPageIsNewestRowsOldestFirstAndReadingClearsUnread() {
		for (int i = 0; i < 60; i++)
			db.insertMessage("555", null, "m" + i, i % 2, 200, 100 + i);
		db.insertMessage("555", "9", "in group", 1, 200, 500);
		assertEquals(30, db.getUnreadMessageCount("555"));
		assertEquals(1, db.getUnreadGroupMessageCount("9"));
		// A page is the newest 50 rows in ascending order, m10 to m59. Reading it clears unread
		// for that number only; the group's count clears only when the group is read with true.
		List<String> page = column(db.getMessages("555", false, 1), "messagecontent");
		assertEquals(50, page.size());
		assertEquals("m10", page.get(0));
		assertEquals("m59", page.get(49));
		assertEquals(0, db.getUnreadMessageCount("555"));
		assertEquals(1, db.getUnreadGroupMessageCount("9"));
		assertEquals(column(db.getMessages("9", true, 1), "messagecontent"), List.of("in group"));
		assertEquals(0, db.getUnreadGroupMessageCount("9"));

		// A file message stored with status 1000 is updated to its local path with status 200.
		long id = db.insertMessage("555", null, "[file]:http://x/f", 1, 1000, 900);
		db.updateMessage(id, "[file]:/sdcard/f", 200);
		// deleteMessage matches content and date, and m59 was stored at 100 + 59 = 159.
		db.deleteMessage("m59", 159);
		List<String> last = column(db.getMessages("555", false, 1), "messagecontent");
		assertEquals("[file]:/sdcard/f", last.get(49));
		assertFalse(last.contains("m59"));
	}

	@Test
	public void groupsUnderBothNamesAndPresenceWithContacts() {
		// Both class names return the same instance, so they share one database.
		assertSame(db, com.elvalio.itelmobiledialer.data.CallLogDatabase.getInstance(context));
		db.saveGroup("42", "Team", 1, 1);
		db.addGroupMembers("42", new String[] {"sip:111@host", "222", "333"});
		db.removeGroupMembers("42", new String[] {"333"});
		// sip:111@host is stored as 111, and removing 333 leaves two members.
		assertArrayEquals(new String[] {"111", "222"}, db.getGroupMembers("42"));
		assertEquals(0, db.getGroupMembers("unknown").length);
		assertEquals(0, db.getGroupMembers(null).length);
		// A second save with a null name and -1 leaves the name and admin state as they were,
		// while 0 clears the active flag.
		db.saveGroup("42", null, -1, 0);
		assertEquals("Team", db.getGroupName("42"));
		assertEquals(1, db.getAdminState("42"));
		assertEquals(db.getGroupOwnerFlag("42"), db.getAdminState("42"));
		assertEquals(0, db.getGroupActiveFlag("42"));
		assertEquals(0, db.getGroupActiveState("42"));
		assertEquals(0, db.getGroupActiveState(null));
		assertNull(db.getGroupName(null));

		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Bob has the numbers +1 (555) 0100 and 777. Presence saved for sip:15550100@host matches
		// his first number, and isOnNet then reports it but not 777.
		long bob = ContactsProvider.addContact(context.getContentResolver(), "Bob", "+1 (555) 0100", "777");
		assertNull(db.normalizeNumber(null));
		db.savePresence("sip:15550100@host", 3, "away :)", "hash");
		db.savePresence("999", 1, null, null);
		assertTrue(db.isOnNet("15550100"));
		assertFalse(db.isOnNet("777"));
		assertEquals(3, db.getPresenceStatus("15550100"));
		assertEquals(0, db.getOnlineStatus("15550100"));
		assertEquals(1, db.getOnlineStatus("999"));
		// A number with no saved presence reads as 0 here.
		assertEquals(0, db.getPresenceStatus("123"));
		assertTrue(db.isFreeCallContact(String.valueOf(bob)));

		Cursor friends = db.getPresence(null);
		// getPresence(null) lists both numbers with presence. Bob's row carries his contact id,
		// name and picture hash, and 999 is named by its number.
		assertEquals(2, friends.getCount());
		friends.moveToFirst();
		assertEquals(bob, friends.getLong(friends.getColumnIndexOrThrow("_id")));
		assertEquals("Bob", friends.getString(friends.getColumnIndexOrThrow("name")));
		assertEquals("hash", friends.getString(friends.getColumnIndexOrThrow("subscriberimagehash")));
		friends.moveToNext();
		assertEquals("999", friends.getString(friends.getColumnIndexOrThrow("name")));
		Cursor members = db.getPresence(new String[] {"15550100", "444"});
		// With an array, there is one row per number asked for, and 444, with nothing saved, reads
		// as 4.
		assertEquals(column(members, "presencestate"), List.of("3", "4"));
	}

	@Test
	public void pendingTransactionsAndReportNewestFirst() {
		db.insertTransaction(new TransactionRecord(11, "555", "10", 2, 100));
		db.insertTransaction(new TransactionRecord(12, "556", "20", 1, 200));
		db.insertTransaction(new TransactionRecord(13, "557", "30", 2, 300));
		// Rows inserted with 2 are the pending ones. After 11 is updated to 0, only 13 stays
		// pending, while getTransactions still lists all three newest first.
		assertArrayEquals(new String[] {"11", "13"}, db.getPendingTransactionIds());
		db.updateTransaction(11, 0);
		assertArrayEquals(new String[] {"13"}, db.getPendingTransactionIds());
		assertEquals(column(db.getTransactions(), "transactionid"), List.of("13", "12", "11"));
	}
}
