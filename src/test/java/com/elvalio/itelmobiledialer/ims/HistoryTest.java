/*
 * Checks the IM tab's history list against conversations written straight into the call log
 * database: ordering, unread counts, paging, search and multi-select deletion. Each test seeds
 * rows through db, opens IMSFragmentActivity, then drives the list with the base class's row,
 * until and click helpers. It waits on list counts rather than reading at once, because the list
 * fills and reloads asynchronously.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The history page of the IM tab
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ImsTestBase {

	@Test
	public void oneRowPerConversationNewestFirstSearchedAndPaged() {
		// Sixty senders, 2100 to 2159, with message i stamped 1000*i, so 2159 is the newest and
		// 2100 the oldest.
		for (int i = 0; i < 60; i++)
			db.insertMessage(String.valueOf(2100 + i), null, "m" + i, 1, 200, 1000 * i);
		// A second message from 2159, newer than all others, keeps it on top and raises its count
		// to 2, which is checked below.
		db.insertMessage("2159", null, "again", 1, 200, 100000);
		ListView list = open(IMSFragmentActivity.class, new Intent()).findViewById(R.id.ims_history);
		View top = row(list, 0);
		assertEquals("2159", text(top, R.id.pcl_name));
		assertEquals("again", text(top, R.id.pcl_duration));
		assertEquals("2", text(top, R.id.notification));
		assertEquals("2158", text(row(list, 1), R.id.pcl_name));
		// Only the first 50 conversations are loaded at first; bringing row 49 on screen is
		// expected to load the remaining 10.
		assertEquals(50, list.getCount());
		list.setSelection(49);
		row(list, 49);
		until(() -> list.getCount() == 60);
		((EditText) list.getRootView().findViewById(R.id.searchText)).setText("2105");
		// Searching by number narrows the list to 2105's conversation, whose last message is m5.
		until(() -> list.getCount() == 1);
		assertEquals("m5", text(row(list, 0), R.id.pcl_duration));
	}

	@Test
	public void selectedConversationsAreDeleted() {
		// Rows come newest first: Team (3000), 2002 (2000), 2001 (1000); the group message from
		// 2001 forms its own conversation, apart from 2001's direct chat.
		db.insertMessage("2001", null, "a", 1, 200, 1000);
		db.insertMessage("2002", null, "b", 1, 200, 2000);
		db.saveGroup("g1", "Team", 1, 1);
		db.insertMessage("2001", "g1", "c", 1, 200, 3000);
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		ListView list = tab.findViewById(R.id.ims_history);
		row(list, 0);
		click(tab, R.id.delete_ims_log);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.select_all_header).getVisibility());
		// Ticks Team at row 0 and 2001 at row 2.
		row(list, 0).findViewById(R.id.item_select).performClick();
		row(list, 2).findViewById(R.id.item_select).performClick();
		// a new chat on top moves the ticked rows down: the ticks go with them
		db.insertMessage("2003", null, "d", 1, 200, 4000);
		until(() -> list.getCount() == 4 && "Team".equals(text(row(list, 1), R.id.pcl_name)));
		// Deleting the two ticked rows leaves 2003 and 2002, and select mode ends.
		click(tab, R.id.take_action);
		until(() -> list.getCount() == 2);
		assertEquals("2003", text(row(list, 0), R.id.pcl_name));
		assertEquals("2002", text(row(list, 1), R.id.pcl_name));
		assertEquals(View.GONE, tab.findViewById(R.id.select_all_header).getVisibility());
		click(tab, R.id.delete_ims_log);
		click(tab, R.id.edit_option_select_all);
		click(tab, R.id.take_action);
		until(() -> list.getCount() == 0);
	}
}
