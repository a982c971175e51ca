/*
 * Sets a call-log row's contact picture from a lookup by phone number, run on the handler after
 * the row is bound. Photos go into the adapter's photo cache, so each number is looked up once per
 * adapter.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ContactPhotoTask implements Runnable {
    final CallLogFragment.CallLogAdapter adapter;
    final String number;
    final CallLogFragment.CallLogViewHolder holder;

    ContactPhotoTask(CallLogFragment.CallLogAdapter adapter, String number,
                     CallLogFragment.CallLogViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public final void run() {
        Bitmap photo = null;
        // containsKey tells a cached null apart from a number never looked up, so numbers without
        // a photo are not queried again.
        if (!adapter.photoCache.containsKey(number)) {
            photo = ContactLookup.lookupPhoto(adapter.fragment.getActivity(),
                    number);
            adapter.photoCache.put(number, photo);
        } else {
            photo = adapter.photoCache.get(number);
        }
        // A missing photo shows the placeholder picture, which also replaces any image left from a
        // recycled row.
        if (photo == null) {
            holder.contactImage
                    .setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            holder.contactImage.setImageBitmap(photo);
        }
    }
}
