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
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

public final class ShowFavoriteFragment extends Fragment implements LoaderCallbacks<Cursor> {
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FavoriteAdapter adapter = null;
    ListView favoriteList = null;
    ContactSelectedListener contactSelectedListener;
    ContactClickedListener contactClickedListener;
    private EndlessScrollListener scrollListener;

    private static Context appContext;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	appContext=inflater.getContext().getApplicationContext();
	rootView = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite, container, false);
	favoriteList=(ListView) rootView.findViewById(R.id.favorite);
	adapter = new FavoriteAdapter();
	scrollListener=new EndlessScrollListener(adapter);
	favoriteList.setOnScrollListener(scrollListener);
	favoriteList.setAdapter(adapter);
	return rootView;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	savedState = savedInstanceState;
	Log.d("ShowFavoriteFragment", "In method onCreate");
	getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	

    }

    @Override
      public final void onStart() {
    super.onStart();
    if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
	favoriteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    try {
	contactClickedListener = (ContactClickedListener) getParentFragment();
    } catch (ClassCastException e) {
	throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
    }
    
    }

    @Override
    public final void onResume()
    {
	super.onResume();
	Log.d("ShowFavoriteFragment", "In method onResume");
    }
    
    @Override
    public final void onPause() {
	super.onPause();
	Log.d("ShowFavoriteFragment", "In method onPause");
    }
    

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
	return new FavoriteContactsLoader(this, getActivity());
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	adapter.swapCursor(data);
	if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
	    if (data.isBeforeFirst()) {
		if (favoriteList.getCheckedItemPosition() == ListView.INVALID_POSITION) {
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
    public final void onLoaderReset(Loader<Cursor> loader) {
	adapter.swapCursor(null);
    }

    final class FavoriteAdapter extends CursorAdapter {
	final ShowFavoriteFragment fragment = ShowFavoriteFragment.this;

	private HashMap<String, Bitmap> bitmapCache=null;
	
	 public FavoriteAdapter() {
		 super(getActivity(), null, true);
		 bitmapCache=new HashMap<String, Bitmap>();
	 }

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
	    FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();
	    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	    long contactId=cursor.getLong(cursor.getColumnIndex(Contacts._ID));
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
	    	image=ContactLookup.getContactPhotoByLookupKey(getActivity(), lookup);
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
	    
	    final int position=cursor.getPosition();
	    view.setOnClickListener(new FavoriteClickListener(this, name, contactId, position));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
	    View v = ShowFavoriteFragment.this.getLayoutInflater(null).inflate(R.layout.phonebook_contact_row, null);
	    if (android.os.Build.VERSION.SDK_INT >= 11) {
		v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
	    } else
		v.setBackgroundResource(R.drawable.phonebook_list_background);
	    FavoriteViewHolder holder = new FavoriteViewHolder();
	    holder.nameView = (TextView) v.findViewById(R.id.tvName);
	    holder.callFreeView = (ImageView) v.findViewById(R.id.callfree);
	    holder.contactImageView=(ImageView) v.findViewById(R.id.contact_image);
	    v.findViewById(R.id.header).setVisibility(View.GONE);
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
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onAttach(Activity activity) {
	super.onAttach(activity);
	try {

	    contactSelectedListener = (ContactSelectedListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
	}

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
	    outState.putInt("selectedItem", favoriteList.getCheckedItemPosition());
	}
    }

    public final void clearSelection() {
    int selectedPos=favoriteList.getCheckedItemPosition();
    favoriteList.setItemChecked(selectedPos, false);
    }
}
