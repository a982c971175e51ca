/*
 * Lists device contacts that have a phone number in a cursor-backed list, whose rows show a letter
 * header, a photo and a presence icon, and lets a finger on the side index jump the list to a
 * letter. Loader 0 queries the contacts provider, narrowed by the search field's text, and its
 * cursor feeds ContactsCursorAdapter and the side index sections. Loader 1 is a PresenceLoader
 * whose rows fill presenceMap, which bindView reads for each row. Side index touches set the
 * shared touch fields, and scrollToSection turns touchY into a list selection plus a floating
 * letter in scrollText. onCreate starts both loaders, onCreateView stores appContext and the root
 * view, and onActivityCreated builds the adapter and wires the views that the load callbacks later
 * use.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.model.ContactPresence;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Contact list with an alphabetic side index and a search field. Rows handed to onLoadFinished fill
 * either the list or presenceMap, depending on the loader's id. The touch position and scroll
 * offsets are static, so every instance shares them.
 */
public final class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Last touch on the side index, in the index view's coordinates. SideIndexTouchListener sets
     * both from each event and ScrollGestureListener shifts them by the drag distance;
     * scrollToSection reads only touchY.
     */
    static float touchX;
    static float touchY;
    static float scrollOffsetX;
    static float scrollOffsetY;
    /**
     * The application context is stored when the view is inflated. The adapter constructor and
     * both gesture detectors read it, so it must be set before onActivityCreated creates them.
     */
    static Context appContext;
    /**
     * Shared by all instances. It is set after each contact load, in onActivityCreated and in
     * onResume; SideIndexPreDrawListener clears it and rebuilds the sections once for each
     * setting.
     */
    public static boolean needsSideIndexDraw = true;
    /**
     * Static, so the early return in setListShown compares against the last state set by any
     * instance.
     */
    private static boolean listShown;
    private View rootView = null;
    ListView contactList = null;
    TextView scrollText = null;
    CustomLinearLayout sideIndex = null;
    GestureDetector sideIndexGestures;
    EditText searchText = null;
    ContactsCursorAdapter contactsAdapter;
    /**
     * Last query applied to loader 0. SearchTextWatcher stores null rather than an empty string,
     * so an empty field and no query compare the same.
     */
    String searchQuery;
    ContactSelectedListener contactSelectedListener;
    ContactClickedListener contactClickedListener;
    View emptyView = null;
    private Handler handler = null;
    private RelativeLayout mainWindow = null;
    private ImageButton addContactButton = null;
    private ViewTreeObserver viewTreeObserver = null;
    private EndlessScrollListener scrollListener;
    /**
     * Bundle handed to onCreate and onActivityCreated, which is null on a fresh start;
     * onLoadFinished reads its selectedItem to check a row again.
     */
    private Bundle savedState;
    private String[] contactProjection;
    /**
     * Each entry is an Object[] whose element 0 is the label shown in scrollText and whose element
     * 1 is the list position to select, as scrollToSection reads them.
     */
    private ArrayList<Object[]> sections = null;
    /**
     * Saved in onSaveInstanceState and restored in onCreate under the key fisrtLoad; the two key
     * strings must match.
     */
    private boolean firstLoad = true;
    /**
     * Presence keyed by contact id, filled from loader 1 and emptied on its reset. It must exist
     * before loader 1 delivers rows and before bindView runs.
     */
    private HashMap<Long, ContactPresence> presenceMap = null;

    /**
     * When the loader's id is 0, the cursor goes into the adapter and the side index is rebuilt.
     * Any other value copies presence rows into presenceMap.
     */
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (loader.getId() == 0) {
            contactsAdapter.swapCursor(cursor);
            // A checked row is restored only in the two-pane layout, where a details fragment is
            // present, and only for a cursor that has not been moved yet.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null && cursor.isBeforeFirst()) {
                if (firstLoad) {
                    firstLoad = false;
                }
                // A saved position is applied only when nothing is checked yet, so a row checked
                // after the restore is not replaced.
                if (contactList.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null) {
                    contactList.setItemChecked(savedState.getInt("selectedItem"), true);
                }
            }
            // Also asks the pre-draw listener to rebuild the side index on its own before the next
            // frame.
            needsSideIndexDraw = true;

            // initialize sideindex
            if (cursor != null) {
                // Sections are built from the same cursor the adapter shows, so the position
                // stored in each section refers to a row of this list.
                sections = CustomLinearLayout.buildSections(cursor, Contacts.DISPLAY_NAME);
                sideIndex.setSections(sections);
                scrollText.setVisibility(View.GONE);
            }
        } else {
            // Presence rows: each becomes a ContactPresence keyed by its _id, and a later row with
            // the same id replaces the earlier one. A null or empty cursor adds nothing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContactPresence contactPresence = new ContactPresence();

                    contactPresence.contactId = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                    contactPresence.number = cursor.getString(cursor
                            .getColumnIndex("number"));
                    contactPresence.presenceState = cursor.getInt(cursor
                            .getColumnIndex("presencestate"));
                    contactPresence.presenceNote = cursor.getString(cursor
                            .getColumnIndex("presencenote"));

                    // Each put is made while holding the map's monitor.
                    synchronized (presenceMap) {
                        presenceMap.put((long) contactPresence.contactId, contactPresence);
                    }
                } while (cursor.moveToNext());
            }
            // Rebinds the visible rows so that bindView reads presenceMap again for callFreeIcon,
            // even when no row was added.
            contactsAdapter.notifyDataSetChanged();
        }
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = inflater.getContext().getApplicationContext();

        // The root view is kept so onActivityCreated can find its child views; passing false
        // leaves attaching it to the fragment manager.
        rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);

        return rootView;
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        savedState = savedInstanceState;

        // Created without a cursor; rows appear once loader 0 delivers one through swapCursor.
        contactsAdapter = new ContactsCursorAdapter();
        setListAdapter(contactsAdapter);
        needsSideIndexDraw = true;

        handler = new Handler();

        mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);

        searchText = (EditText) rootView.findViewById(R.id.searchText);
        // Each change to the text can restart loader 0 with the new filter.
        searchText.addTextChangedListener(new SearchTextWatcher());

        addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
        addContactButton.requestFocus();
        addContactButton.setOnClickListener(new AddContactClickListener(this));

        scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
        scrollText.setVisibility(View.INVISIBLE);

        viewTreeObserver = mainWindow.getViewTreeObserver();
        // Runs before every frame of the main window and rebuilds the side index whenever
        // needsSideIndexDraw is set.
        viewTreeObserver.addOnPreDrawListener(new SideIndexPreDrawListener(this));

        contactList = (ListView) rootView.findViewById(android.R.id.list);
        // bindView reads this listener's scroll state so that it can skip photo decoding during a
        // fling.
        scrollListener = new EndlessScrollListener(contactsAdapter);
        contactList.setOnScrollListener(scrollListener);

        sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
        // SideIndexTouchListener feeds this detector every side index event, and its onTouch
        // returns the detector's result.
        sideIndexGestures = new GestureDetector(appContext, new ScrollGestureListener());
        sideIndex.setOnTouchListener(new SideIndexTouchListener(this));

        new GestureDetector(appContext, new OffsetGestureListener());

    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        if (savedInstanceState != null) {
            // The key string must match the one written in onSaveInstanceState.
            firstLoad = savedInstanceState.getBoolean("fisrtLoad");
        }

        // Loader id 0 is the contact list, and onCreateLoader, onLoadFinished and onLoaderReset
        // treat every other id as presence. searchText is still null at this point, so the first
        // query uses searchQuery as it stands.
        getLoaderManager().initLoader(0, null, ContactsListFragment.this);

        // Created before loader 1 starts, because that loader's rows are put into this map.
        presenceMap = new HashMap<>();
        getLoaderManager().initLoader(1, null, ContactsListFragment.this);
    }

    public final void onResume() {
        super.onResume();
        // Forces a side index rebuild on the next pre-draw pass after the fragment returns.
        needsSideIndexDraw = true;
        // Focus moves to the window and the keyboard is hidden, so the search field is not left
        // active.
        mainWindow.requestFocus();
        scrollText.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }

    public final void onPause() {
        super.onPause();
        scrollText.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }

    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // bindView reads _ID, DISPLAY_NAME and PHOTO_ID from these columns, and buildSections
            // reads DISPLAY_NAME.
            contactProjection = new String[]{
                    Contacts._ID,
                    Contacts.DISPLAY_NAME,
                    Contacts.LOOKUP_KEY,
                    Contacts.PHOTO_ID,
            };

            Uri baseUri;
            // When this runs from onCreate the field has not been found yet, and searchQuery keeps
            // its previous value.
            if (searchText != null) {
                searchQuery = searchText.getText().toString();
            }

            // A non-empty query selects the provider's filter URI, with the text encoded as its
            // last path segment; for example, "ann marie" is appended as "ann%20marie".
            if (searchQuery != null && !searchQuery.equals("")) {
                baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
            } else {
                baseUri = ContactsContract.Contacts.CONTENT_URI;
            }
            // Keeps only contacts with a phone number and a non-null, non-empty name, so
            // isFirstOfLetter can always take a first character. The localized sort keeps names
            // with the same initial together.
            return new CursorLoader(getActivity(), baseUri, contactProjection, "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))", null, "display_name COLLATE LOCALIZED ASC");
        } else {
            // Any other id gets a PresenceLoader bound to this fragment.
            return new PresenceLoader(this, getActivity());
        }
    }

    public final void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            // swapCursor returns the old cursor without closing it; the loader owns that cursor.
            contactsAdapter.swapCursor(null);
        } else {
            // Presence entries go with the loader's data, so rows show the transparent icon after
            // their next bind.
            presenceMap.clear();
        }
    }

    /**
     * scrolls to category position
     */
    public final void scrollToSection() {
        if (sections != null) {
            if (sections.size() > 0) {
                // set item position with the accordance to TouchY
                double indexHeight = sideIndex.getHeight();
                double sectionCount = sections.size();
                // Each section gets an equal slice of the index height. A 520 px index with 26
                // sections gives 20 px slices, so touchY 75 maps to 75 / 20 = 3.75, which is
                // truncated to 3.
                int itemPosition = (int) (touchY / (indexHeight / sectionCount));
                // handle exception for index greater than size
                if (itemPosition >= sections.size()) {
                    itemPosition = sections.size() - 1;
                    Log.d("itemPosition converted", String.valueOf(itemPosition));

                }
                // handle exception for negative position case
                if (itemPosition < 0) {
                    itemPosition = 0;
                    Log.d("itemPosition converted", String.valueOf(itemPosition));
                }

                Log.d("Index Item Position", String.valueOf(itemPosition));
                // get each category item at corresponding position
                Object[] current = sections.get(itemPosition);

                String displayText = (String) current[0];
                // display scrolling text
                scrollText.setVisibility(View.VISIBLE);

                // set text for scrolling text
                handler.post(new ScrollTextUpdater(this, displayText));

                // set contact list position according to category
                int itemIndex = Integer.parseInt(current[1].toString());
                // avoid negetive index
                itemIndex = itemIndex >= 0 ? itemIndex : 0;

                // setSelection brings this row to the top. The index came from parseInt on the
                // toString of element 1, which throws NumberFormatException for a non-numeric
                // value.
                getListView().setSelection(itemIndex);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps visibility between emptyView and the list. When animate is true, the two cross-fade
     * with the platform fade animations, and the final visibility is set right after the
     * animations start.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (listShown == shown) return;
        listShown = shown;
        if (shown) {
            if (animate) {
                emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            emptyView.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void setListShown(boolean shown) {
        // Animation is always on.
        setListShown(shown, true);
    }

    public final void setListShownNoAnimation() {
        setListShown(true, false);
    }

    /**
     * Hides the soft keyboard using the search field's window token. It needs an attached activity
     * and the views found in onActivityCreated.
     */
    void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }


    /**
     * Casting here makes a host activity that lacks ContactSelectedListener fail at attach time,
     * with a message naming that activity.
     */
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
    public final void onStart() {
        super.onStart();
        // In the two-pane layout the list uses single choice, so the row whose details are shown
        // stays checked.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        try {
            // The parent fragment must implement ContactClickedListener, or a ClassCastException
            // naming it is thrown.
            contactClickedListener = (ContactClickedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");

        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // firstLoad is written under the same key that onCreate reads.
        savedInstanceState.putBoolean("fisrtLoad", firstLoad);
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // Saved only in the two-pane layout; with nothing checked, the value is
            // ListView.INVALID_POSITION (-1).
            savedInstanceState.putInt("selectedItem", contactList.getCheckedItemPosition());
        }
    }

    public final void clearSelection() {
        int selectedItem = contactList.getCheckedItemPosition();
        contactList.setItemChecked(selectedItem, false);
    }

    /**
     * View holder created in newView and stored as the row's tag, so bindView reaches the child
     * views without looking them up on each bind.
     */
    static final class ContactRowHolder {
        TextView nameView;
        ImageView callFreeIcon;
        ImageView photoView;
        TextView headerView;
        LinearLayout contentLayout;
        LinearLayout headLayout;
        boolean showHeader;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true on down lets the detector report the scrolls that follow;
         * SideIndexTouchListener passes this result back as its own.
         */
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them follows the finger. For example, touchY 100 with a 12 px drag down
            // gives distanceY -12 and touchY 112.
            ContactsListFragment.touchX -= distanceX;
            ContactsListFragment.touchY -= distanceY;
            // Positions above or to the left of the index are not turned into a section.
            if (ContactsListFragment.touchX >= 0 && ContactsListFragment.touchY >= 0) {
                scrollToSection();
            }
            // The floating letter is hidden when either event is an up.
            if (e1.getAction() == MotionEvent.ACTION_UP ||
                    e2.getAction() == MotionEvent.ACTION_UP) {
                scrollText.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Adds every drag distance to the static scroll offsets, the same way ScrollGestureListener
     * shifts the touch position.
     */
    class OffsetGestureListener extends GestureDetector.SimpleOnGestureListener {
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ContactsListFragment.scrollOffsetX -= distanceX;
            ContactsListFragment.scrollOffsetY -= distanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    final class ContactsCursorAdapter extends CursorAdapter {
        final ContactsListFragment fragment = ContactsListFragment.this;
        private HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();

        public ContactsCursorAdapter() {
            // Starts with no cursor and no auto-requery, and loader 0 swaps cursors in. appContext
            // must already be set.
            super(ContactsListFragment.appContext, null, false);
        }

        /**
         * Looks at the row above, then moves back so the cursor is where the caller left it. It is
         * true for the first row, where moveToPosition(-1) fails and previousName stays empty. It
         * is also true when the name starts with a letter whose uppercase differs from the
         * previous initial: "Bob" after "anna" is true, while "alex" after "Anna" and "#5" after
         * "Anna" are false.
         */
        private static boolean isFirstOfLetter(Cursor c) {
            int position = c.getPosition();

            String currentName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            String previousName = "";
            if (c.moveToPosition(position - 1)) {
                previousName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            }

            //return to the current position
            c.moveToPosition(position);
            return previousName.equalsIgnoreCase("") ||
                    //current starts with a letter that differs from the previous name's first letter
                    (Character.isLetter(currentName.toUpperCase(Locale.ENGLISH).charAt(0)) &&
                            !currentName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                                    .equalsIgnoreCase(previousName.toUpperCase(Locale.ENGLISH).substring(0, 1)));
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ContactRowHolder rowHolder = (ContactRowHolder) view.getTag();
            // Computed again on every bind, since a recycled row can move between header and
            // non-header positions.
            rowHolder.showHeader = isFirstOfLetter(cursor);

            //Displaying contact name
            String name;
            //Get name
            name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

            //Setting header content
            if (rowHolder.showHeader) {
                rowHolder.headLayout.setVisibility(View.VISIBLE);
                // A non-letter initial shows "#". Because isFirstOfLetter gives true for such a
                // name only when the previous name is empty, "#" can head only the first row.
                if (Character.isLetter(name.charAt(0))) {
                    rowHolder.headerView.setText(name.substring(0, 1).toUpperCase());
                } else {
                    rowHolder.headerView.setText("#");
                }
            } else {
                rowHolder.headLayout.setVisibility(View.GONE);
            }

            rowHolder.nameView.setText(name);

            //Displaying Contact Photo
            long contactId;
            Bitmap contactImage = null;

            //Get Contact_Id and PhotoId from Cursor
            String photoId = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));
            contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));

            //Create Uri to match the Contact data
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);


            // During a fling the photo is not read or decoded and the placeholder is shown, so
            // fast scrolling does not decode a photo for every passing row.
            if (scrollListener.getScrollState() != OnScrollListener.SCROLL_STATE_FLING) {

                // try-with-resources closes the photo stream once decoding ends.
                try (InputStream contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        ContactsListFragment.appContext.getContentResolver(), contact)) {
                    //convert the contactPhotoStream to Bitmap image
                    contactImage = BitmapFactory.decodeStream(contactPhotoStream);
                } catch (IOException e) {
                    // Only closing the stream can throw; the decoded photo stands.
                }

                // A photo is shown only when the row has a PHOTO_ID and decoding produced a
                // bitmap.
                if (photoId != null && contactImage != null) {
                    rowHolder.photoView.setImageBitmap(contactImage);
                } else {
                    rowHolder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
                }
            } else {
                rowHolder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
                rowHolder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }

            // The long id is boxed to a Long, which matches the (long) cast used when presenceMap
            // is filled. The icon needs both a presence entry and SIPProvider.registered.
            if (presenceMap.get(contactId) != null && SIPProvider.registered) {
                rowHolder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
            } else {
                rowHolder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }

            // The position is captured now because the cursor is moved for other rows later.
            int position = cursor.getPosition();
            // A new listener is made on each bind, so it carries this row's name, id and position.
            rowHolder.contentLayout.setOnClickListener(new ContactRowClickListener(this, name, contactId, position));

            view.setOnTouchListener(new ContactRowTouchListener(this));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = ContactsListFragment.this.getLayoutInflater(null).inflate(R.layout.phonebook_contact_row, null);

            // From API 11 on, the activated-state background highlights the checked row in single
            // choice mode; older versions get the plain background.
            if (Build.VERSION.SDK_INT >= 11) {
                view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            } else {
                view.setBackgroundResource(R.drawable.phonebook_list_background);
            }

            ContactRowHolder holder = new ContactRowHolder();

            holder.nameView = (TextView) view.findViewById(R.id.tvName);
            holder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            holder.photoView = (ImageView) view.findViewById(R.id.contact_image);
            holder.headerView = (TextView) view.findViewById(R.id.header);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
            holder.headLayout = (LinearLayout) view.findViewById(R.id.head);

            // Only a starting value; bindView computes it again.
            holder.showHeader = isFirstOfLetter(cursor);

            view.setTag(holder);

            return view;
        }

        public final boolean areAllItemsEnabled() {
            return false;
        }
    }

    final private class SearchTextWatcher implements TextWatcher {

        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
            ContactsListFragment fragment = ContactsListFragment.this;
            String tempSearchQuery = ContactsListFragment.this.searchText.getText().toString();

            // An empty field is treated as no query, so clearing the text compares as null.
            if (TextUtils.isEmpty(tempSearchQuery)) {
                tempSearchQuery = null;
            }

            // Restarts only on a real change. Null to "a", "a" to "ab" and "a" to null restart the
            // loader; "a" to "a" and null to null do not.
            if ((fragment.searchQuery != null || tempSearchQuery != null) && (fragment.searchQuery == null || !fragment.searchQuery.equals(tempSearchQuery))) {
                fragment.searchQuery = tempSearchQuery;
                // restartLoader calls onCreateLoader again, which reads the field afresh, and the
                // result of the previous load is discarded.
                fragment.getLoaderManager().restartLoader(0, null, fragment);
            }
        }

        public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        public final void afterTextChanged(Editable editable) {
        }
    }

}
