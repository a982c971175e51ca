package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class SideIndexTouchListener implements View.OnTouchListener {
    final ContactsListFragment fragment;

    SideIndexTouchListener(ContactsListFragment contactsListFragment) {
        this.fragment = contactsListFragment;
    }


    public final boolean onTouch(View v, MotionEvent event) {

        // These coordinates are relative to the side index, whose height scrollToSection divides
        // into sections.
        ContactsListFragment.touchX = event.getX();
        ContactsListFragment.touchY = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
        }

        // scroll the list to the touched section
        fragment.scrollToSection();

        // if finger is removed, make scroll text invisible and restore the normal sideIndex background
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // make text invisible
            fragment.scrollText.setVisibility(View.INVISIBLE);
            // restore normal background
            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }

        // Every event also goes to sideIndexGestures, and its result decides whether later events
        // of the gesture arrive here.
        return fragment.sideIndexGestures.onTouchEvent(event);
    }
}
