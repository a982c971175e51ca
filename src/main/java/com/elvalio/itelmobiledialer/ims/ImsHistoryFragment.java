/*
 * Lists the message history in pages and lets the user search it, open conversations, delete
 * selected or all messages, and start a group chat. Loader 0 supplies the cursor. onLoadFinished
 * counts the rows, and when the count grew since the last load it restores the scroll position,
 * bumps pageNumber and keeps paging active; an unchanged count marks the loader idle. bindView
 * records the scroll position, asks for another load when the last row binds while paging is
 * active, and fills each row with date headers, a name, a photo, a message preview and an unread
 * badge. A text watcher restarts the loader when the search filter changes. A receiver registered
 * in onCreate and unregistered in onDestroy handles message broadcasts. Selection mode shows
 * checkboxes backed by selectedNumbers and selectedGroups, and the take-action button deletes from
 * them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ImsHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener
{
	
	/**
	 * Treats empty search text as a null query, so clearing the box counts as no filter.
	 */
	private final class SearchTextWatcher implements TextWatcher {

		private SearchTextWatcher() {
		}

		@Override
		public final void onTextChanged(CharSequence cs, int arg1, int arg2,
				int arg3) {
			String query = searchText.getText().toString();
			if (TextUtils.isEmpty(query)) {
				query = null;
			}
			// restart the loader only when the filter actually changed
			if ((searchQuery != null || query != null)
					&& (searchQuery == null || !searchQuery.equals(query))) {
				searchQuery = query;
				getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
			}
		}

		@Override
		public final void afterTextChanged(Editable arg0) {

		}

		@Override
		public final void beforeTextChanged(CharSequence arg0, int arg1,
				int arg2, int arg3) {

		}
	}

	private ViewGroup rootView = null;
	private Handler handler = null;
	private Bundle savedArgs = null;
	private int firstVisiblePosition = 0;
	/**
	 * Starts at 1 and goes up by one each time a load returns more rows than the previous one.
	 */
	int pageNumber = 1;
	private final int pageSize = 50;
	/**
	 * Row count of the latest load. bindView compares positions to it to find the last loaded row.
	 */
	int cursorCount = 0;
	private int lastCursorCount = 0;
	private int topOffset = 0;
	/**
	 * Set once a load returns the same row count as before. While it is set, binding the last row
	 * stops requesting more pages, until a later load grows the count.
	 */
	private boolean loaderIdle = false;
	ArrayList<String> selectedNumbers = null;
	ArrayList<String> selectedGroups = null;
	private boolean loadPending = false;
	Cursor cursor = null;
	private boolean selectionMode = false;
	private LinearLayout selectAllHeader;
	CheckBox selectAllCheckBox;
	EditText searchText;
	String searchQuery;
	private BroadcastReceiver refreshReceiver;

	/**
	 * One receiver instance is kept so the same object is passed both in onCreate and in onDestroy.
	 */
	public ImsHistoryFragment() {
		refreshReceiver = new MessageRefreshReceiver(this);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new HistoryLoader(this, this.getActivity());
	}
	
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		// Example: after 0 rows, a first load of 50 rows restores the position, sets
		// lastCursorCount to 50 and pageNumber to 2, and keeps paging active. A later load that
		// again returns 50 rows sets loaderIdle.
		cursor = (Cursor) data;
		cursorCount = cursor.getCount();

		adapter.swapCursor(cursor);
		if (cursorCount != lastCursorCount) {

			// Puts the list back at the row and pixel offset recorded by the latest bindView, so
			// the grown list does not jump.
			listView.setSelectionFromTop(firstVisiblePosition, topOffset);
			
			lastCursorCount = cursorCount;
			pageNumber++;
			loaderIdle = false;
		} else
			loaderIdle = true;
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}

	@Override
	public final android.view.View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);

		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());

		ImageButton createGroupButton = (ImageButton) rootView.findViewById(R.id.create_group_button);
		createGroupButton.setOnClickListener(new CreateGroupClickListener(this));
		
		Button takeAction = ((Button) rootView.findViewById(R.id.take_action));
		takeAction.setOnClickListener(this);

		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

		// Created here, so bindView, onClick and exitSelectionMode all need the view to exist
		// first.
		selectedNumbers = new ArrayList<String>();
		selectedGroups = new ArrayList<String>();
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedArgs = savedInstanceState;
		getLoaderManager().initLoader(0, null, this);
		// Registered with the same receiver instance that onDestroy unregisters.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				refreshReceiver,
				new IntentFilter(
						"com.elvalio.itelmobiledialer.messageintent"));
	}

	@Override
	public final void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
	}

	private ListView listView;
	CursorAdapter adapter;
	private EndlessScrollListener scrollListener;
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();

		listView = (ListView) rootView.findViewById(R.id.ims_history);

		adapter = new HistoryAdapter();
		// The scroll listener wraps the adapter, while bindView also triggers page loads when the
		// last row appears.
		scrollListener = new EndlessScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);

		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));

	}

	/**
	 * Both caches are keyed by number and also store null results, because containsKey is tested
	 * rather than the value, so a failed lookup is not repeated. The adapter constructor creates
	 * them fresh.
	 */
	private HashMap<String, String> nameCache;
	HashMap<String, Bitmap> photoCache;
	final class HistoryAdapter extends CursorAdapter {
		final ImsHistoryFragment fragment = ImsHistoryFragment.this;
		public HistoryAdapter() {
			super(ImsHistoryFragment.this.getActivity(), null, false);
			nameCache = new HashMap<String, String>();
			photoCache = new HashMap<String, Bitmap>();
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
			
			// Captured on every bind so onLoadFinished can restore the view after the next page
			// arrives.
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View firstChild = listView.getChildAt(0);
			topOffset = (firstChild == null) ? 0 : firstChild.getTop();
			// the ticks below belong to this row, not to the row this view showed before
			holder.selectBox.setOnCheckedChangeListener(null);

			if(selectionMode) {

				holder.selectBox.setVisibility(View.VISIBLE);
				
			} else {

				holder.selectBox.setVisibility(View.GONE);
				// Leaving selection mode also unticks the box, so a recycled row carries no tick.
				holder.selectBox.setChecked(false);
			}
			
			int position = cursor.getPosition();

			// reaching the last loaded row loads the next page
			if ((position == cursorCount - 1) && !loaderIdle) {
				ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
			}

			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String msgContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			long id = cursor.getLong((cursor.getColumnIndex("_id")));
			String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			final int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
			
			// To read the previous row's date the cursor is moved back one row and then returned.
			// For the first row, moving to -1 fails, prevDate stays empty, and a header is shown.
			// The position must be restored because the adapter owns the cursor's position.
			int current = cursor.getPosition();
			
			DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
			String currentDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			String prevDate = "";
			if(cursor.moveToPosition(current-1))
				prevDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			cursor.moveToPosition(current);

			// The header appears when there is no previous date or when the formatted day differs.
			// Two rows on the same day give one header, above the first of them.
			boolean isDiffrent = !prevDate.equalsIgnoreCase("") && currentDate.equalsIgnoreCase(prevDate) ? false : true;
			
			if(isDiffrent){
				holder.headerLayout.setVisibility(View.VISIBLE);
				DateFormat df1 = new SimpleDateFormat("dd, MMM yyyy");
				String dateString = df1.format(date);
                // Day equality is tested on the formatted string, so any time on the same calendar
                // day matches.
                if(dateString.equals(df1.format(new Date()))) dateString = ImsHistoryFragment.this.getString(R.string.today);
                else if(dateString.equals(df1.format(new Date((System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS))))) dateString = ImsHistoryFragment.this.getString(R.string.yesterday);
                holder.dateView.setText(dateString);
				
			}else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			
			holder.number = number;			
			holder.groupId = groupId;
				        
			// The tick is rebuilt from the selection lists, matched by number or by group id,
			// because recycled views keep their old state.
			if (selectedNumbers.contains(number) || selectedGroups.contains(groupId))
				holder.selectBox.setChecked(true);
			else
				holder.selectBox.setChecked(false);

			// The time uses the locale's short time format. The day is already shown by the
			// header.
			holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
			
			// Types 1 and 2 both get the incoming icon and type 0 gets outgoing. Any other type
			// leaves the icon unchanged.
			if (messageType == 1)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			else if (messageType == 0)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
			else if (messageType == 2)
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			
			String name = null;
				// The contacts lookup runs at most once per number for the life of the adapter.
				if (nameCache.containsKey(number)) {
					name = nameCache.get(number);
				} else {
					name = ContactLookup.getContactName(ImsHistoryFragment.this.getActivity(), number);
					nameCache.put(number, name);
				}
			
			// A group row shows the group's name and its member count, for example "3
			// Participants" for three members. A named contact shows its name above the number.
			// Otherwise the number is shown above the unknown label.
			if(groupId != null){
				holder.nameView.setText(CallLogDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getGroupName(groupId));
				holder.numberView.setText(CallLogDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getGroupMembers(groupId).length + " Participants");
			}else if (name != null && !name.equals("")){
				holder.nameView.setText(name);
				holder.numberView.setText(number);
			}else{
				holder.nameView.setText(number);
				holder.numberView.setText(ImsHistoryFragment.this.getString(R.string.unknown));
			}

			Bitmap photo = null;
			// Photos are loaded at 96 by 96 and cached by number, including misses.
			if (!photoCache.containsKey(number)){
				photo = AvatarLoader.loadContactPhoto(context, number, 96, 96);
				photoCache.put(number, photo);
			}
			else
				photo = photoCache.get(number);

			// Group rows always show the group icon, whatever photo the number has.
			if(groupId != null){
				holder.photoView.setImageResource(R.drawable.ic_action_group);
			} else if (photo == null) {
				holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				holder.photoView.setImageBitmap(photo);
			}
				
			TextView msgView = holder.messageView;
			// File-transfer rows show status text instead of content. 200 means done and 404 means
			// failed; any other code is ongoing. Types 1 and 2 are incoming.
			if(msgContent.startsWith("[file]:")){
				if(messageType == 0){
					if(status == 200){
						msgView.setText(R.string.ft_sending_successful);
					}else if(status == 404){
						msgView.setText(R.string.ft_sending_failed);
					}else{
						msgView.setText(R.string.ft_sending_ongoing);
					}
				}else{
					if(status == 200){
						msgView.setText(R.string.ft_receiving_sucessful);
					}else if(status == 1000){
						msgView.setText(R.string.ft_receiving_ongoing);
					}else if(status == 404){
						msgView.setText(R.string.ft_receiving_failed);
					}else{
						msgView.setText(R.string.ft_receiving_ongoing);
					}
				}
			}else{
				msgView.setText(EmoticonUtils.addEmoticons(ImsHistoryFragment.this.getActivity(), msgContent));
			}

			// Group rows count unread messages by group id, and other rows count them by number. A
			// count of 0 hides the badge.
			int count = 0;
			if(groupId == null){
				count =  CallLogDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadMessageCount(number);
			}else {
				count =  CallLogDatabase.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadGroupMessageCount(groupId);
			}
			
			if(count > 0){
				holder.notificationView.setVisibility(View.VISIBLE);
				holder.notificationView.setText(String.valueOf(count));
			}else{
				holder.notificationView.setVisibility(View.GONE);
			}
						
			// Rebuilt on every bind with this row's id, group and number. The check listener is
			// attached last, after setChecked, so ticks set by code do not reach it.
			holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, id, groupId, number));
			holder.selectBox.setOnCheckedChangeListener(new HistoryItemCheckListener(this, groupId, number));
		}

		@Override
		public final View newView(Context context, Cursor cursor,
				ViewGroup parent) {

			// Inflated without a parent, so the row uses its own layout parameters.
			View view = ImsHistoryFragment.this.getLayoutInflater(null).inflate(R.layout.ims_history_items, null);
			HistoryViewHolder holder = new HistoryViewHolder();

			holder.dateView = (TextView) view.findViewById(R.id.pcl_header);
			holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
			holder.photoView = (ImageView) view.findViewById(R.id.contact_image);
			holder.messageView = (TextView) view.findViewById(R.id.pcl_duration);
			holder.notificationView = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);

			view.setTag(holder);
			return view;
		}

	}

	/**
	 * Besides the views, it keeps the number and group id of the row it last showed.
	 */
	static final class HistoryViewHolder {

		TextView dateView;
		CheckBox selectBox;
		TextView nameView;
		ImageView typeIcon;
		TextView numberView;
		TextView timeView;
		ImageView photoView;
		TextView messageView;
		TextView notificationView;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
		String number;
		String groupId;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Coming back always leaves selection mode and hides the keyboard.
		exitSelectionMode();
		hideKeyboard();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so searchText must already exist.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the picker started by openPeopleSelection. On success the chosen numbers and
		// group name go to SendMessageActivity with create_group set, and a cancel shows a toast.
		// Any other result code is ignored.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> numbers = data
						.getStringArrayListExtra("selectednumbers");
				String group = data.getStringExtra("groupname");

				Log.d("MobileDialer", "Selected numbers " + numbers);
				Intent messageIntent = new Intent(getActivity(),
						SendMessageActivity.class);
				messageIntent.putExtra("selectednumbers", numbers
						.toArray(new String[numbers.size()]));
				messageIntent.putExtra("groupname", group);
				messageIntent.putExtra("create_group", true);
				startActivity(messageIntent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.selection_cancelled,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public final void onClick(View view) {
		// Builds comma-separated lists from the selections, for example ["a","b"] gives "a,b" and
		// an empty list gives "". After deleting, it tells the host, which must be an
		// IMSFragmentActivity, and leaves selection mode.
		if (view.getId() == R.id.take_action) {
			String numbers = "";
			String groups = "";

			for (int i = 0; i < selectedNumbers.size(); i++) {
				if(numbers.length() == 0)
					numbers = numbers + selectedNumbers.get(i);
				else
					numbers = numbers + "," + selectedNumbers.get(i);
			}

			for (int i = 0; i < selectedGroups.size(); i++) {
				if (groups.length() == 0)
					groups = groups + selectedGroups.get(i);
				else
					groups = groups + "," + selectedGroups.get(i);
			}

			// A ticked select-all box deletes every message and group message, ignoring the lists.
			if (selectAllCheckBox.isChecked()) {
				CallLogDatabase.getInstance(getActivity()).deleteAllMessages();
				CallLogDatabase.getInstance(getActivity()).deleteAllGroupMessages();
			} else {
				CallLogDatabase.getInstance(getActivity()).deleteMessagesOfNumbers(numbers);
				CallLogDatabase.getInstance(getActivity()).deleteMessagesOfGroups(groups);
			}

			((IMSFragmentActivity) getActivity()).onHistoryDeleted();
			exitSelectionMode();
		}
	}

	/**
	 * Acts as a toggle: it enters only when the loaded cursor has rows, and a second call exits.
	 * The host layout must contain the delete_ims_log view, whose icon changes here.
	 */
	public final void enterSelectionMode() {
		if (!selectionMode) {
			if(cursor.getCount() != 0){
				selectionMode = true;

				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else {
			exitSelectionMode();
		}
	}

	/**
	 * Clears both selections and rebinds, and bindView then hides and unticks every checkbox
	 * because selectionMode is false.
	 */
	public final void exitSelectionMode() {
		if (selectionMode) {
			selectionMode = false;
			selectedNumbers.clear();
			selectedGroups.clear();

			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	// Reloads the list (new messages, unread counts); the host calls it when its pager settles
	public final void refresh() {
		// The isAdded check keeps getLoaderManager from running while the fragment is detached.
		if (isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	// opens the contact picker for creating a new group chat
	static void openPeopleSelection(ImsHistoryFragment fragment) {
		// Request code 1001 ties this launch to the branch in onActivityResult.
		Intent intent = new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		fragment.startActivityForResult(intent, 1001);
	}

}
