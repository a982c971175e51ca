/*
 * Shows the call log as a paged list grouped by day, backed by a cursor loader. From the list the
 * user can call a number, delete one entry from a context menu, or pick several entries to delete.
 * The loader starts once the activity exists, and each finished load swaps its cursor into
 * CallLogAdapter. The adapter builds one row per call, adds a date header when the day changes,
 * and requests another load when the row at currentCount - 1 is bound. A long press toggles a
 * selection mode whose checked ids are kept in selectedIds, and the delete button joins them into
 * one id string for CallLogDatabase.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

public final class CallLogFragment2 extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    private ViewGroup rootView = null;

    private Handler handler = null;

    /**
     * Index of the first visible row, with savedTop holding its pixel offset; bindView refreshes
     * both on every bind so onLoadFinished can put the list back where it was after a new cursor
     * is swapped in.
     */
    private int savedFirstPosition = 0;
    /**
     * Starts at 1 and is incremented by onLoadFinished each time a load returns a different row
     * count than the previous one.
     */
    int pageNumber = 1;
    private final int pageSize = 50;
    /**
     * Row count that onLoadFinished compares with previousCount; binding the row at index
     * currentCount - 1 is what asks for the next load.
     */
    int currentCount = 0;

    /**
     * Database _id values of the checked rows; select-all adds every row without checking for
     * duplicates, so the same id can appear more than once.
     */
    ArrayList<Long> selectedIds;

    CheckBox selectAllCheckBox;

    private static Bundle savedState;
    private LinearLayout selectAllHeader;
    private int savedTop = 0;

    private ListView listView = null;
    CallLogAdapter adapter;

    Cursor cursor = null;

    /**
     * True while the check boxes and the select-all header are shown; toggleSelectionMode turns it
     * on and endSelectionMode turns it off.
     */
    private boolean selectionMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in a static field, so every instance of this fragment shares the last bundle
        // seen.
        savedState = savedInstanceState;

        // inflates the call log layout
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);

        // Button for delete selected items
        Button deleteButton = (Button) rootView.findViewById(R.id.take_action);
        deleteButton.setOnClickListener(this);

        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;


                // Jumps back to the first position saved by bindView unless the list is now
                // scrolled more than three rows above it; for example, saved 10 and first visible
                // 8 gives 2, so the list jumps back to 10.
                if (savedFirstPosition - listView.getFirstVisiblePosition() <= 3) {
                    listView.setSelection(savedFirstPosition);
                }

                if (checkBox.isChecked()) {
                    // Adds the _id of every row in the fragment's cursor, including ids that are
                    // already selected; the uncheck loop in bindView removes every copy.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        selectedIds.add(id);
                    }

                    // Rebinding the rows makes bindView check each box whose id is now in
                    // selectedIds.
                    adapter.notifyDataSetChanged();
                    // now select all check boxes.
                } else {
                    // Unchecking select-all clears every selection, including rows that were
                    // checked one by one.
                    selectedIds.clear();
                    adapter.notifyDataSetChanged();
                }

            }
        });

        // Array to hold IDs to be deleted.
        selectedIds = new ArrayList<Long>();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        savedState = savedInstanceState;

        // Created on the main thread, so the loader start and the name and photo lookups posted
        // later all run on the UI thread's queue.
        this.handler = new Handler();
        this.listView = (ListView) this.rootView
                .findViewById(R.id.list_call_logs);

        // The adapter starts without a cursor, so rows appear only after onLoadFinished swaps one
        // in.
        adapter = new CallLogAdapter();
        this.listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // Schedules call to initialize ListView
        this.handler.post(new Runnable() {

            public void run() {
                // Loader id 0 is the same id that bindView passes to restartLoader to fetch more
                // rows.
                getLoaderManager().initLoader(0, null, CallLogFragment2.this);
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_item) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // When info is null nothing is deleted, but the item is still reported as handled.
            if (info != null) {
                // info.id is the row's _id, sent as a one-id string such as "42".
                CallLogDatabase.getInstance(CallLogFragment2.this.getActivity()).deleteCallLogs(
                        "" + info.id);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader gets this fragment as well as the activity.
        return new CallLogLoader(this, this.getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader,
                  Object data) {
        // swapCursor hands back the old cursor without closing it.
        adapter.swapCursor((Cursor) data);

        // A changed count means the last load brought rows, so the scroll position is restored,
        // pageNumber advances and bindView may ask for more. An unchanged count (for example 120
        // after 120) sets loadFinished, and reaching the last row then no longer restarts the
        // loader.
        if (currentCount != previousCount) {
            listView.setSelectionFromTop(savedFirstPosition, savedTop);
            previousCount = currentCount;
            pageNumber++;
            loadFinished = false;
        } else {
            loadFinished = true;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the list keeps no reference to data the loader is releasing.
        adapter.swapCursor(null);
    }

    final class CallLogAdapter extends CursorAdapter {
        // Used to cache contact names for the duration of this object
        HashMap<String, String> nameCache = new HashMap<String, String>();
        HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
        /**
         * Lets the lookup tasks reach the fragment's activity and string resources.
         */
        final CallLogFragment2 fragment = CallLogFragment2.this;

        CallLogAdapter() {
            // No initial cursor and no auto-requery; data arrives only through swapCursor.
            super(CallLogFragment2.this.getActivity(), null, false);
        }

        /**
         * Formats the current row's date and the previous row's date as day, month and year, then
         * moves the cursor back to where it was. For row 0, moveToPosition(-1) fails and oldDate
         * stays empty, so a header is shown. A row with the same formatted day as the row above
         * gets no header, whatever its time of day.
         */
        private static boolean isNewDateGroup(Cursor cursor) {
            int crntPosition = cursor.getPosition();
            DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String crntDate = sdf.format(new Date(cursor.getLong(cursor
                    .getColumnIndex("date"))));

            String oldDate = "";

            if (cursor.moveToPosition(crntPosition - 1)) {
                oldDate = sdf.format(new Date(cursor.getLong(cursor
                        .getColumnIndex("date"))));
            }

            // Restores the caller's position, because bindView goes on to read this row's columns
            // after the check.
            cursor.moveToPosition(crntPosition);
            return oldDate.equalsIgnoreCase("")
                    || !crntDate.equalsIgnoreCase(oldDate);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // Computed again on each bind because a recycled view may now show a row from a
            // different date group.
            holder.showHeader = isNewDateGroup(cursor);

            // savedTop is the pixel offset of the first child, or 0 when the list has no children
            // yet.
            savedFirstPosition = listView.getFirstVisiblePosition();

            View viewTemp = listView.getChildAt(0);
            savedTop = (viewTemp == null ? 0 : viewTemp.getTop());

            // Outside selection mode the box is hidden and unchecked, so a recycled row never
            // shows an earlier check.
            if (selectionMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                holder.selectBox.setChecked(false);

            }

            // Binding the last loaded row is what triggers paging: the loader restarts unless the
            // previous load added no rows.
            if (cursor.getPosition() == currentCount - 1) {

                if (!loadFinished) {
                    CallLogFragment2.this.getLoaderManager().restartLoader(0, null, CallLogFragment2.this);

                }

            }

            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);

                String headerText = "";

                DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");

                String date = sdf.format(new Date(cursor.getLong(cursor
                        .getColumnIndex("date"))));

                // Dates are compared as formatted strings, so every row from today gets the
                // localized "today" header whatever the hour.
                String currentDate = sdf.format(new Date());

                if (date.equals(currentDate)) {
                    headerText = CallLogFragment2.this.getString(R.string.today);
                } else {
                    // "Yesterday" is today less one calendar day, not 24 hours before now.
                    Calendar yesterday = Calendar.getInstance();
                    yesterday.add(Calendar.DATE, -1);
                    String yesterdayDate = sdf.format(yesterday.getTime());

                    if (date.equals(yesterdayDate)) {
                        headerText = CallLogFragment2.this
                                .getString(R.string.yesterday);
                    } else {
                        // Older groups show the formatted date itself.
                        headerText = date;
                    }
                }

                holder.headerText.setText(headerText);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            String number = cursor
                    .getString(cursor
                            .getColumnIndex("number"));
            String duration = cursor
                    .getString(cursor
                            .getColumnIndex("duration"));

            int minInSec = cursor
                    .getInt(cursor
                            .getColumnIndex("mininsec"));

            int type = cursor.getInt(cursor
                    .getColumnIndex("type"));
            long date = cursor.getLong(cursor
                    .getColumnIndex("date"));

            long id = cursor.getLong(cursor
                    .getColumnIndex("_id"));

            holder.callId = id;

            // Views are recycled across rows, so the check state is taken from selectedIds again
            // on each bind.
            if (selectedIds.contains(id)) {
                holder.selectBox.setChecked(true);

            } else {
                holder.selectBox.setChecked(false);
            }

            // Only the time of day is shown on the row; the day appears in the group header.
            String formattedDate = DateFormat.getTimeInstance(
                    DateFormat.SHORT).format(new Date(date));
            holder.timeText.setText(formattedDate);

            // Type codes map to platform icons: 1 for incoming, 0 for outgoing, 2 for missed.
            if (type == 1) {
                holder.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_incoming);
            } else if (type == 0) {
                holder.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_outgoing);
            } else if (type == 2) {
                holder.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_missed);
            }


            // The name and photo are filled in after bindView returns, through the handler's
            // queue, using the adapter's caches.
            handler.post(new NameLookupTask(this, number, holder));
            handler.post(new PhotoLookupTask(this, number, holder));

            // duration is stored as text and parsed as a long here, so a non-numeric value throws
            // NumberFormatException.
            holder.durationText.setText(DurationFormatter.format(
                    Long.parseLong(duration), minInSec)
                    .toString());

            holder.itemLayout
                    .setOnClickListener(new View.OnClickListener() {

                        // The call is placed through the parent of the hosting activity, which
                        // must be a RootActivity.
                        public void onClick(View v) {
                            ((RootActivity) CallLogFragment2.this.getActivity().getParent()).makeCall(number);
                        }
                    });

            holder.itemLayout
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so it toggles selection mode
                            // instead of opening the context menu.
                            CallLogFragment2.this.toggleSelectionMode();
                            return true;
                        }
                    });

            // Enable selection from here

            holder.selectBox
                    .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            if (savedFirstPosition - listView.getFirstVisiblePosition() <= 3) {
                                listView.setSelection(savedFirstPosition);
                            }

                            if (isChecked) {
                                // The box's tag is its holder, set in newView, so callId names the
                                // call this box belongs to after recycling.
                                selectedIds.add(((ViewHolder) buttonView
                                        .getTag()).callId);
                            } else {
                                // Unchecking any row also clears select-all, so the delete button
                                // then deletes only the chosen ids instead of the whole log.
                                selectAllCheckBox.setChecked(false);
                                int i = 0;

                                // The i-- after a removal rechecks the index the next element
                                // moved into, so every copy of the id is removed.
                                for (i = 0; i < selectedIds.size(); i++) {
                                    if (((ViewHolder) buttonView.getTag()).callId == selectedIds
                                            .get(i)) {
                                        selectedIds.remove(i--);
                                    }
                                }
                            }
                        }
                    });

            // Enable selection ends here.

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();

            View view = CallLogFragment2.this.getLayoutInflater(null).inflate(
                    R.layout.calllog_items, null);

            holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
            // bindView computes this again on every bind.
            holder.showHeader = isNewDateGroup(cursor);

            holder.headerText = (TextView) view.findViewById(R.id.header);

            holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.headerLayout = (LinearLayout) view
                    .findViewById(R.id.header_spec);
            holder.durationText = (TextView) view
                    .findViewById(R.id.pcl_duration);
            // The box carries its holder so the check listener can read the current callId.
            holder.selectBox.setTag(holder);

            view.setTag(holder);
            return view;
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.take_action) {
            String ids = "";

            // Joins the ids with commas; for example, [3, 7, 9] becomes "3,7,9", and with nothing
            // selected the string stays empty.
            for (int i = 0; i < selectedIds.size(); i++) {
                if (ids.length() == 0) {
                    ids = "" + selectedIds.get(i);
                } else {
                    ids = ids
                            + ","
                            + selectedIds.get(i);
                }
            }

            // With select-all checked, the whole log is deleted instead of the id list.
            if (selectAllCheckBox.isChecked()) {
                CallLogDatabase.getInstance(CallLogFragment2.this.getActivity()).deleteAllCallLogs();
            } else {
                CallLogDatabase.getInstance(CallLogFragment2.this.getActivity()).deleteCallLogs(
                        ids);
            }

            // Resets the header and select-all box before endSelectionMode, which clears
            // selectedIds and rebinds the rows.
            selectAllHeader.setVisibility(View.GONE);
            selectAllCheckBox.setChecked(false);
            adapter.notifyDataSetChanged();
            endSelectionMode();
        }
    }

    /**
     * Holds the row's view references, its call id and its header flag, and is stored as the tag
     * of both the row view and its check box.
     */
    static final class ViewHolder {
        TextView nameText;
        ImageView typeIcon;
        TextView numberText;
        TextView timeText;
        ImageView contactImage;
        TextView headerText;
        long callId;
        boolean showHeader;
        LinearLayout headerLayout;
        TextView durationText;
        LinearLayout itemLayout;
        CheckBox selectBox;
    }


    /**
     * Row count of the previous load, which onLoadFinished compares with currentCount.
     */
    private int previousCount = 0;

    // set once a load brings no new rows
    private boolean loadFinished = false;

    public void toggleSelectionMode() {
        if (selectionMode == false) {
            // Selection mode is entered only when the fragment's cursor has rows; with an empty
            // log the long press does nothing.
            if (cursor.getCount() != 0) {
                selectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                // The delete control lives in the activity's layout, not this fragment's, so it is
                // found through getActivity().
                View deleteView = getActivity().findViewById(R.id.delete_call_log);
                deleteView.setBackgroundResource(android.R.drawable.ic_delete);

                adapter.notifyDataSetChanged();
            }
        } else {
            endSelectionMode();
        }
    }

    public void endSelectionMode() {
        // Does nothing outside selection mode, so calling it again after a delete or from onResume
        // has no effect.
        if (selectionMode == true) {
            selectionMode = false;
            selectedIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            View deleteView = getActivity().findViewById(R.id.delete_call_log);
            deleteView
                    .setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this fragment drops any selection left from before.
        endSelectionMode();
    }

}
