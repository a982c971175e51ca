/*
 * Builds and shows the phone book's alphabet index. buildSections scans a cursor into {label, row}
 * pairs. setSections turns each pair into a weighted TextView, so the labels split the height
 * evenly.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The phone book's side index: one equal-height label per section.
 */
public class CustomLinearLayout extends LinearLayout {
	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * One {label, row} for each row that the contact list gives a header: the first row, and a row
	 * whose initial letter differs from the previous row's. Labels are the upper-cased letter, "#"
	 * for anything else. The cursor's position is restored.
	 */
	public static ArrayList<Object[]> buildSections(Cursor cursor, String nameColumn) {
		ArrayList<Object[]> sections = new ArrayList<Object[]>();
		int position = cursor.getPosition();
		int column = cursor.getColumnIndex(nameColumn);
		String previous = null;
		// moveToPosition returns false past the end, which ends the loop; an empty cursor gives no
		// sections.
		for (int row = 0; cursor.moveToPosition(row); row++) {
			String name = cursor.getString(column);
			// Example: "anna" gives "A", while "3com", "" or null give "#".
			String label = name != null && name.length() > 0 && Character.isLetter(name.charAt(0))
					? name.substring(0, 1).toUpperCase() : "#";
			// "#" opens a section only on the first row. Example: "Al", "Bea", "9x", "Bob" give
			// labels A, B, #, B, so the sections are A@0, B@1 and B@3, and B appears twice.
			if (previous == null || !label.equals("#") && !label.equals(previous)) {
				sections.add(new Object[] { label, Integer.valueOf(row) });
			}
			previous = label;
		}
		// The scan moves the cursor, so the caller's position is put back.
		cursor.moveToPosition(position);
		return sections;
	}

	public void setSections(ArrayList<Object[]> sections) {
		removeAllViews();
		for (Object[] section : sections) {
			TextView label = new TextView(getContext());
			label.setText((String) section[0]);
			label.setGravity(Gravity.CENTER);
			// A height of 0 with weight 1 gives every label an equal share.
			addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
}
