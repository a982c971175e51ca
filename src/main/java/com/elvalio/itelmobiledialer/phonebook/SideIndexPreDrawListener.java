/*
 * Rebuilds the side index of ContactsListFragment just before a frame is drawn, once for each
 * setting of the shared needsSideIndexDraw flag. It runs its own synchronous contacts query, and
 * like loader 0 it uses the filter URI when the search field has text. The query reads only ids
 * and names. The resulting sections go to the side index, after which the floating letter is
 * hidden and the normal index background is restored.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ContactsListFragment fragment;

    SideIndexPreDrawListener(ContactsListFragment contactsListFragment) {
        this.fragment = contactsListFragment;
    }

    public final boolean onPreDraw() {
        if (ContactsListFragment.needsSideIndexDraw) {
            // Cleared first, so one request triggers one query rather than one per frame.
            ContactsListFragment.needsSideIndexDraw = false;
            Log.d("PhonebookDebug", "On Pre draw drawSideIndex " + ContactsListFragment.needsSideIndexDraw);

            Cursor cursor;
            if (fragment.searchText.getText().toString().equals("")) {
                Log.d("PhonebookDebug", "empty search text");
                Context context = ContactsListFragment.appContext;
                Uri contentUri = Contacts.CONTENT_URI;

                String[] projection = {
                        Contacts._ID,
                        Contacts.DISPLAY_NAME
                };

                String selection = Contacts.HAS_PHONE_NUMBER + " = '1'";

                // The query runs on the drawing thread during the pre-draw pass.
                cursor = context.getContentResolver().query(contentUri, projection, selection, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            } else {
                Log.d("PhonebookDebug", "nonempty search text");
                Context context = ContactsListFragment.appContext;
                String searchText = fragment.searchText.getText().toString();
                // The search text is encoded as a single path segment of the filter URI.
                Uri contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchText));

                String[] projection = {
                        Contacts._ID,
                        Contacts.DISPLAY_NAME
                };

                String selection = Contacts.HAS_PHONE_NUMBER + " = '1'";

                cursor = context.getContentResolver().query(contentUri, projection, selection, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }

            // initialize sideindex
            if (cursor != null) {

                // set the sections to the sideIndex
                fragment.sideIndex.setSections(CustomLinearLayout.buildSections(cursor,
                        Contacts.DISPLAY_NAME));
                fragment.scrollText.setVisibility(View.INVISIBLE);

                fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                // This cursor belongs to this method, unlike the loader's, so it is closed once
                // the sections are built.
                cursor.close();
            }
        }
        // Returning true lets the frame be drawn.
        return true;
    }
}
