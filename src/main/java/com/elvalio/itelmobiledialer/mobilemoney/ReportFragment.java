/*
 * Shows the transfer history as a list with date sections, fed by a cursor loader, and offers
 * buttons for a new transfer and for reloading pending ones. The loader starts in onCreate. When
 * loading finishes, HistoryAdapter wraps the cursor and fills each row from its number, amount,
 * status, date and transaction id columns, adding contact name and photo. On the first report
 * display it also requests a status check of the pending transfers. The status receiver is
 * registered only while the fragment is resumed.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.topup.DateSectionCursorAdapter;
import com.elvalio.itelmobiledialer.util.AppSession;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.text.DateFormat;
import java.util.Date;

public final class ReportFragment extends Fragment implements LoaderCallbacks<Cursor>
{
    /**
     * Set true only when the first report display starts the status check of pending transfers.
     */
    public static boolean statusCheckRequested;

    private Button newTransferButton;
    private Button reloadButton;
    /**
     * Assigned in onCreateView. onLoadFinished and onLoaderReset set its adapter.
     */
    ListView historyList;

    /**
     * One receiver instance per fragment, so the register and unregister calls refer to the same
     * object.
     */
    private BroadcastReceiver statusReceiver = new CheckStatusReceiver(this);
    
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The adapter groups rows by the "date" column and replaces the previous adapter on every
        // load.
        HistoryAdapter adapter = this.new HistoryAdapter(data, "date");
        historyList.setAdapter(adapter);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses loader id 0 with this fragment as callbacks; onCreateLoader ignores the id.
        getLoaderManager().initLoader(0, null, this);
        // previousTag stays empty only until the second page switch, so the status check runs
        // only on the first report display.
        if ("".equals(((MoneyTransferActivity)getActivity()).previousTag))
        {
            CallLogDatabase db = CallLogDatabase.getInstance(getActivity());
            String[] ids = db.getPendingTransactionIds();
            // Skipped when no transfer is pending or a dialer login is pending.
            if (ids.length > 0)
            {
                if(!MoneyTransferActivity.dialerLoginPending)
                {
                    // The flag is static, so it stays set for later fragment instances in the same
                    // process.
                    statusCheckRequested = true;
                    ((MoneyTransferActivity)getActivity()).checkPendingStatus(ids);
                }
            }
        }
    }

    /**
     * Caches the views of one list row. Header rows fill only viewType and timeView, and use
     * timeView for the header text.
     */
    static final class ReportRowHolder
    {
        int viewType;
        long transactionId;

        TextView nameView;
        TextView numberView;
        TextView timeView;
        TextView durationView;
        ImageView contactImage;
        ImageView typeIcon;
    }

    final class HistoryAdapter extends DateSectionCursorAdapter
    {
        public HistoryAdapter(Cursor cursor, String dateOrder)
        {
            super(cursor, dateOrder);
        }
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            int viewType = getItemViewType(position);
            // With an empty cursor the recycled view is returned as it is, and that view can be
            // null.
            if (cursor.getCount() <= 0)
            {
                return convertView;
            }
            switch (viewType)
            {
                case 0:
                    ReportRowHolder rh = null;
                    // New views are inflated and their holder is stored in the view's tag.
                    // Recycled views reuse the tag, and their view references are looked up again
                    // when the holder was built for another view type.
                    if (convertView == null)
                    {
                        convertView = ReportFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                        rh = new ReportRowHolder();
                        rh.viewType = viewType;
                        rh.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                        rh.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                        rh.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                        rh.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                        rh.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        rh.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);
                        convertView.setTag(rh);
                    }
                    else 
                    {
                        rh = (ReportRowHolder) convertView.getTag();
                        if (rh.viewType != viewType)
                        {
                            rh.viewType = viewType;
                            rh.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                            rh.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                            rh.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                            rh.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                            rh.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                            rh.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);
                        }
                    }
                    // The value from sectionOffsets is subtracted from the list position to get
                    // the cursor row. With an offset of 2, list position 3 reads cursor row 1.
                    cursor.moveToPosition(position - sectionOffsets.get(position));
                    
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long millis = cursor.getLong(cursor.getColumnIndex("date"));
                    
                    String name = ContactLookup.getContactName(ReportFragment.this.getActivity(), number);
                    // With no contact name, or an empty one, the number is shown as the name and
                    // the second line shows the unknown label.
                    if(name == null || (name != null && name.equals("")))
                    {
                        rh.nameView.setText(number);
                        rh.numberView.setText(R.string.unknown);
                    }
                    else
                    {
                        rh.nameView.setText(name);
                        rh.numberView.setText(number);
                    }
                    
                    // Only the short time is shown, because the date is shown by the section
                    // header.
                    rh.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis)));
                    // Status 1 shows the success icon and 0 the failure icon. Any other value
                    // shows the pending icon.
                    if (status == 1)
                    {
                        rh.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                    }
                    else if (status == 0)
                    {
                        rh.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                    }
                    else
                    {
                        rh.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                    }
                    Uri person_photo_uri = ContactLookup.getContactPhotoUri(ReportFragment.this.getActivity(), number);
                    // Without a contact photo a placeholder image is shown, so a recycled row
                    // never keeps a previous contact's photo.
                    if (person_photo_uri == null)
                    {
                        rh.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    }
                    else
                    {
                        rh.contactImage.setImageURI(person_photo_uri);
                    }
                    
                    // The amount is shown in the view held as durationView, prefixed with the
                    // amount label.
                    rh.durationView.setText(ReportFragment.this.getString(R.string.amount) + ": " + amount);
                    // The id is kept on the holder, so it stays attached to the row view that was
                    // last bound.
                    rh.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
                    
                    break;
                    
                default:
                    if (convertView == null)
                    {
                        convertView = ReportFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                        rh = new ReportRowHolder();
                        rh.viewType = viewType;
                        rh.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                        convertView.setTag(rh);
                    }
                    else 
                    {
                        rh = (ReportRowHolder) convertView.getTag();
                        if (rh.viewType != viewType)
                        {
                            rh.viewType = viewType;
                            rh.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                        }
                    }
                    // sectionHeaders is indexed by list position, like sectionOffsets above.
                    rh.timeView.setText(sectionHeaders.get(position));
            }
            return convertView;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);
        
        historyList = (ListView) view.findViewById(R.id.money_transfer_history);
        newTransferButton = (Button) view.findViewById(R.id.new_money_transfer);
        // Both listeners hold this fragment and act on it when clicked.
        newTransferButton.setOnClickListener(new NewTransferClickListener(this));
        reloadButton = (Button) view.findViewById(R.id.reload_pending_transaction);
        reloadButton.setOnClickListener(new ReloadClickListener(this));
        
        return view;
    }
    
    @Override
    public final void onResume()
    {
        // The app session is refreshed before the receiver starts listening for status results.
        AppSession.refresh();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check_status_action");
        // Registered here and removed in onPause. Keep them paired, because unregisterReceiver throws
        // for a receiver that isn't registered.
        getActivity().registerReceiver(statusReceiver, intentFilter);
        super.onResume();
    }
    
    @Override
    public final void onPause()
    {
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }
    
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // A new loader is returned for any id, with this fragment and its activity passed to it.
        return new CursorLoaderTask(this, getActivity());
    }
    
    @Override
    public final void onLoaderReset(Loader<Cursor> loader)
    {
        // The list drops its adapter when the loader resets, so it no longer refers to the old
        // cursor.
        historyList.setAdapter(null);
    }

    static void postRefresh(ReportFragment fragment)
    {
        // new Handler() binds to the calling thread's looper, so this has to be called from a
        // thread that has a looper, and the refresh runs on that thread.
        new Handler().post(new ReportRefreshRunnable(fragment));
    }
}
