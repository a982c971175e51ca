/*
 * Checks how DateSectionCursorAdapter inserts a header before each new day and maps list positions
 * back to cursor rows. adapter builds a MatrixCursor whose _id and date both hold the timestamp
 * and overrides getView with a pass-through, so only counting and mapping are exercised; day
 * builds a local timestamp at a given hour.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateSectionCursorAdapterTest {

	private static DateSectionCursorAdapter adapter(long... dates) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "date"});
		for (long d : dates)
			c.addRow(new Object[] {d, d});
		return new DateSectionCursorAdapter(c, "date") {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return convertView;
			}
		};
	}

	private static long day(int d, int hour) {
		Calendar cal = Calendar.getInstance();
		// Seconds are zeroed but milliseconds keep their current value, which stays within the
		// same hour.
		cal.set(2024, Calendar.MARCH, d, hour, 0, 0);
		return cal.getTimeInMillis();
	}

	@Test
	public void headerBeforeEachNewDayAndRowsMapToCursorRows() {
		// Newest first: two rows on the 5th (early and late), one on the 4th, one on the 1st.
		DateSectionCursorAdapter a = adapter(day(5, 23), day(5, 0), day(4, 12), day(1, 12));
		// Four rows plus three distinct days give 7 positions.
		assertEquals(7, a.getCount());
		assertEquals(2, a.getViewTypeCount());
		// Type 1 marks the header positions 0, 3 and 5; the two same-day rows share one header.
		int[] types = {1, 0, 0, 1, 0, 1, 0};
		for (int p = 0; p < types.length; p++)
			assertEquals(types[p], a.getItemViewType(p));
		assertEquals("05, Mar 2024", a.sectionHeaders.get(0));
		assertEquals("04, Mar 2024", a.sectionHeaders.get(3));
		// sectionOffsets counts headers up to each position: position 4 has offset 2, giving
		// cursor row 2.
		int[] rows = {-1, 0, 1, -1, 2, -1, 3};
		for (int p = 0; p < rows.length; p++)
			if (rows[p] >= 0)
				assertEquals(rows[p], p - a.sectionOffsets.get(p));
		// An empty cursor gives no headers and no rows.
		assertEquals(0, adapter().getCount());
	}
}
