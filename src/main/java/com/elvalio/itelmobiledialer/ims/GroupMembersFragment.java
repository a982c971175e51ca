/*
 * Shows a group's members in a dialog and lets the user call, video call, add to contacts or
 * remove each one. newInstance packs the numbers, group name and group id into arguments, and
 * onCreate reads them back, works out admin rights and starts loader 0. onCreateView builds the
 * adapter and the image fetcher, and onLoadFinished hands each loaded cursor to the adapter.
 * bindView turns each cursor row into a name, a presence icon, a status note, a photo and a set of
 * buttons, and the click listeners receive the adapter and the row's number. The static set
 * pendingPhotoNumbers is shared by all instances, so a number marked by markPhotoForReload gets a
 * forced photo reload the next time any instance binds its row. The static helpers broadcast
 * commands to the dialer or open the system contacts editor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageFetcher;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class GroupMembersFragment extends DialogFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Holds each row's subviews, looked up once in newView and stored as the view's tag, so
     * bindView on a recycled row needs no findViewById calls.
     */
    private static final class MemberViewHolder {
        TextView nameText;
        ImageView presenceIcon;
        TextView statusText;
        ImageView photo;
        ImageButton callButton;
        ImageButton videoCallButton;
        ImageButton addToContactButton;
        ImageButton removeButton;
    }

    /**
     * Starts with no cursor and with auto-requery off, so rows appear only after onLoadFinished
     * swaps in a cursor with number, name, presencestate and presencenote columns.
     */
    final class MembersAdapter extends CursorAdapter {
        /**
         * Reference to the enclosing fragment, reachable by anything that holds the adapter, such
         * as the listeners built in bindView.
         */
        final GroupMembersFragment fragment = GroupMembersFragment.this;
        public MembersAdapter() {
            super(GroupMembersFragment.this.getActivity(), null, false);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            MemberViewHolder viewHolder = (MemberViewHolder) view.getTag();
            int column = cursor.getColumnIndex("number");
            final String number = cursor.getString(column);
            column = cursor.getColumnIndex("name");
            String name = cursor.getString(column);
            column = cursor.getColumnIndex("presencestate");
            int presenceState = cursor.getInt(column);
            column = cursor.getColumnIndex("presencenote");
            String presenceNote = cursor.getString(column);

            // A missing name, an empty name, or a name equal to the number means there is no real
            // contact name. The number is shown and the add-to-contact button is offered. For
            // example, name "5551234" with number "5551234" shows "5551234" with the button
            // visible.
            if (name == null || name.equals("") || name.equals(number)) {
                viewHolder.nameText.setText(number);
                viewHolder.addToContactButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameText.setText(name);
                viewHolder.addToContactButton.setVisibility(View.GONE);
            }
            viewHolder.statusText.setText(EmoticonUtils.parseEmoticons(context, presenceNote));
            // Presence codes map as 1 online, 3 away and 2 busy, and any other value, 0 included,
            // shows offline.
            if(presenceState == 1)
                viewHolder.presenceIcon.setImageResource(android.R.drawable.presence_online);
            else if(presenceState == 3)
                viewHolder.presenceIcon.setImageResource(android.R.drawable.presence_away);
            else if(presenceState == 2)
                viewHolder.presenceIcon.setImageResource(android.R.drawable.presence_busy);
            else
                viewHolder.presenceIcon.setImageResource(android.R.drawable.presence_offline);
            // A number marked for reload gets one load with the flag set to true and is then
            // removed, so later binds load with false. Because the set is static, a mark made
            // while no dialog is open still applies to the next one.
            if (pendingPhotoNumbers.contains(number)) {
                imageLoader.loadImage(number, viewHolder.photo, true);
                pendingPhotoNumbers.remove(number);
            } else {
                imageLoader.loadImage(number, viewHolder.photo, false);
            }

            // The video button needs both device support and the VIDEO flag in the SIP
            // configuration.
            if (VideoSupport.isSupported() && SIPProvider.getConfiguration().VIDEO)
                viewHolder.videoCallButton.setVisibility(View.VISIBLE);
            else
                viewHolder.videoCallButton.setVisibility(View.GONE);
            // A group with only one loaded row hides remove. The admin check below can still hide
            // it, so remove shows only for an admin when there are at least two rows.
            if (cursor.getCount() == 1)
                viewHolder.removeButton.setVisibility(View.GONE);
            else
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            
            // Listeners are rebuilt on every bind because recycled views carry a different number
            // each time.
            viewHolder.callButton.setOnClickListener(new CallClickListener(this, number));
            viewHolder.videoCallButton.setOnClickListener(new VideoCallClickListener(this, number));
            viewHolder.addToContactButton.setOnClickListener(new AddContactClickListener(this, number));

            if(!isAdmin)
            	viewHolder.removeButton.setVisibility(View.GONE);
            viewHolder.removeButton.setOnClickListener(new RemoveMemberClickListener(this, number));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(GroupMembersFragment.this.getActivity());
            View view = layoutInflater.inflate(R.layout.ims_group_members_options_row, parent, false);
            MemberViewHolder viewHolder = new MemberViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.textViewContactName);
            viewHolder.presenceIcon = (ImageView) view.findViewById(R.id.state);			
            viewHolder.statusText = (TextView) view.findViewById(R.id.textViewContactStatus);
            viewHolder.photo = (ImageView) view.findViewById(R.id.imageViewContactImage);
            viewHolder.callButton = (ImageButton) view.findViewById(R.id.imageButtonCall);
            viewHolder.videoCallButton = (ImageButton) view.findViewById(R.id.imageButtonVideoCall);
            viewHolder.addToContactButton = (ImageButton) view.findViewById(R.id.imageButtonAddToContact);
            viewHolder.removeButton = (ImageButton) view.findViewById(R.id.imageButtonRemove);
            view.setTag(viewHolder);
            return view;
        }
    }

    /**
     * Set in onCreateView and used by the loader callbacks, so onLoadFinished and onLoaderReset
     * rely on the view having been created.
     */
    private MembersAdapter membersAdapter;
    private String groupName;
    String groupId;
    /**
     * True only when the group is active and the user is its admin. It hides the remove button in
     * bindView.
     */
    private boolean isAdmin;
    ArrayList<String> numbers;
    CallLogDatabase imsManager;
    ImageFetcher imageLoader;
    private Bitmap placeholderBitmap;
    /**
     * Static, so it outlives any single dialog. Entries are added by markPhotoForReload and
     * consumed by bindView.
     */
    private static HashSet<String> pendingPhotoNumbers = new HashSet<String>();

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // swapCursor, unlike changeCursor, does not close the cursor it replaces.
        membersAdapter.swapCursor(cursor);
    }

    /**
     * These argument keys must match those read back in onCreate.
     */
    public static GroupMembersFragment newInstance(String[] numbers, String groupName, String groupId) {
        GroupMembersFragment fragment = new GroupMembersFragment();
        Bundle args = new Bundle();
        args.putStringArray("numbersArray", numbers);
        args.putString("groupname", groupName);
        args.putString("groupid", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(true);
        imsManager = CallLogDatabase.getInstance(getActivity());
        // A mutable copy of the argument array. A missing array throws NullPointerException here.
        numbers = new ArrayList<String>(Arrays.asList(getArguments().getStringArray("numbersArray")));
        groupName = getArguments().getString("groupname");
        groupId = getArguments().getString("groupid");
        // Admin state is read only for an active group, so an inactive group always gives false.
        // Example: active state 1 with admin state 0 gives false, and 1 with 1 gives true.
        isAdmin = CallLogDatabase.getInstance(getActivity()).getGroupActiveState(groupId) == 1 ? CallLogDatabase.getInstance(getActivity()).getAdminState(groupId) == 1 : false;
        // Decoded here because onCreateView gives it to the image loader as the loading
        // image.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        // onCreateLoader ignores this id and the null args.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ims_group_members_dialog_fragment, container, false);
        TextView groupNameTextView = ((TextView) view.findViewById(R.id.textViewGroupname));
        groupNameTextView.setText(groupName);
        // With a single member, the group-name header is hidden.
        if (numbers.size() == 1)
            groupNameTextView.setVisibility(View.GONE);
        ListView contactsList = (ListView) view.findViewById(R.id.listViewContacts);
        membersAdapter = new MembersAdapter();
        contactsList.setAdapter(membersAdapter);
        contactsList.setOnScrollListener(new MembersScrollListener(this));

        // Thumbnails are cached under the "propicthumbs" name. The cache must be added before
        // init, and the placeholder decoded in onCreate is shown while each image loads.
        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "propicthumbs");
        imageLoader = new ImageFetcher(getActivity(), 0);
        imageLoader.setLoadingImage(placeholderBitmap);
        imageLoader.addImageCache(getFragmentManager(), cacheConfig);
        imageLoader.init();
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebinding every visible row lets marks added while paused take effect at once.
        membersAdapter.notifyDataSetChanged();
        // Clears the early-exit flag that onPause sets, so image loading goes on again.
        imageLoader.setExitTasksEarly(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unpauses work so no load waits forever, makes pending tasks exit early, and writes the
        // cache out. onDestroy then closes it.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Closes the cache that onPause flushed.
        imageLoader.closeCache();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GroupMembersLoader(this, getActivity());
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it no longer points at data the loader is releasing.
        membersAdapter.swapCursor(null);
    }

    /**
     * Static so it can be called without an instance. The next bind of this number reloads its
     * photo.
     */
    public static void markPhotoForReload(String number) {
        pendingPhotoNumbers.add(number);
    }

    // Broadcasts a single command value to the dialer
    static void sendToDialer(GroupMembersFragment fragment, String key, String value) {
        // The local broadcast stays inside the app process, and the command travels as a single
        // string extra under the given key.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }

    static void addToContacts(GroupMembersFragment fragment, String number) {
        // API levels 8 and above use insert-or-edit, which lets the user add the number to an
        // existing contact or create a new one.
        if (Build.VERSION.SDK_INT > 7) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            fragment.startActivity(intent);
            return;
        }
        // Older platforms only offer the legacy contacts provider
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(Contacts.People.CONTENT_URI);
        intent.putExtra("number", number);
        fragment.startActivity(intent);
    }

    // Broadcasts a pair of command values to the dialer
    static void sendPairToDialer(GroupMembersFragment fragment, String key, String first, String second) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Both values travel as one two-element string array under the single key, first then
        // second.
        intent.putExtra(key, new String[]{first, second});
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }
}
