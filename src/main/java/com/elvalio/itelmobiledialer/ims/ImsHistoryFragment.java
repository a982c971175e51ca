package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.av;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

/**
 * Lists IMS conversations with a header per day, search filtering, paged loading and multi-select
 * delete.
 */
public final class ImsHistoryFragment extends Fragment implements av.a, View.OnClickListener
{
	Cursor cursor = null;
	EditText searchText;
	String searchQuery;
	android.support.v4.widget.j historyAdapter;
	private boolean selectionMode = false;
	CheckBox selectAllCheckBox;
	private LinearLayout selectAllHeader;
	ArrayList<String> selectedIds;
	private Handler handler = null;
	private ViewGroup rootView = null;
	private ListView historyList;
	private EndlessScrollListener scrollListener;
	private Bundle savedState = null;
	private int firstVisiblePosition = 0;
	private int page = 1;
	private final int pageSize = 50;
	int cursorCount = 0;
	private int lastCursorCount = 0;
	private int topOffset = 0;
	private boolean loadFinished = false;
	private boolean isLoading = false;

	private final class SearchTextWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			ImsHistoryFragment fragment = ImsHistoryFragment.this;
			String newContent = searchText.getText().toString();
			if(TextUtils.isEmpty(newContent))
				newContent = null;
			// Empty text counts as no query, so clearing an empty box or retyping the same text
			// triggers no reload.
			if(fragment.searchQuery == null && newContent == null)
				return;
			if(fragment.searchQuery != null && fragment.searchQuery.equals(newContent))
				return;
			fragment.searchQuery = newContent;
			fragment.w().b(0, fragment);
		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

	}

	/**
	 * Binds one conversation row. Contact names and photos are cached per number for the life of
	 * the adapter.
	 */
	final class HistoryAdapter extends android.support.v4.widget.j
	{
		private HashMap<String,String> nameCache = new HashMap<String, String>();
		private HashMap<String,Bitmap> photoCache = new HashMap<String, Bitmap>();

		public HistoryAdapter() {
			super(ImsHistoryFragment.this.n(), false);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public final void a(View view, Context context, Cursor cursor) {
			HistoryViewHolder viewHolder = (HistoryViewHolder) view.getTag();
			// Every bind records the first visible row and its pixel offset, so the list can
			// return to the same spot after the next page replaces the cursor.
			firstVisiblePosition = historyList.getFirstVisiblePosition();
			View v = historyList.getChildAt(0);
			topOffset = (v == null) ? 0 : v.getTop();
			if(selectionMode)
				viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			else
			{
				// Leaving selection mode also clears the tick on reused views.
				viewHolder.selectCheckBox.setVisibility(View.GONE);
				viewHolder.selectCheckBox.setChecked(false);
			}
			// Binding the last loaded row requests the next page
			if(cursor.getPosition() == cursorCount -1)
			{
				// Once a load brings no new rows, loadFinished stops binding the last row from
				// requesting again and again.
				if(!loadFinished)
				{
					ImsHistoryFragment.this.w().b(0,ImsHistoryFragment.this);
				}
			}
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String content  = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			boolean isFirst;
			final String groupId;
			DateFormat dateFormat;
			String dateString;
			String dateString1;
			groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			{
					// Looks back one row to decide whether this row starts a new day. On the first
					// row moveToPosition(-1) fails and leaves an empty string, so that row always
					// gets a header.
					int position = cursor.getPosition();
					dateFormat = new SimpleDateFormat("dd, MMM yyyy");
					dateString = dateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
					if (cursor.moveToPosition(position - 1))
							dateString1 = dateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
					else
							dateString1 = "";
					// Moves the cursor back, because the reads below expect it on the row being
					// bound.
					cursor.moveToPosition(position);
					if(!dateString1.equalsIgnoreCase(""))
					{
							if (dateString.equalsIgnoreCase(dateString1))
									isFirst = false;
							else
									isFirst = true;
					} 
					else
							isFirst = true;
			}
			
			if (isFirst)
			{
	 			viewHolder.headerLayout.setVisibility(View.VISIBLE);
			 	DateFormat ft2 = new SimpleDateFormat("dd, MMM yyyy");
	            String callDate = ft2.format(date);
	            String today = ft2.format(new Date());
	            // 24*3600000 = 86,400,000 ms, one day back from now. The header reads yesterday
	            // when the formatted day matches.
	            String yesterday = ft2.format(new Date(System.currentTimeMillis()-(1*24*3600000)));
	            if (callDate.equals(today)) {
					callDate = ImsHistoryFragment.this.a(R.string.today);
				} else if(callDate.equals(yesterday)) {
					callDate = ImsHistoryFragment.this.a(R.string.yesterday);
				}
			 	viewHolder.dateHeader.setText(callDate);
			}				
			else
			{
					viewHolder.headerLayout.setVisibility(View.GONE);
			}
			viewHolder.groupId = groupId;
			// Checked state is rebuilt from selectedIds by group id on every bind, so a reused
			// view never keeps an earlier row's tick.
			if(selectedIds.contains(groupId))
				viewHolder.selectCheckBox.setChecked(true);
			else
				viewHolder.selectCheckBox.setChecked(false);
	        java.text.DateFormat dateFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
			viewHolder.timeText.setText(dateFormatter.format(new Date(date)));
			// Type 2 also uses the incoming icon. Any other value leaves whatever icon the reused
			// view had before.
			if(type == 1)
	    		viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
	    	else if(type == 0)
				viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
	    	else if(type == 2)
	    		viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
	    	String name;
	    	// containsKey rather than a null check, so a number with no contact (a null result) is
	    	// looked up only once.
	    	if(!nameCache.containsKey(number))
	    	{
	    		name = ContactLookup.getContactName(ImsHistoryFragment.this.n(), number);
	    		nameCache.put(number, name);
	    	}
	    	else
	    	{
	    		name = nameCache.get(number);
	    	}

	        // A non-null group id wins over the contact name. The row shows the group name and
	        // member count, e.g. three members gives "3 Participants".
	        if(groupId != null)
	        {
	        		viewHolder.nameText.setText(CallLogDatabase.getInstance(ImsHistoryFragment.this.n()).getGroupName(groupId));
			        viewHolder.numberText.setText(CallLogDatabase.getInstance(ImsHistoryFragment.this.n()).getGroupMembers(groupId).length+" Participants");
	        }
	        else if(name == null || name.equals(""))
			{
				viewHolder.nameText.setText(number);
				viewHolder.numberText.setText(ImsHistoryFragment.this.a(R.string.unknown));
			}
			else
	        {
	        	viewHolder.nameText.setText(name);
	        	viewHolder.numberText.setText(number);
	                
	        }
	        Bitmap photo;
	    	if(!photoCache.containsKey(number))
	    	{
	    		photo = ContactLookup.getContactPhoto(ImsHistoryFragment.this.n(), number);
	    		photoCache.put(number, photo);
	    	}
	    	else
	    	{
	    		photo = photoCache.get(number);
	    	}
	    	// Group rows always use the group icon, even when a photo is cached for the number.
	    	if(groupId != null)
	    	{
	    		viewHolder.contactImage.setImageResource(R.drawable.ic_action_group);
	    	}
	    	else
	    	{
	    		if(photo == null)
			    {
			    	viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			    }
			    else
			    {
			    	viewHolder.contactImage.setImageBitmap(photo);
			    }
	    	}
	       
			viewHolder.durationText.setText(EmoticonUtils.parseEmoticons(context,  content));
			int notification;
			// Unread count is per number for one-to-one rows and per group id for group rows. Zero
			// or less hides the badge.
			if(groupId == null)
	       		notification = CallLogDatabase.getInstance(ImsHistoryFragment.this.n()).getUnreadMessageCount(number);
	        else
	        	notification = CallLogDatabase.getInstance(ImsHistoryFragment.this.n()).getUnreadGroupMessageCount(groupId);
	        if(notification>0)
	        {
	        	viewHolder.notificationBadge.setVisibility(View.VISIBLE);
	        	viewHolder.notificationBadge.setText(String.valueOf(notification));
	        }
	        else
	        	viewHolder.notificationBadge.setVisibility(View.GONE);
	        // New listeners on each bind, so a reused view acts on the ids of the row now shown.
	        viewHolder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, rowId, groupId, number));
	        viewHolder.selectCheckBox.setOnCheckedChangeListener(new ItemCheckedChangeListener(this));
		}

		@Override
		public final View a(Context context, Cursor cursor, ViewGroup parent) {
			Bundle state = savedState;
			LayoutInflater layoutInflater = ImsHistoryFragment.this.x();
			View view = layoutInflater.inflate(R.layout.ims_history_items, null);
			HistoryViewHolder viewHolder = new HistoryViewHolder();
			viewHolder.dateHeader = (TextView) view.findViewById(R.id.pcl_header);
			viewHolder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_select);
			viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
			viewHolder.notificationBadge = (TextView) view.findViewById(R.id.notification);
			viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			view.setTag(viewHolder);
			return view;
		}
	}

	@Override
	public final void a(android.support.v4.content.e loader, Object data) {
		Cursor cursor = (Cursor) data;
		historyAdapter.b(cursor);
		// A changed row count means a new page arrived, so the scroll position is restored
		if(cursorCount != lastCursorCount)
		{
			historyList.setSelectionFromTop(firstVisiblePosition, topOffset);
			lastCursorCount = cursorCount;
			page++;
			loadFinished = false;
		}
		else
		{
			// Same count as last time means the last request brought nothing new, so paging stops
			// until the count changes.
			loadFinished = true;
		}
	}
	
	@Override
	public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		{
			searchText = (EditText) rootView.findViewById(R.id.searchText);
			searchText.addTextChangedListener(new SearchTextWatcher());
			ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.create_group_button);
			imageButton.setOnClickListener(new CreateGroupClickListener(this));
			Button actionButton = (Button) rootView.findViewById(R.id.take_action);
			actionButton.setOnClickListener(this);
			selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
			selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
			selectedIds = new ArrayList<String>();
			return rootView;
		}
	}

	@Override
	public final void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
		savedState = savedInstanceState;
		w().a(0, this);
	}

	@Override
	public final void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		this.handler = new Handler();
		{
			// Needs rootView and selectAllCheckBox from the view-creating a(). They stay null
			// until that has run.
			historyList = (ListView) rootView.findViewById(R.id.ims_history);
			historyAdapter = new HistoryAdapter();
			scrollListener = new EndlessScrollListener(historyAdapter);
			historyList.setOnScrollListener(scrollListener);
			historyList.setAdapter(historyAdapter);
			selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
		}
	}

	@Override public final void z() {
		super.z();
		exitSelectionMode();
		hideKeyboard();
	}

	@Override public final void A() {
		super.A();
		hideKeyboard();
	}

	@Override
	public final android.support.v4.content.e<Cursor> b_(int index) {
		return new ImsHistoryLoader(this, n());
	}

	@Override
	public final void a(android.support.v4.content.e loader) {
		historyAdapter.b(null);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) n()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search box's window token, so the view must already exist.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	@Override
	public final void a(int requestCode, int resultCode, Intent data)
	{
		// On RESULT_OK, request 1001 hands back selected numbers and a group name, which are
		// passed on to SendMessageActivity with create_group set.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers "+numbers);
				Intent intent = new Intent(n(), SendMessageActivity.class);
				intent.putExtra("selectednumbers", numbers.toArray(new String[numbers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				a(intent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(n(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onClick(View v) {
		if(v.getId() == R.id.take_action)
		{
			// Joins selected ids with commas, e.g. ["4", "9"] becomes "4,9". An empty selection
			// gives an empty string.
			String selectedIDs = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (selectedIDs.length() == 0)
					selectedIDs = selectedIDs + this.selectedIds.get(i);
				else
					selectedIDs = selectedIDs + "," + this.selectedIds.get(i);
			}
			// Select-all deletes every message, whatever selectedIds holds.
			if (selectAllCheckBox.isChecked())
				CallLogDatabase.getInstance(n()).deleteAllMessages();
			else
				CallLogDatabase.getInstance(n()).deleteMessages(selectedIDs);
			// The host activity must be an IMSFragmentActivity, or this cast throws
			// ClassCastException.
			IMSFragmentActivity activity = (IMSFragmentActivity) n();
			activity.refresh();
			exitSelectionMode();
		}
	}

	static final class HistoryViewHolder
	{
		LinearLayout headerLayout;
		TextView dateHeader;
		CheckBox selectCheckBox;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView timeText;
		ImageView contactImage;
		TextView durationText;
		LinearLayout contentLayout;
		TextView notificationBadge;
		String groupId;
	}
	
	public final void toggleSelectionMode()
	{
		if(!selectionMode)
		{
			// Selection mode only starts when the list has rows. The delete control swaps its icon
			// to show the mode.
			if(cursor.getCount() != 0)
			{
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				n().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
				historyAdapter.notifyDataSetChanged();
			}
		}
		else
			exitSelectionMode();
	}

	public final void exitSelectionMode()
	{
		// Does nothing outside selection mode, so z() can call it every time.
		if(selectionMode)
		{
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			n().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			historyAdapter.notifyDataSetChanged();
		}
	}
}
