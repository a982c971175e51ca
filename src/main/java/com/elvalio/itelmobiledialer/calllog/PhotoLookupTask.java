/*
 * Sets a call-log row's contact picture for one phone number and runs later through the fragment's
 * handler. The bitmap comes from the adapter's photoCache or, on first use, from ContactLookup.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class PhotoLookupTask implements Runnable {
    final CallLogFragment2.CallLogAdapter adapter;
    final String number;
    final CallLogFragment2.ViewHolder holder; // Is being held by View.getTag();

    PhotoLookupTask(CallLogFragment2.CallLogAdapter adapter, String number, CallLogFragment2.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public void run() {
        Bitmap photo = null;

        // A null result is cached too, so a number with no photo is looked up only once per
        // adapter.
        if (!adapter.photoCache.containsKey(number)) {
            photo = ContactLookup.getContactPhoto(adapter.fragment.getActivity(), number);
            adapter.photoCache.put(number, photo);
        } else
            photo = adapter.photoCache.get(number);

        // Rows without a photo get the placeholder image.
        if (photo == null)
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            holder.contactImage.setImageBitmap(photo);
    }
}
