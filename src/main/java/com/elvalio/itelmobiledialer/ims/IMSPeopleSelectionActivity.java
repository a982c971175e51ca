/*
 * Shows a multiple-choice list built from CallLogDatabase.getPresence over the "members" extra,
 * with each row labelled by its name column. The done handler walks the cursor, collects the
 * number of every checked position, and finishes with those numbers and the group name field's
 * text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

// Picks people to chat with: the on-net friends, or the given "members" of a group; returns their
// numbers ("selectednumbers") and, when "showgroupname" asks for it, a group name ("groupname")
public class IMSPeopleSelectionActivity extends Activity {
	private Cursor people;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		// Without the extra the name field is only hidden, and its text is still read and returned
		// on done.
		if (!getIntent().getBooleanExtra("showgroupname", false))
			findViewById(R.id.group_name).setVisibility(View.GONE);
		people = CallLogDatabase.getInstance(this).getPresence(getIntent().getStringArrayExtra("members"));
		list = (ListView) findViewById(R.id.people_list);
		// Flag 0 registers no content observer, so the list is not requeried while the picker is
		// open.
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, people,
				new String[] {"name"}, new int[] {android.R.id.text1}, 0));
	}

	// The done button; no one picked counts as cancelled
	public void onClick(View view) {
		ArrayList<String> numbers = new ArrayList<String>();
		// moveToPosition returns false past the last row, ending the loop, and list positions
		// match cursor positions because the adapter shows one row per item.
		for (int i = 0; people.moveToPosition(i); i++)
			if (list.isItemChecked(i))
				numbers.add(people.getString(people.getColumnIndex("number")));
		// Both extras are attached even on cancel; for example, two checked rows give RESULT_OK
		// with a two-element list.
		setResult(numbers.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", numbers)
				.putExtra("groupname", ((EditText) findViewById(R.id.group_name)).getText().toString()));
		finish();
	}
}
