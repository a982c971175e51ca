/*
 * Lays out two custom views at fixed sizes without an activity. One is a
 * MultiDirectionSlidingDrawer with a 300 px content view and a 40 px handle. The other is a
 * CustomLinearLayout fed the sections that buildSections derives from a cursor of names. layout
 * measures with EXACTLY specs and places the view at the origin, and it is called again after each
 * state change so positions reflect the new state.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void layout(View view, int w, int h) {
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
	}

	@Test
	public void drawerOpensUpwardAndTellsHoweverItMoves() {
		MultiDirectionSlidingDrawer drawer = new MultiDirectionSlidingDrawer(context, null);
		View content = new View(context);
		drawer.addView(content, new android.view.ViewGroup.LayoutParams(-1, 300));
		View handle = new View(context);
		handle.setId(R.id.handle);
		drawer.addView(handle, new android.view.ViewGroup.LayoutParams(60, 40));
		// Called by hand because the children were added in code rather than inflated.
		drawer.onFinishInflate();
		final StringBuilder events = new StringBuilder();
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() { events.append("open "); }
		});
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() { events.append("close "); }
		});

		layout(drawer, 480, 800);
		// Closed, the handle sits on the bottom edge of the 800 px drawer and the content is not
		// shown.
		assertEquals(800, handle.getBottom());
		assertFalse(content.isShown());

		handle.performClick();
		layout(drawer, 480, 800);
		assertTrue(drawer.isOpened());
		// Open, the handle sits on top of the 300 px content, which ends at 800, so the handle's
		// bottom is 800 - 300 = 500.
		assertEquals(500, handle.getBottom());
		assertEquals(800, content.getBottom());
		assertEquals(View.VISIBLE, content.getVisibility());

		// The second close adds no event, and the final click closes the drawer again, so the log
		// reads open, close, open, close.
		drawer.close();
		drawer.close();
		drawer.open();
		handle.performClick();
		assertFalse(drawer.isOpened());
		assertEquals("open close open close ", events.toString());
	}

	@Test
	public void sectionsFollowTheListHeadersAndShareTheHeight() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
		for (String name : new String[] { "1st", "+44", "Anna", "adam", "7up", "ben", "Carl" }) {
			cursor.addRow(new Object[] { name });
		}
		// The cursor is left at row 3 to check that buildSections restores its position and does
		// not close it.
		cursor.moveToPosition(3);
		ArrayList<Object[]> sections = CustomLinearLayout.buildSections(cursor, "display_name");
		assertEquals(3, cursor.getPosition());
		assertFalse(cursor.isClosed());
		cursor.close();
		StringBuilder text = new StringBuilder();
		for (Object[] section : sections) {
			text.append(section[0]).append(section[1]).append(' ');
		}
		// Each section is a letter and the index of its first row. "1st" and "+44" go under # at
		// 0, and Anna and adam both go under A at 2 whatever their case. ben is at 5 and Carl at
		// 6; 7up at index 4 adds no section of its own.
		assertEquals("#0 A2 B5 C6 ", text.toString());

		CustomLinearLayout index = new CustomLinearLayout(context, null);
		index.setSections(sections);
		// Setting the sections twice must not add duplicate children, so four sections give four
		// children.
		index.setSections(sections);
		layout(index, 40, 400);
		assertEquals(4, index.getChildCount());
		assertEquals("B", ((TextView) index.getChildAt(2)).getText().toString());
		// The 400 px height is shared evenly: 400 / 4 = 100 per letter, so the third letter, B,
		// starts at 200.
		assertEquals(200, index.getChildAt(2).getTop());
		assertEquals(100, index.getChildAt(3).getHeight());
	}
}
