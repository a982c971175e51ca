/*
 * Lists call-through call logs from a loader-fed cursor, grouped under date headers, with an edit
 * mode for selecting and deleting rows. The loader is restarted each time the last row is bound,
 * and onLoadFinished stops this once a reload brings no change in cursorCount. Rows get their
 * contact name and photo from runnables posted to a Handler, which cache results in the adapter.
 * Selected row ids gather in checkedIds and are deleted through CallLogDatabase by the take-action
 * button or the context menu.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class CallLogListFragment extends Fragment implements LoaderCallbacks<Cursor>, View.OnClickListener {

	// constants used to decide if only a part of cursor is loaded to be displayed
	private ListView listView = null;
	private final int pageSize = 50;

	private Handler handler = null; // posts the loader start and the contact lookups
	/**
	 * Static, so it is shared by every instance and overwritten on each onCreateView and
	 * onActivityCreated call.
	 */
	private static Bundle savedState;
	int cursorCount = 0; // the number of items in the cursor
	int loaderGeneration = 1;
	/**
	 * scrollPosition and scrollOffset are recorded on every bind and applied in onLoadFinished, so
	 * a reload keeps the list where the user was; previousCursorCount is the count from the last
	 * load.
	 */
	private int scrollPosition = 0, previousCursorCount = 0, scrollOffset = 0;
	/**
	 * Set once a load returns the same cursorCount as the one before; while it is false, binding
	 * the last row restarts the loader.
	 */
	private boolean loadComplete = false;
	/**
	 * Ids of the rows selected in edit mode; created in onCreateView and cleared when edit mode
	 * ends.
	 */
	ArrayList<Long> checkedIds = null;
	private boolean reloadPending = false;

	Cursor cursor = null;
	CheckBox selectAllBox;

	// variables for displaying and editing call-logs

	private boolean editMode = false;

	CallLogAdapter adapter;

	private LinearLayout selectAllHeader;

	// the view atop which everything will be added
	private ViewGroup rootView = null;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		savedState = savedInstanceState;
		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
		rootView.findViewById(R.id.take_action).setOnClickListener(this);

		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

		selectAllBox.setOnClickListener(new View.OnClickListener() {

			/**
			 * Deals with clicking on select-all checkbox. If it's checked then the checkbox is selected for all items in the list view.
			 */
			@Override
			public void onClick(final View v) {
				// Clears checkedIds, then adds or removes only the ids of rows currently attached
				// to the list, as read from each child's ViewHolder tag.
				final ListView listView = (ListView) CallLogListFragment.this.rootView.findViewById(R.id.list_call_logs);
				checkedIds.clear();
				if (selectAllBox.isChecked()) {

					for (int i = 0; i < listView.getChildCount(); i++) {
						final LinearLayout layout = (LinearLayout) listView.getChildAt(i);
						((CheckBox) layout.findViewById(R.id.item_select)).setChecked(true);
						final long logId = ((ViewHolder) layout.getTag()).callId;
						checkedIds.add(logId);
					}
				} else {
					for (int i = 0; i < listView.getChildCount(); i++) {
						final LinearLayout layout = (LinearLayout) listView.getChildAt(i);
						((CheckBox) layout.findViewById(R.id.item_select)).setChecked(false);
						final long logId = ((ViewHolder) layout.getTag()).callId;
						for (int j = 0; j < checkedIds.size(); j++) {
							if (checkedIds.get(j).equals(logId)) {
								checkedIds.remove(j);
							}
						}
					}
				}
			}
		});

		checkedIds = new ArrayList<Long>();

		return rootView;

	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		// The Handler is created on the main thread here, so the posted loader start and lookups
		// run on that thread after the current callback returns.
		this.handler = new Handler();
		listView = (ListView) this.rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter();
		listView.setAdapter(adapter);
		this.registerForContextMenu(listView);
		// initLoader is posted rather than called directly, so it runs only after
		// onActivityCreated has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				CallLogListFragment.this.getLoaderManager().initLoader(0, null, CallLogListFragment.this);
			}
		});
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				final CallLogDatabase dbHelper = CallLogDatabase.getInstance(getActivity());
				// info.id is the adapter's row id, which CursorAdapter takes from the _id column;
				// deleteCallLogs receives it as a string, the same form as the comma list built in
				// onClick.
				dbHelper.deleteCallLogs(info.id + "");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	final class CallLogAdapter extends CursorAdapter {

		/**
		 * Lookup caches keyed by phone number; a number with no contact is stored with a null
		 * value, so containsKey still skips a second lookup.
		 */
		HashMap<String, String> numberNames = new HashMap<String, String>();
		HashMap<String, Bitmap> photos = new HashMap<String, Bitmap>();

		public CallLogAdapter() {
			super(getActivity(), null, false);
		}

		final CallLogListFragment getFragment() {
			return CallLogListFragment.this;
		}

		// binds a call log row of the cursor to a list item
		@Override
		public final void bindView(final View view, final Context context, final Cursor cursor) {

			if (cursor == null) {
				return;
			}

			final ViewHolder holder = (ViewHolder) view.getTag();

			holder.showDateHeader = isNewDate(cursor);
			// The first visible position and the top offset of the first child are saved on every
			// bind, so the latest values are ready when onLoadFinished restores the scroll.
			scrollPosition = listView.getFirstVisiblePosition();
			final View v = listView.getChildAt(0);
			scrollOffset = (v == null) ? 0 : v.getTop();

			if (editMode) {
				holder.selectBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}

			// Binding the last row triggers another load; onLoadFinished sets loadComplete once a
			// load returns an unchanged count, which stops this.
			if (cursor.getPosition() == cursorCount - 1) {
				if (!loadComplete) {
					getLoaderManager().restartLoader(0, null, CallLogListFragment.this);
				}
			}

			if (holder.showDateHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				// The day string is compared with today's and yesterday's in the same format; for
				// example, a row dated one day before now is labelled with the yesterday string.
				final DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
				final Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
				String dateStr = df.format(date);
				final Calendar yesterday = Calendar.getInstance();
				yesterday.add(Calendar.DATE, -1);
				if (dateStr.equals(df.format(new Date()))) {
					dateStr = getString(R.string.today);
				} else if (dateStr.equals(df.format(yesterday.getTime()))) {
					dateStr = getString(R.string.yesterday);
				}
				holder.dateHeader.setText(dateStr);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}

			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String callduration = cursor.getString(cursor.getColumnIndex("duration"));

			final int type = cursor.getInt(cursor.getColumnIndex("type"));
			final long dateNum = cursor.getLong(cursor.getColumnIndex("date"));
			// find the call log id from cursor and set it in the view holder
			holder.callId = cursor.getLong(cursor.getColumnIndex("_id"));

			// Rows are recycled, so the checkbox state is set from checkedIds for this row's id
			// rather than kept from the row shown before.
			if (checkedIds.contains(holder.callId)) {
				holder.selectBox.setChecked(true);
			} else {
				holder.selectBox.setChecked(false);
			}

			final String tmpTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateNum));
			holder.timeText.setText(tmpTime);
			holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
			// Name and photo are filled in later on the Handler's thread, each through a cache in
			// this adapter.
			handler.post(new NameLookupRunnable(this, number, holder));
			handler.post(new PhotoLookupRunnable(this, number, holder));
				// The duration column must hold a whole number for Long.parseLong; text that is
				// not a number throws NumberFormatException.
				holder.durationText.setText(DurationFormatter.format(Long.parseLong(callduration)).toString());
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Outside edit mode a tap dials the number through the parent RootActivity; in
					// edit mode it only syncs checkedIds with the current checkbox state.
					if (!editMode) {
						callNumber(number);
					} else {

						if (holder.selectBox.isChecked()) {
							if (!checkedIds.contains(holder.callId)) {
								checkedIds.add(holder.callId);
							}

						} else {
							holder.selectBox.setChecked(false);
							for (int i = 0; i < checkedIds.size(); i++) {
								if (checkedIds.get(i).equals(holder.callId)) {
									checkedIds.remove(i);
								}
							}
						}
					}
				}
			});

			holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {

					toggleEditMode();
					return false;
				}
			});

			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (isChecked) {
						if (!checkedIds.contains(holder.callId)) {
							checkedIds.add(holder.callId);
						}
					} else {
						// Unchecking any row also clears select-all; i-- keeps the loop index on
						// the element shifted into the removed slot, so a duplicate id right after
						// is also removed.
						selectAllBox.setChecked(false);
						for (int i = 0; i < checkedIds.size(); i++) {
							if (checkedIds.get(i).equals(holder.callId)) {
								checkedIds.remove(i--);
							}
						}
					}
				}
			});
		}

		private boolean isNewDate(final Cursor cursor) {

			// The cursor is moved to the previous row and back to oldPosition, because bindView
			// keeps reading columns at the current position. On the first row moveToPosition(-1)
			// fails, the previous string stays empty and a header is shown. Example: rows at 10:00
			// and 09:00 on the same day format to the same string, so the second row has no
			// header.
			final int oldPosition = cursor.getPosition();
			final DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
			final String dateStr = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			String previousDateStr = "";
			boolean newDate = true;

			if (cursor.moveToPosition(oldPosition - 1)) {
				previousDateStr = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			}

			cursor.moveToPosition(oldPosition);

			if (previousDateStr.equalsIgnoreCase("") || !dateStr.equalsIgnoreCase(previousDateStr)) {
				newDate = true;
			} else {
				newDate = false;
			}

			return newDate;
		}

		// creates a list item and its view holder
		@Override
		public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

			final ViewHolder holder = new ViewHolder();
			final View calllogItemView = getLayoutInflater(null).inflate(R.layout.calllog_items, null);

			// set the view holder variables
			holder.selectBox = (CheckBox) calllogItemView.findViewById(R.id.item_select);
			holder.itemLayout = (LinearLayout) calllogItemView.findViewById(R.id.log_item);

			holder.showDateHeader = isNewDate(cursor);
			holder.dateHeader = (TextView) calllogItemView.findViewById(R.id.header);
			holder.nameText = (TextView) calllogItemView.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) calllogItemView.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) calllogItemView.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) calllogItemView.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) calllogItemView.findViewById(R.id.contact_image);
			holder.headerLayout = (LinearLayout) calllogItemView.findViewById(R.id.header_spec);
			holder.durationText = (TextView) calllogItemView.findViewById(R.id.pcl_duration);

			// The holder is stored as the view tag, which bindView and the select-all handler read
			// back.
			calllogItemView.setTag(holder);
			return calllogItemView;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(final int id, Bundle args) {
		return new CallLogLoader(this, getActivity());
	}

	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The new cursor replaces the old one in the adapter before the counts are compared.
		adapter.swapCursor(data);

		// A changed count means the load brought new rows: the saved scroll is restored and
		// loadComplete is cleared so the next bind of the last row loads again. An equal count
		// means nothing more arrived, so loading stops.
		if (CallLogListFragment.this.cursorCount != previousCursorCount) {
			listView.setSelectionFromTop(scrollPosition, scrollOffset);
			previousCursorCount = CallLogListFragment.this.cursorCount;
			loaderGeneration++;
			loadComplete = false;
		}else {
			loadComplete = true;
		}

	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {
		adapter.swapCursor(null);

	}

	@Override
	public final void onClick(final View v) {
		if (v.getId() == R.id.take_action) {
			String listItemIds = "";

			// Joins the ids with commas; for example, ids 4, 7 and 9 give "4,7,9".
			for (int i = 0; i < checkedIds.size(); i++) {
				if (listItemIds.length() == 0) {
					listItemIds = listItemIds + (checkedIds.get(i));
				} else {
					listItemIds = listItemIds + "," + (checkedIds.get(i));
				}
			}
			final CallLogDatabase dbHelper = CallLogDatabase.getInstance(getActivity());
			// With select-all checked, every log is deleted rather than only the ids gathered from
			// rows on screen.
			if (selectAllBox.isChecked()) {
				dbHelper.deleteAllCallLogs();
			} else {
				dbHelper.deleteCallLogs(listItemIds);
			}
			selectAllHeader.setVisibility(View.GONE);
			selectAllBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitEditMode();
		}
	}

	static final class ViewHolder {

		CheckBox selectBox;
		LinearLayout itemLayout;
		TextView nameText;
		TextView numberText;
		TextView timeText;
		ImageView typeIcon;
		TextView dateHeader;
		ImageView contactImage;
		LinearLayout headerLayout;
		TextView durationText;
		long callId;
		boolean showDateHeader;
	}

	/**
	 * Entering edit mode needs a non-empty cursor; it shows the select-all header, switches the
	 * activity's delete button icon and rebinds rows so the checkboxes appear. Calling it again
	 * leaves edit mode.
	 */
	public final void toggleEditMode() {
		if (!editMode) {
			if (cursor.getCount() == 0) {
				return;
			}
			editMode = true;
			selectAllHeader.setVisibility(View.VISIBLE);
			selectAllBox.setChecked(false);

			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);

			adapter.notifyDataSetChanged();
		} else {
			exitEditMode();
		}

	}

	/**
	 * Does nothing if not in edit mode; otherwise it drops all selections, hides the header,
	 * restores the delete icon and rebinds rows so the checkboxes are hidden and unchecked.
	 */
	public final void exitEditMode() {
		if (editMode) {
			editMode = false;
			checkedIds.clear();
			selectAllHeader.setVisibility(View.GONE);

			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Each return to the fragment starts outside edit mode.
		exitEditMode();
	}

	/**
	 * The fragment's activity is hosted in a RootActivity, which places the call.
	 */
	private void callNumber(final String number) {
		((RootActivity) getActivity().getParent()).call(number);
	}
}
