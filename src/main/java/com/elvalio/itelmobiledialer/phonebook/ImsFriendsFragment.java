package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.AvatarLoader;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;

public final class ImsFriendsFragment extends Fragment implements LoaderCallbacks<Cursor> {
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FriendAdapter adapter;
    private ListView friendList = null;
    private EndlessScrollListener scrollListener;

    CallLogDatabase contactManager;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
        friendList = (ListView) rootView.findViewById(R.id.friend_list);
        return rootView;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactManager = CallLogDatabase.getInstance(getActivity());
        adapter = new FriendAdapter();
        scrollListener = new EndlessScrollListener(adapter);
        friendList.setOnScrollListener(scrollListener);
        friendList.setAdapter(adapter);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ImsFriendsLoader(this, getActivity());
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    final class FriendAdapter extends CursorAdapter {

	public FriendAdapter() {
	    super(getActivity(), null, false);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
	    FriendViewHolder holder = (FriendViewHolder) view.getTag();
	    int id = cursor.getInt(cursor.getColumnIndex("_id"));
	    String uri = cursor.getString(cursor.getColumnIndex("number"));
	    String name = cursor.getString(cursor.getColumnIndex("name"));
	    int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
	    String presenceNote = cursor.getString(cursor
		    .getColumnIndex("presencenote"));
	    String imageId = cursor.getString(cursor
		    .getColumnIndex("subscriberimagehash"));
	    if (name != null && !name.equals("")) {
		holder.nameView.setText(name);
	    } else {
		holder.nameView.setText(uri);
	    }

	    holder.statusView.setText(EmoticonUtils.formatEmoticons(context, presenceNote));

	    // 1 = online, 3 = away, 2 = busy
	    if (state == 1) {

		holder.stateView.setBackgroundResource(android.R.drawable.presence_online);
	    } else if (state == 3) {
		holder.stateView.setBackgroundResource(android.R.drawable.presence_away);
	    } else if (state == 2) {
		holder.stateView.setBackgroundResource(android.R.drawable.presence_busy);
	    } else {
		holder.stateView.setBackgroundResource(android.R.drawable.presence_offline);
	    }

	    Bitmap image = null;
	    if (scrollListener.getScrollState() != OnScrollListener.SCROLL_STATE_FLING) {
		if (imageId!=null) {
		    File imageFile = AvatarLoader.getProfileImageFile(getActivity(), uri);
		    if (imageFile != null && imageFile.exists()) {
			 image = AvatarLoader.decodeScaledBitmap(imageFile.getAbsolutePath(),
			 holder.contactImageView.getWidth(), holder.contactImageView.getHeight());
		    }
		} else {
		    image = ContactLookup.getContactPhotoById(getActivity(), id);
		}
	    }

	    if (image != null) {
		holder.contactImageView.setImageBitmap(image);
	    } else {
		holder.contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
	    }

	    int notificationCount = CallLogDatabase.getInstance(getActivity()).getUnreadMessageCount(uri);
	    String notificationStr = String.valueOf(notificationCount);
	    if (notificationCount > 0) {
		holder.notificationView.setVisibility(View.VISIBLE);
		holder.notificationView.setText(notificationStr);
	    } else {
		holder.notificationView.setVisibility(View.GONE);
	    }
	    
	    view.setOnClickListener(new FriendClickListener(this, uri));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
	    View v = ImsFriendsFragment.this.getLayoutInflater(null).inflate(R.layout.ims_contact_row, null);
	    FriendViewHolder holder = new FriendViewHolder();
	    holder.nameView = (TextView) v.findViewById(R.id.name);
	    holder.stateView = (ImageView) v.findViewById(R.id.state);
	    holder.statusView = (TextView) v.findViewById(R.id.status);
	    holder.notificationView = (TextView) v.findViewById(R.id.notification);
	    holder.contactImageView = (ImageView) v.findViewById(R.id.contact_image);

	    v.setTag(holder);
	    return v;
	}
    }

    static final class FriendViewHolder {
	TextView nameView;
	ImageView stateView;
	TextView statusView;
	TextView notificationView;
	ImageView contactImageView;
    }
}
