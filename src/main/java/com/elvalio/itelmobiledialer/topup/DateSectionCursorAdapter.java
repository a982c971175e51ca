/*
 * Builds, once in the constructor, a flat list mixing day headers and cursor rows from a cursor
 * already ordered by a date column, and answers the list calls from those two maps. Subclasses
 * supply the views; getItem moves the shared cursor, so each call repositions it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A list over a cursor sorted by a date column (epoch ms) with a header before each new day.
 * Header positions have view type 1 and a text in sectionHeaders; for a row position,
 * sectionOffsets holds the number of headers before it, so its cursor row is position - offset.
 */
public abstract class DateSectionCursorAdapter extends BaseAdapter {

	protected Cursor cursor;
	protected final SparseArray<String> sectionHeaders = new SparseArray<String>();
	protected final SparseIntArray sectionOffsets = new SparseIntArray();
	private int count;

	public DateSectionCursorAdapter(Cursor cursor, String dateColumn) {
		this.cursor = cursor;
		// Days compare as formatted text in the default time zone, so only adjacent rows of one
		// day share a header.
		SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
		String lastDay = null;
		int column = cursor.getColumnIndex(dateColumn);
		// moveToPosition returns false past the end, so an empty cursor gives count 0.
		for (int row = 0; cursor.moveToPosition(row); row++) {
			String day = format.format(new Date(cursor.getLong(column)));
			if (!day.equals(lastDay)) {
				sectionHeaders.put(count++, day);
				lastDay = day;
			}
			// Example: rows on days A, A, B give position 0 header A, positions 1 and 2 rows with
			// offset 1, 3 header B, 4 a row with offset 2, so position 4 reads cursor row 2.
			sectionOffsets.put(count++, sectionHeaders.size());
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeaders.indexOfKey(position) >= 0 ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}

	/** The header text, or the cursor moved to the row. */
	@Override
	public Object getItem(int position) {
		if (getItemViewType(position) == 1)
			return sectionHeaders.get(position);
		cursor.moveToPosition(position - sectionOffsets.get(position));
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
