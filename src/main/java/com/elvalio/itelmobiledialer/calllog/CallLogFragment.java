/*
 * Shows the call log as a paged, date-grouped list fed by a cursor loader, with single-row delete
 * from a context menu and multi-row delete in a selection mode. onActivityCreated builds the
 * adapter and posts the first load. Each onLoadFinished swaps in the new cursor, and when bindView
 * reaches the last loaded row it restarts loader 0 for more, until a load finishes with itemCount
 * unchanged. Each bound row posts name and photo lookups to the UI-thread handler, which fill the
 * row later. Selection lives in selectionMode and selectedIds, shared with the row listeners, and
 * exitSelectionMode drops it on resume and after a delete.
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

public final class CallLogFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener {
    CallLogAdapter adapter;
    /**
     * Read by toggleSelectionMode to refuse selection on an empty list; onLoadFinished uses a
     * local of the same name, not this field.
     */
    Cursor cursor;
    CheckBox selectAllBox;

    private ListView listView = null;
    private Handler handler = null;
    private static Bundle savedState;
    private int firstVisiblePosition = 0;
    /**
     * Number of loads so far that changed itemCount, starting at 1 and raised in onLoadFinished.
     */
    int loadCount = 1;
    private final int pageSize = 50;
    /**
     * Starts at 0; onLoadFinished compares it with lastItemCount, and bindView uses it to spot the
     * last loaded row. This class only reads it.
     */
    int itemCount = 0;
    private int lastItemCount = 0;
    private int scrollTop = 0;
    /**
     * Set when a load finishes without changing itemCount, which stops bindView from asking for
     * another page.
     */
    private boolean endReached = false;
    /**
     * Ids of checked rows: bindView reads it to restore checkboxes, and onClick joins it into the
     * delete list. onCreateView creates it and exitSelectionMode empties it.
     */
    ArrayList<Long> selectedIds = null;
    private boolean loading = false;
    private boolean selectionMode = false;
    private LinearLayout selectAllHeader;
    private ViewGroup rootView = null;

    @Override
    public final void onLoadFinished(final Loader loader,
                        final Object data) {
        Cursor cursor = (Cursor) data;
        adapter.swapCursor(cursor);
        // Example: itemCount 100 after a load with lastItemCount 50 restores the row and offset
        // that bindView last recorded, sets lastItemCount to 100 and raises loadCount. A second
        // load that still gives 100 sets endReached instead.
        if (itemCount != lastItemCount) {
            listView.setSelectionFromTop(firstVisiblePosition, scrollTop);
            lastItemCount = itemCount;
            loadCount++;
            endReached = false;
        } else {
            endReached = true;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        savedState = savedInstanceState;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.calllog_main, null);

        Button deleteSelectedLogs = (Button) rootView.findViewById(R.id.take_action);
        deleteSelectedLogs.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);

        selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectAllBox.setOnClickListener(new SelectAllClickListener(this));
        // A fresh list each time the view is built, so checked ids do not survive a view rebuild.
        selectedIds = new ArrayList<Long>();
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        // Created on the main thread, so the runnables bindView posts run on the UI thread after
        // the current bind returns.
        handler = new Handler();
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // Posted rather than run here, so it runs after onActivityCreated returns, once listView
        // and adapter are set.
        handler.post(new InitialLoadRunnable(this));

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_item) {
            // info.id is the row id the CursorAdapter takes from the cursor's _id column.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();

            if (info != null) {
                CallLogDatabase cldb = CallLogDatabase
                        .getInstance(getActivity());
                cldb.deleteByIds(info.id + "");
            }
            // Returns true even when info is null, so the item still counts as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
        // id and args are ignored, so each restartLoader(0, ...) from bindView builds a new
        // CallLogLoader bound to this fragment.
        return new CallLogLoader(this, getActivity());
    }

    @Override
    public final void onLoaderReset(Loader arg0) {
        // Detaches the cursor on reset so the adapter stops reading rows from it.
        adapter.swapCursor(null);
    }

    /**
     * Binds call-log cursor rows to recycled views. Its name and photo caches are keyed by phone
     * number and last as long as this adapter.
     */
    final class CallLogAdapter extends CursorAdapter {
        final CallLogFragment fragment = CallLogFragment.this;
        HashMap<String, String> nameCache = new HashMap<String, String>();
        HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

        public CallLogAdapter() {
            // Starts with no cursor and autoRequery off; rows arrive only through swapCursor.
            super(CallLogFragment.this.getActivity(), null, false);
        }

        /**
         * Compares this row's day with the previous row's, both formatted as dd, MMM yyyy in the
         * default time zone. For the first row moveToPosition(-1) fails, previousDate stays empty
         * and the row starts a group. Rows at 23:50 and 00:10 on consecutive days differ and also
         * start one.
         */
        private boolean isNewDateGroup(final Cursor cursor) {
            int currentPos = cursor.getPosition();
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate = sdf.format(cursor.getLong(cursor
                    .getColumnIndex("date")));
            String previousDate = "";

            if (cursor.moveToPosition(currentPos - 1)) {
                previousDate = sdf.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }

            // Moves back because the caller keeps reading the current row after this returns.
            cursor.moveToPosition(currentPos);

            return previousDate.equalsIgnoreCase("")
                    || !currentDate.equalsIgnoreCase(previousDate);
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            if (cursor == null) {
                return;
            }

            CallLogViewHolder tag = (CallLogViewHolder) view.getTag();

            // Show the date header when this row starts a new day
            tag.showHeader = isNewDateGroup(cursor);

            // Remember the scroll position to restore it after the next page loads
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // With no child rows on screen the offset is 0.
            scrollTop = (v == null) ? 0 : v.getTop();

            // Hidden boxes are cleared here; the selectedIds check below then sets the final
            // checked state for every row.
            if (selectionMode) {
                tag.selectBox.setVisibility(View.VISIBLE);
            } else {
                tag.selectBox.setVisibility(View.GONE);
                tag.selectBox.setChecked(false);
            }

            // Binding the last loaded row asks for the next page. With itemCount 50, binding
            // position 49 restarts loader 0, unless endReached is set.
            if (cursor.getPosition() == itemCount - 1 && !endReached) {
                CallLogFragment.this.getLoaderManager().restartLoader(0, null,
                        CallLogFragment.this);
            }

            if (tag.showHeader) {
                tag.headerLayout.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                String dateString = sdf.format((new Date(cursor
                        .getLong(cursor
                                .getColumnIndex("date")))));

                // Today and yesterday are matched by formatted day; yesterday is today less one
                // calendar day, so a 23- or 25-hour day does not shift it.
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);
                if (dateString.equals(sdf.format(new Date()))) {
                    dateString = CallLogFragment.this.getString(R.string.today);
                } else if (dateString.equals(sdf.format(yesterday.getTime()))) {
                    dateString = CallLogFragment.this.getString(R.string.yesterday);
                }
                tag.dateHeader.setText(dateString);
            } else {
                tag.headerLayout.setVisibility(View.GONE);
            }

            String number = cursor.getString(cursor
                    .getColumnIndex("number"));
            String duration = cursor.getString(cursor
                    .getColumnIndex("duration"));
            int mininsec = cursor.getInt(cursor
                    .getColumnIndex("mininsec"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            // The id is also kept on the holder for code that has only the row view.
            long id = tag.callId = cursor.getLong(cursor
                    .getColumnIndex("_id"));

            // contains boxes id to Long and compares by value, so a recycled view takes the
            // checked state of the row it now shows.
            if (selectedIds.contains(id)) {
                tag.selectBox.setChecked(true);
            } else {
                tag.selectBox.setChecked(false);
            }

            // Short time in the default locale, shown beside the day header.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    new Date(date));
            tag.timeText.setText(time);
            // Type codes: 1 incoming, 0 outgoing, 2 missed, and 3 call-through with its own
            // drawable. Other values set no icon.
            if (type == 1) {
                tag.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_incoming);
            } else if (type == 0) {
                tag.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_outgoing);
            } else if (type == 2) {
                tag.typeIcon
                        .setBackgroundResource(android.R.drawable.sym_call_missed);
            } else if (type == 3) {
                tag.typeIcon
                        .setBackgroundResource(R.drawable.outgoing_callthrough);
            }
            // Posted so the lookups run after bindView returns, each filling this holder from the
            // adapter's caches.
            handler.post(new ContactNameTask(this, number, tag));
            handler.post(new ContactPhotoTask(this, number, tag));

            // duration must parse as a long or parseLong throws; call-through rows are formatted
            // without mininsec.
            if (type == 3) {
                tag.durationText.setText(DurationFormatter.format(
                        Long.parseLong(duration)).toString());
            } else {
                tag.durationText.setText(DurationFormatter.format(Long.parseLong(duration), mininsec).toString());
            }
            // New listeners are attached on every bind, so each one carries the number and holder
            // of the row now shown.
            tag.itemLayout.setOnClickListener(new ItemClickListener(this, number, tag));
            tag.itemLayout.setOnLongClickListener(new ItemLongClickListener(this));
            tag.selectBox.setOnCheckedChangeListener(new ItemCheckedChangeListener(this));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            CallLogViewHolder holder = new CallLogViewHolder();
            // Inflated with no parent, so the row root's layout params from XML are not applied.
            View view = CallLogFragment.this.getLayoutInflater(null).inflate(R.layout.calllog_items, null);

            holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
            holder.showHeader = isNewDateGroup(cursor);
            holder.dateHeader = (TextView) view.findViewById(R.id.header);
            holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view
                    .findViewById(R.id.contact_image);
            holder.headerLayout = (LinearLayout) view
                    .findViewById(R.id.header_spec);
            holder.durationText = (TextView) view
                    .findViewById(R.id.pcl_duration);
            // The holder is tagged on both the row and its checkbox, so code given only the
            // checkbox can reach the row's holder.
            holder.selectBox.setTag(holder);
            view.setTag(holder);
            return view;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }
    }

    static final class CallLogViewHolder {
        TextView nameText;
        ImageView typeIcon;
        TextView numberText;
        TextView timeText;
        TextView durationText;
        ImageView contactImage;
        long callId;
        boolean showHeader;
        LinearLayout headerLayout;
        TextView dateHeader;
        LinearLayout itemLayout;
        CheckBox selectBox;
    }

    @Override
    public final void onClick(View arg0) {
        if (arg0.getId() == R.id.take_action) {
            // Joins selectedIds with commas: [5, 9, 12] gives 5,9,12, and an empty selection gives
            // an empty string.
            String ids = "";
            for (int j = 0; j < selectedIds.size(); j++) {
                if (ids.length() == 0) {
                    ids = "" + selectedIds.get(j);
                } else {
                    ids = ids + "," + selectedIds.get(j);
                }
            }
            // A checked select-all box deletes every log, and the joined ids go unused.
            if (selectAllBox.isChecked()) {
                CallLogDatabase cldb = CallLogDatabase.getInstance(getActivity());
                cldb.deleteAll();
            } else {
                CallLogDatabase cldb = CallLogDatabase.getInstance(getActivity());
                cldb.deleteByIds(ids);
            }
            // Hidden here as well, since exitSelectionMode hides the header only while
            // selectionMode is set.
            selectAllHeader.setVisibility(View.GONE);
            selectAllBox.setChecked(false);
            adapter.notifyDataSetChanged();
            exitSelectionMode();
        }
    }

    public final void toggleSelectionMode() {
        if (!selectionMode) {
            // Entering needs rows in the cursor field; with none, nothing changes.
            if (cursor.getCount() == 0)
                return;
            selectionMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            selectAllBox.setChecked(false);
            // The host activity's delete button shows ic_delete while selecting and ic_menu_delete
            // otherwise.
            getActivity().findViewById(R.id.delete_call_log)
                    .setBackgroundResource(android.R.drawable.ic_delete);
        } else {
            // A second toggle leaves selection mode; exitSelectionMode refreshes the list itself,
            // so the refresh below is skipped.
            exitSelectionMode();
            return;
        }
        adapter.notifyDataSetChanged();
    }

    public final void exitSelectionMode() {
        // Returns early when not selecting, so calls from onResume, onClick and page changes cost
        // nothing then.
        if (!selectionMode)
            return;
        selectionMode = false;
        selectedIds.clear();
        selectAllHeader.setVisibility(View.GONE);
        getActivity().findViewById(R.id.delete_call_log)
                .setBackgroundResource(android.R.drawable.ic_menu_delete);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Selection never survives the fragment being paused and resumed.
        exitSelectionMode();
    }

    /**
     * Needs the hosting activity to have a RootActivity parent; getParent() is null for a
     * top-level activity, and the call then throws.
     */
    void passNumberToRoot(String number) {
        ((RootActivity) getActivity().getParent()).onNumberSelected(number);
    }

}
