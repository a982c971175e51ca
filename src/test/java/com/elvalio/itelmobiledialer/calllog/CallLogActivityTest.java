/*
 * Exercises CallLogActivity hosted in RootActivity, against six seeded call log rows, a contacts
 * provider with Ann at 2000, and a SipPeer server. setUp seeds the database and waits for
 * SIPProvider to register. Each test then calls start, or startWith120More, to build the activity
 * from the first tab's intent and reads its three ViewPager pages through list, rows, row and
 * page, which turn visible rows into text. Actions go through click, swipe and settle, which
 * advance the main looper by hand. tearDown stops SIPProvider and closes the server.
 */
package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class CallLogActivityTest {
	/**
	 * Milliseconds in a day, used to place seeded calls under the Today, Yesterday and older date
	 * headers.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Tab ids in page order, so TABS[p] selects page p of activity.fragments.
	 */
	static final int[] TABS = {R.id.all_tab, R.id.voip_call_tab, R.id.access_number_tab};
	CallLogDatabase db;
	CallLogActivity activity;
	RootActivity root;
	/**
	 * Taken once per test. Seeded rows are offset from it, so their order is fixed however long
	 * setup takes.
	 */
	long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Context c = RuntimeEnvironment.getApplication();
		ContactsProvider.addContact(c.getContentResolver(), "Ann", "2000");
		db = CallLogDatabase.getInstance(c);
		// The second argument is the duration in seconds and the third is the call type. The
		// expected icons show 1 as incoming, 0 as outgoing, 2 as missed and 3 as call-through. The
		// two Today rows differ by 1 ms, which fixes their order.
		db.insertCallLog("2000", 65, 1, now);
		db.insertCallLog("3000", 30, 0, now - 1);
		db.insertCallLog("4000", 0, 2, now - DAY);
		db.insertCallLog("6000", 125, 3, now - DAY - 1);
		db.insertCallLog("5000", 3700, 3, now - 3 * DAY);
		db.insertCallLog("2000", 10, 0, now - 3 * DAY - 1);
		SipPeer.startServer("alpha1001");
		root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// Registration must finish before the activity is used, because the row-tap test places
		// real calls through SIPProvider.
		await(() -> SIPProvider.registered);
	}

	@After
	public void tearDown() {
		SIPProvider.stop();
		SipPeer.server.close();
	}

	// The first tab of RootActivity, started as the tab would start it (Robolectric's TabHost only keeps the intent)
	void start() throws Exception {
		TabHost.TabSpec tab = shadowOf(root.getTabHost()).getCurrentTabSpec();
		assertEquals("CallLogActivity", tab.getTag());
		// The activity is built from the tab's intent and given RootActivity as its parent. It
		// then waits until page 0 lists rows, because the list fills after setup returns.
		activity = Robolectric.buildActivity(CallLogActivity.class, shadowOf(tab).getContentAsIntent()).setup().get();
		shadowOf(activity).setParent(root);
		await(() -> rows(0) > 0);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list(int page) {
		// A fragment has no view until the pager creates its page, hence the null check.
		View v = activity.fragments.get(page).getView();
		return v == null ? null : (ListView) v.findViewById(R.id.list_call_logs);
	}

	int rows(int page) {
		ListView l = list(page);
		// A result of -1 means the list is absent or hidden, unlike 0 for a shown empty list. The
		// awaits use rows(p) > 0 to wait until a page is both shown and filled.
		return l == null || !l.isShown() ? -1 : l.getChildCount();
	}

	View row(int page, int i) {
		return list(page).getChildAt(i);
	}

	static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		// A hidden field reads as "-", so a day's later rows, which show no header, are visible as
		// such in the page() output.
		return t.isShown() ? t.getText().toString() : "-";
	}

	// One line per row shown: header, name, number, duration, type icon
	String page(int page) {
		StringBuilder b = new StringBuilder();
		// Only rows that have a child view are read. The tall screen in @Config lets all six
		// seeded rows be laid out at once.
		for (int i = 0; i < list(page).getChildCount(); i++) {
			View r = row(page, i);
			b.append(text(r, R.id.header)).append('|').append(text(r, R.id.pcl_name)).append('|')
					.append(text(r, R.id.pcl_number)).append('|').append(text(r, R.id.pcl_duration)).append('|')
					.append(icon(r.findViewById(R.id.pcl_type))).append('\n');
		}
		return b.toString();
	}

	static int icon(View v) {
		// Returns the resource id the background was created from, so tests compare drawable ids
		// rather than pixels.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	// Robolectric draws no frames, and a page turn of the pager runs as frames are drawn: a second later
	// two frames are, the first landing on the page and the second ending the turn
	void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int frame = 0; frame < 2; frame++)
			activity.findViewById(R.id.viewPager).computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// A finger's swipe: down, five moves 10 ms apart, up
	void swipe(float from, float to) throws Exception {
		View pager = activity.findViewById(R.id.viewPager);
		long t = SystemClock.uptimeMillis();
		// All events share down time t and y 300, and move from the from x to the to x in five
		// equal steps over 60 ms. For example, swipe(100, 300) passes 140, 180, 220, 260 and 300
		// and turns to the previous page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 300, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 300, 0));
		settle();
	}

	int count() {
		// getCallLogs counts pages of 50, so ten pages cover all 126 rows of the largest seeding,
		// and the count equals the table size.
		Cursor c = db.getCallLogs(10);
		int n = c.getCount();
		c.close();
		return n;
	}

	boolean editMode(int page) {
		// Edit mode is read from the visibility of the select-all header on that page's fragment
		// view.
		return activity.fragments.get(page).getView().findViewById(R.id.select_all_header).getVisibility() == View.VISIBLE;
	}

	@Test
	public void eachPageShowsItsCallsNewestFirst() throws Exception {
		start();
		// Rows older than yesterday are headed by their date in this pattern, as the 5000 row from
		// three days back shows.
		String older = new SimpleDateFormat("dd, MMM yyyy").format(now - 3 * DAY);
		int in = android.R.drawable.sym_call_incoming, out = android.R.drawable.sym_call_outgoing;
		int missed = android.R.drawable.sym_call_missed, through = R.drawable.outgoing_callthrough;
		// Page 0 lists all six rows newest first, with a header only on each day's first row.
		// Ann's name appears with 2000 below it, and unknown numbers show their number with
		// Unknown below. Durations read 65 s as 1:05, 125 s as 2:05 and 3700 s as 1:01:40.
		assertEquals("Today|Ann|2000|1:05|" + in + "\n-|3000|Unknown|0:30|" + out + "\nYesterday|4000|Unknown|0:00|" + missed
				+ "\n-|6000|Unknown|2:05|" + through + "\n" + older + "|5000|Unknown|1:01:40|" + through
				+ "\n-|Ann|2000|0:10|" + out + "\n", page(0));
		click(R.id.voip_call_tab);
		await(() -> rows(1) == 4);
		// The VOIP page drops the two type 3 rows. The older Ann row now starts its day, so it
		// gains the date header it lacked on page 0.
		assertEquals("Today|Ann|2000|1:05|" + in + "\n-|3000|Unknown|0:30|" + out + "\nYesterday|4000|Unknown|0:00|" + missed
				+ "\n" + older + "|Ann|2000|0:10|" + out + "\n", page(1));
		click(R.id.access_number_tab);
		await(() -> rows(2) == 2);
		assertEquals("Yesterday|6000|Unknown|2:05|" + through + "\n" + older + "|5000|Unknown|1:01:40|" + through + "\n", page(2));
	}

	// 60 more incoming (VOIP) and 60 more call-through rows, five days back, then start()
	void startWith120More() throws Exception {
		for (int i = 0; i < 60; i++) {
			// Numbers 70 to 759 and 80 to 859, each pair at the same time, step by step 1 ms
			// earlier and all five days back. They sort after the six seeded rows.
			db.insertCallLog("7" + i, i, 1, now - 5 * DAY - i);
			db.insertCallLog("8" + i, i, 3, now - 5 * DAY - i);
		}
		start();
	}

	@Test
	public void theNextFiftyRowsLoadAsTheListReachesItsEnd() throws Exception {
		startWith120More();
		// Each page loads 50 rows and then 50 more each time its last loaded row is selected. Page
		// 0 holds 126 rows, the VOIP page 4 + 60 = 64, and the access number page 2 + 60 = 62.
		int[][] counts = {{50, 100, 126}, {50, 64}, {50, 62}};
		for (int p = 0; p < 3; p++) {
			click(TABS[p]);
			ListView l = list(p);
			for (int expected : counts[p]) {
				await(() -> l.getCount() == expected);
				// Selecting the last loaded row brings the end of the list into view, which is
				// what the next load waits for.
				l.setSelection(expected - 1);
				idle();
			}
		}
	}

	// Which tab is lit: its selected background and white text, the others plain and black
	String tabs() {
		int[] lit = {R.drawable.viewpager_tab_background_left_selected, R.drawable.viewpager_tab_background_middle_selected,
				R.drawable.viewpager_tab_background_right_selected};
		int white = activity.getResources().getColor(R.color.white), black = activity.getResources().getColor(R.color.black);
		String s = "";
		for (int i = 0; i < 3; i++) {
			TextView t = (TextView) activity.findViewById(TABS[i]);
			boolean on = icon(t) == lit[i];
			assertEquals(on ? white : black, t.getCurrentTextColor());
			s += on ? i : "";
		}
		// Reads as "lit tab index/current page", for example "2/2". The loop's assertion also
		// checks that each tab's text colour matches whether it is lit.
		return s + "/" + activity.fragments.indexOf(visiblePage());
	}

	Object visiblePage() {
		return activity.fragments.get(((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void tabsAndSwipesTurnThePagesAndLightTheirTab() throws Exception {
		start();
		assertEquals("0/0", tabs());
		click(R.id.access_number_tab);
		assertEquals("2/2", tabs());
		swipe(100, 300);
		assertEquals("1/1", tabs());
		swipe(300, 100);
		assertEquals("2/2", tabs());
		// A 50 px drag does not turn the page, so the access number page stays current.
		swipe(300, 250);
		assertEquals("2/2", tabs());
		click(R.id.all_tab);
		assertEquals("0/0", tabs());
	}

	CheckBox box(int page, int i) {
		return (CheckBox) row(page, i).findViewById(R.id.item_select);
	}

	View take(int page) {
		return activity.fragments.get(page).getView().findViewById(R.id.take_action);
	}

	String numbers(int page) {
		String s = "";
		for (int i = 0; i < list(page).getChildCount(); i++)
			s += ((TextView) row(page, i).findViewById(R.id.pcl_name)).getText() + " ";
		// Ann's rows show her name, so it is mapped back to 2000 to compare by number.
		return s.replace("Ann", "2000").trim();
	}

	void editOn(int page) throws Exception {
		click(R.id.delete_call_log);
		assertTrue(editMode(page) && box(page, 0).isShown());
		// While editing, the delete button shows ic_delete, and editEnded expects ic_menu_delete
		// back.
		assertEquals(android.R.drawable.ic_delete, icon(activity.findViewById(R.id.delete_call_log)));
	}

	void editEnded(int page) {
		// Edit mode counts as ended if either the list or its first checkbox is hidden.
		assertTrue(!editMode(page) && !(list(page).isShown() && box(page, 0).isShown()));
		assertEquals(android.R.drawable.ic_menu_delete, icon(activity.findViewById(R.id.delete_call_log)));
	}

	@Test
	public void theDeleteActionRemovesExactlyTheTickedRows() throws Exception {
		start();
		// Page 0 drops rows 0 and 2 (today's 2000 and 4000). Page 1 then lists 3000 and the older
		// 2000 and drops the latter. Page 2 lists 6000 and 5000 and drops 6000.
		int[][] ticks = {{0, 2}, {1}, {0}};
		String[] left = {"3000 6000 5000 2000", "3000", "5000"};
		for (int p = 0; p < 3; p++) {
			int page = p;
			click(TABS[p]);
			await(() -> rows(page) > 0);
			editOn(p);
			CheckBox all = (CheckBox) activity.fragments.get(p).getView().findViewById(R.id.edit_option_select_all);
			// Toggling select-all on and then off must leave every box clear, so only the explicit
			// ticks below count.
			all.performClick();
			all.performClick();
			assertTrue(!box(p, 0).isChecked() && !box(p, 1).isChecked());
			for (int i : ticks[p])
				box(p, i).performClick();
			take(p).performClick();
			await(() -> numbers(page).equals(left[page]));
			editEnded(p);
		}
		// Only 3000 and 5000 survive the three pages.
		assertEquals(2, count());
	}

	@Test
	public void selectAllDeletesEveryCallLog() throws Exception {
		start();
		click(R.id.voip_call_tab);
		editOn(1);
		activity.fragments.get(1).getView().findViewById(R.id.edit_option_select_all).performClick();
		// Select-all on the VOIP page empties the whole table, including the two call-through rows
		// that page does not list, as count() shows.
		await(() -> box(1, 0).isChecked() && box(1, 3).isChecked());
		take(1).performClick();
		await(() -> list(1).getCount() == 0);
		assertEquals(0, count());
	}

	// Ticking a row, then select-all, then unticking two rows: only the rows still ticked go
	@Test
	public void selectAllThenUntickingRowsKeepsThemAndTheRowsNotShown() throws Exception {
		start();
		// Pages run from 2 down to 0. On page 2 both rows are unticked, so nothing goes. Page 1
		// loses 4000 and the older 2000, and page 0 then loses 6000 and 5000, leaving 2000 and
		// 3000.
		String[] left = {"2000 3000", "2000 3000", "6000 5000"};
		for (int p = 2; p >= 0; p--) {
			int page = p;
			click(TABS[p]);
			await(() -> rows(page) > 0);
			editOn(p);
			box(p, 0).performClick();
			activity.fragments.get(p).getView().findViewById(R.id.edit_option_select_all).performClick();
			await(() -> box(page, 0).isChecked() && box(page, 1).isChecked());
			box(p, 0).performClick();
			box(p, 1).performClick();
			take(p).performClick();
			await(() -> numbers(page).equals(left[page]));
		}
		assertEquals(2, count());
	}

	// Ticks made before leaving selection mode, on rows shown then or not, are gone when it is entered again
	@Test
	public void leavingEditModeForgetsItsTicks() throws Exception {
		startWith120More();
		for (int p = 0; p < 3; p++) {
			int page = p;
			click(TABS[p]);
			await(() -> rows(page) > 0);
			editOn(p);
			activity.fragments.get(p).getView().findViewById(R.id.edit_option_select_all).performClick();
			await(() -> box(page, 0).isChecked());
			// Scrolling to row 49 loads further rows while select-all is on, before edit mode is
			// left.
			list(p).setSelection(49);
			idle();
			click(R.id.delete_call_log);
			editOn(p);
			take(p).performClick();
			// After edit mode is entered again nothing is ticked, so the delete action removes
			// nothing and all 126 rows remain.
			assertEquals(126, count());
		}
	}

	@Test
	public void theContextMenuDeletesOneRow() throws Exception {
		start();
		// Long-pressing the second row, 3000, opens a dialog whose first item deletes just that
		// row.
		row(0, 1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		await(() -> numbers(0).equals("2000 4000 6000 5000 2000"));
		assertEquals(5, count());
	}

	@Test
	public void leavingAPageEndsItsEditMode() throws Exception {
		start();
		editOn(0);
		// A right-to-left swipe moves to the VOIP page and must end page 0's edit mode.
		swipe(300, 100);
		editEnded(0);
		await(() -> rows(1) > 0);
		editOn(1);
		click(R.id.all_tab);
		editEnded(1);
		click(R.id.access_number_tab);
		await(() -> rows(2) > 0);
		editOn(2);
		swipe(100, 300);
		editEnded(2);
	}

	@Test
	public void tappingARowCallsItsNumberThroughRootActivity() throws Exception {
		start();
		String[] numbers = {"2000", "2000", "6000"};
		for (int p = 0; p < 3; p++) {
			int page = p;
			click(TABS[p]);
			await(() -> rows(page) > 0);
			// The first row is Ann's 2000 on pages 0 and 1 and 6000 on the access number page.
			row(p, 0).findViewById(R.id.log_item).performClick();
			await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
			// The call screen receives the row's number, with from_dialer set to outgoing.
			assertEquals(numbers[p] + " outgoing", screen.getStringExtra("number") + " " + screen.getStringExtra("from_dialer"));
			// 2000 and 6000 have no account: the call ends and its row heads the list
			await(() -> SIPProvider.callState == CallState.READY && count() == 7 + page);
		}
		click(R.id.all_tab);
		// The three calls added three rows to the six seeded ones, so page 0 now shows nine.
		await(() -> rows(0) == 9);
	}
}
