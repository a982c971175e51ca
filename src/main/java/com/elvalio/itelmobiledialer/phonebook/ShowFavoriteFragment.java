package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.av;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.HashMap;

public final class ShowFavoriteFragment extends Fragment implements av.a<Cursor> {
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FavoriteAdapter adapter = null;
    ListView favoriteList = null;
    ContactSelectedListener contactSelectedListener;
    ContactClickedListener contactClickedListener;
    private EndlessScrollListener scrollListener;

    private static Context appContext;

    @Override
    public final View a(LayoutInflater paramLayoutInflater, ViewGroup container, Bundle paramBundle) {
	appContext=paramLayoutInflater.getContext().getApplicationContext();
	rootView = (ViewGroup) paramLayoutInflater.inflate(R.layout.phonebook_show_favorite, container, false);
	favoriteList=(ListView) rootView.findViewById(R.id.favorite);
	adapter = new FavoriteAdapter();
	scrollListener=new EndlessScrollListener(adapter);
	favoriteList.setOnScrollListener(scrollListener);
	favoriteList.setAdapter(adapter);
	return rootView;

    }

    @Override
    public final void a(Bundle paramBundle) {
	super.a(paramBundle);
	savedState = paramBundle;
	Log.d("ShowFavoriteFragment", "In method onCreate");
	w().a(0, this);

    }

    @Override
    public final void c(Bundle paramBundle) {
	super.c(paramBundle);
	

    }

    @Override
      public final void g() {
    super.g();
    if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null) {
	favoriteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    try {
	contactClickedListener = (ContactClickedListener) r();
    } catch (ClassCastException e) {
	throw new ClassCastException(r().toString() + " must implement OnContactClickedListener");
    }
    
    }

    @Override
    public final void z()
    {
	super.z();
	Log.d("ShowFavoriteFragment", "In method onResume");
    }
    
    @Override
    public final void A() {
	super.A();
	Log.d("ShowFavoriteFragment", "In method onPause");
    }
    

    @Override
    public final android.support.v4.content.e<Cursor> b_(int paramInt)
    {
	return new FavoriteContactsLoader(this, n());
    }

    @Override
    public final void a(android.support.v4.content.e<Cursor> paramv, Cursor paramD) {
	adapter.b(paramD);
	if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null) {
	    if (paramD.isBeforeFirst()) {
		if (favoriteList.getCheckedItemPosition() == -1) {
		    // restore the previously selected row
		    if (savedState != null) {
			favoriteList.setItemChecked(savedState.getInt("selectedItem"), true);
		    }
		}
		Log.d("Jdoe", "Favourite fragment " + favoriteList.getCheckedItemPosition());
	    }

	}
    }

    @Override
    public final void a(android.support.v4.content.e<Cursor> paramv) {
	adapter.b(null);
    }

    final class FavoriteAdapter extends android.support.v4.widget.j {
	final ShowFavoriteFragment fragment = ShowFavoriteFragment.this;

	private HashMap<String, Bitmap> bitmapCache=null;
	
	 public FavoriteAdapter() {
		 super(n(), true);
		 bitmapCache=new HashMap<String, Bitmap>();
	 }

	@Override
	public final void a(View paramView, Context paramContext, Cursor paramCursor) {
	    FavoriteViewHolder holder = (FavoriteViewHolder) paramView.getTag();
	    String name = paramCursor.getString(paramCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    String lookup = paramCursor.getString(paramCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	    long contactId=paramCursor.getLong(paramCursor.getColumnIndex(Contacts._ID));
	    holder.nameView.setText(name);

	  //for call free contact
	    if (SIPProvider.freeCallEnabled
		    && CallLogDatabase.getInstance(appContext).isFreeCallContact(lookup)) {
	    	holder.callFreeView.setImageResource(R.drawable.ic_phonebook_inaani);
	    } else {
	    	holder.callFreeView.setImageResource(R.drawable.ic_phonebook_transparent);
	    }
	    
	    //Show contact image.
	    Bitmap image=null;
	    if(!bitmapCache.containsKey(lookup))
	    {
	    	image=ContactLookup.getContactPhotoByLookupKey(n(), lookup);
		bitmapCache.put(lookup, image);
	    }
	    else
	    {
		image=bitmapCache.get(lookup);
	    }
	    
	    if (scrollListener.getScrollState() == OnScrollListener.SCROLL_STATE_FLING || image == null) {
		holder.contactImageView.setImageResource(R.drawable.pic_phonebook_no_image);
	    } else {		
		holder.contactImageView.setImageBitmap(image);
	    }
	    
	    final int position=paramCursor.getPosition();
	    paramView.setOnClickListener(new FavoriteClickListener(this, name, contactId, position));
	}

	@Override
	public final View a(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup) {
	    View v = ShowFavoriteFragment.this.x().inflate(R.layout.phonebook_contact_row, null);
	    if (android.os.Build.VERSION.SDK_INT >= 11) {
		v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
	    } else
		v.setBackgroundResource(R.drawable.phonebook_list_background);
	    FavoriteViewHolder holder = new FavoriteViewHolder();
	    holder.nameView = (TextView) v.findViewById(R.id.tvName);
	    holder.callFreeView = (ImageView) v.findViewById(R.id.callfree);
	    holder.contactImageView=(ImageView) v.findViewById(R.id.contact_image);
	    ((View) v.findViewById(R.id.header)).setVisibility(View.GONE);
	    v.setTag(holder);
	    return v;
	}

	
    }
    
    static final class FavoriteViewHolder
    {
	TextView nameView;
	ImageView callFreeView;
	ImageView contactImageView;
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent data) {
	super.a(requestCode, resultCode, data);
    }

    @Override
    public final void a(Activity activity) {
	super.a(activity);
	try {

	    contactSelectedListener = (ContactSelectedListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
	}

    }

    @Override
    public final void d(Bundle outState) {
	super.d(outState);
	if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null) {
	    outState.putInt("selectedItem", favoriteList.getCheckedItemPosition());
	}
    }

    public final void a() {
    int selectedPos=favoriteList.getCheckedItemPosition();
    favoriteList.setItemChecked(selectedPos, false);
    }
}
