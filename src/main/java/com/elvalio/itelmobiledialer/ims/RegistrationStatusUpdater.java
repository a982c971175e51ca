/*
 * Sets the background of the activity's registration status view to the drawable given at
 * construction; because it touches a view, it belongs on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class RegistrationStatusUpdater implements Runnable
{
	final int backgroundResId;
	final SendMessageActivity activity;
	RegistrationStatusUpdater(SendMessageActivity activity,int backgroundResId) {
		this.activity=activity;
		this.backgroundResId = backgroundResId;
	}

	@Override
	public final void run() 
	{
		( (ImageView) this.activity.findViewById(R.id.registration_status) ).setBackgroundResource(backgroundResId);
	}
}
