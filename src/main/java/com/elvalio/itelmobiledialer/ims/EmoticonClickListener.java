/*
 * On a tap, finds the emoticon's position in EmoticonUtils.emoticonList and hands that index to
 * the pad fragment's listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;

// An emoticon of the pad goes to the host by its index in the emoticon list
final class EmoticonClickListener implements View.OnClickListener {
	private final EmoPadFragment fragment;
	private final Emoticon emoticon;

	EmoticonClickListener(EmoPadFragment.EmoAdapter adapter, Emoticon emoticon) {
		this.fragment = adapter.fragment;
		this.emoticon = emoticon;
	}

	@Override
	public void onClick(View view) {
		// indexOf compares with equals, so an emoticon missing from the list gives -1.
		fragment.listener.onEmoticonClick(EmoticonUtils.emoticonList.indexOf(emoticon));
	}
}
