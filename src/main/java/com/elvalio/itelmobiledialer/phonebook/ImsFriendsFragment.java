package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.av;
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

public final class ImsFriendsFragment extends Fragment implements av.a<Cursor> {
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FriendAdapter adapter;
    private ListView friendList = null;
    private EndlessScrollListener scrollListener;

    CallLogDatabase contactManager;

    @Override
    public final View a(LayoutInflater paramLayoutInflater, ViewGroup container, Bundle paramBundle) {
        rootView = (ViewGroup) paramLayoutInflater.inflate(R.layout.ims_friends_layout, null);
        friendList = (ListView) rootView.findViewById(R.id.friend_list);
        return rootView;

    }

    @Override
    public final void c(Bundle paramBundle) {
        super.c(paramBundle);
        contactManager = CallLogDatabase.getInstance(n());
        adapter = new FriendAdapter();
        scrollListener = new EndlessScrollListener(adapter);
        friendList.setOnScrollListener(scrollListener);
        friendList.setAdapter(adapter);

    }

    @Override
    public final void a(Bundle paramBundle) {
        super.a(paramBundle);
        savedState = paramBundle;
        w().a(0, this);

    }

    @Override
    public final android.support.v4.content.e<Cursor> b_(int paramInt) {
        return new ImsFriendsLoader(this, n());
    }

    @Override
    public final void a(android.support.v4.content.e<Cursor> paramv, Cursor paramD) {
        adapter.b(paramD);
    }

    @Override
    public final void a(android.support.v4.content.e<Cursor> paramv) {
        adapter.b(null);
    }

    final class FriendAdapter extends android.support.v4.widget.j {

	public FriendAdapter() {
	    super(n(), false);
	}

	@Override
	public final void a(View paramView, Context paramContext, Cursor paramCursor) {
	    FriendViewHolder holder = (FriendViewHolder) paramView.getTag();
	    int id = paramCursor.getInt(paramCursor.getColumnIndex("_id"));
	    String uri = paramCursor.getString(paramCursor.getColumnIndex("number"));
	    String name = paramCursor.getString(paramCursor.getColumnIndex("name"));
	    int state = paramCursor.getInt(paramCursor.getColumnIndex("presencestate"));
	    String presenceNote = paramCursor.getString(paramCursor
		    .getColumnIndex("presencenote"));
	    String imageId = paramCursor.getString(paramCursor
		    .getColumnIndex("subscriberimagehash"));
	    if (name != null && !name.equals("")) {
		holder.nameView.setText(name);
	    } else {
		holder.nameView.setText(uri);
	    }

	    holder.statusView.setText(EmoticonUtils.formatEmoticons(paramContext, presenceNote));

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
		    File imageFile = AvatarLoader.getProfileImageFile(n(), uri);
		    if (imageFile != null && imageFile.exists()) {
			 image = AvatarLoader.decodeScaledBitmap(imageFile.getAbsolutePath(),
			 holder.contactImageView.getWidth(), holder.contactImageView.getHeight());
		    }
		} else {
		    image = ContactLookup.getContactPhotoById(n(), id);
		}
	    }

	    if (image != null) {
		holder.contactImageView.setImageBitmap(image);
	    } else {
		holder.contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
	    }

	    int notificationCount = CallLogDatabase.getInstance(n()).getUnreadMessageCount(uri);
	    String notificationStr = String.valueOf(notificationCount);
	    if (notificationCount > 0) {
		holder.notificationView.setVisibility(View.VISIBLE);
		holder.notificationView.setText(notificationStr);
	    } else {
		holder.notificationView.setVisibility(View.GONE);
	    }
	    
	    paramView.setOnClickListener(new FriendClickListener(this, uri));
	}

	@Override
	public final View a(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup) {
	    View v = ImsFriendsFragment.this.x().inflate(R.layout.ims_contact_row, null);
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
