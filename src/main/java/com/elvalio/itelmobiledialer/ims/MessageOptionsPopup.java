/*
 * Builds the copy, delete and forward popup for a message from ims_popup_options_layout. Each
 * button gets a listener that receives this popup, so those listeners can reach its context, its
 * messageDb handle and dismiss(). The popup sizes itself to its content and closes when the user
 * touches outside it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

public final class MessageOptionsPopup extends PopupWindow {
	
	public Context context;
	public View contentView;
	public Button copyButton;
	public Button deleteButton;
	public Button forwardButton;
	CallLogDatabase messageDb;

	public MessageOptionsPopup(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.ims_popup_options_layout, null);
		setContentView(contentView);
		
		// The database handle is package-visible so MessageDeleteListener can use it through the
		// popup.
		messageDb = CallLogDatabase.getInstance(this.context);
		copyButton = (Button)contentView.findViewById(R.id.im_popup_me_copy_textview);
		deleteButton = (Button)contentView.findViewById(R.id.im_popup_me_delete_textview);
		forwardButton = (Button)contentView.findViewById(R.id.im_popup_me_forward_textview);
		// Set height and width explicitly for the popup
		setHeight(LayoutParams.WRAP_CONTENT);
		setWidth(LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		// On older platform versions a PopupWindow needs a background drawable before outside
		// touches and the back key will dismiss it, so an empty BitmapDrawable is set.
		setBackgroundDrawable(new BitmapDrawable());
		copyButton.setOnClickListener(new PopupCopyListener(this));
		deleteButton.setOnClickListener(new MessageDeleteListener(this));
		forwardButton.setOnClickListener(new PopupForwardListener(this));
	}
	
}
