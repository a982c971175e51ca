/*
 * Sets a call log row's contact image for one phone number. It fetches the photo through
 * ContactLookup once per number and reuses the adapter's photos cache after that.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class PhotoLookupRunnable implements Runnable {

	final String number;
	final CallLogListFragment.ViewHolder holder;
	final CallLogListFragment.CallLogAdapter adapter;

	PhotoLookupRunnable(CallLogListFragment.CallLogAdapter adapter, String number, CallLogListFragment.ViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public final void run() {
		Bitmap bitmap;
		if (!this.adapter.photos.containsKey(this.number)) {

			bitmap = ContactLookup.getContactPhoto(this.adapter.getFragment().getActivity(), this.number);

			this.adapter.photos.put(this.number, bitmap);
		} else {
			bitmap = this.adapter.photos.get(this.number);
		}
		// A null bitmap, whether fresh or cached, shows the no-image placeholder.
		if (bitmap == null) {
			this.holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		} else {
			this.holder.contactImage.setImageBitmap(bitmap);
		}
	}
}
