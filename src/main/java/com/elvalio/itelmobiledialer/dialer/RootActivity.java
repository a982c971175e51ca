/*
 * Sets up the tabbed main screen and ties the dialer's lifetime to it. onCreate registers the
 * command receiver with the local broadcast manager and starts SIPProvider before building the
 * tabs, and onDestroy undoes both before super.onDestroy. All of the call helpers end in
 * SIPProvider.call.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The launcher: the app's tabs, the dialer's command receiver and the SIP registration
public class RootActivity extends TabActivity
{
	/**
	 * One instance lives as long as the activity, so onDestroy unregisters the same receiver that
	 * onCreate registered.
	 */
	private final ITelMobileDialerGUI dialerGUI = new ITelMobileDialerGUI();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerGUI, new IntentFilter(ITelMobileDialerGUI.ACTION));
		SIPProvider.start(this);
		// the tabs come after start: they read SIPProvider.getConfig()
		addTab(R.string.tab_calllog, CallLogActivity.class);
		addTab(R.string.tab_phonebook, PhoneBookActivity.class);
		addTab(R.string.tab_ims, IMSFragmentActivity.class);
		addTab(R.string.tab_money, MoneyTransferActivity.class);
	}

	void addTab(int label, Class<? extends Activity> activity)
	{
		TabHost tabs = getTabHost();
		// The tab's tag is the activity's simple class name, such as CallLogActivity, and each tab
		// hosts its own activity started from the intent.
		tabs.addTab(tabs.newTabSpec(activity.getSimpleName()).setIndicator(getString(label)).setContent(new Intent(this, activity)));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGUI);
		SIPProvider.stop();
		super.onDestroy();
	}

	// Places a VoIP call to the number
	public void call(String number)
	{
		SIPProvider.call(number);
	}

	/**
	 * makeCall and onNumberSelected are aliases that both lead to call.
	 */
	public void makeCall(String number)
	{
		call(number);
	}

	public void onNumberSelected(String number)
	{
		call(number);
	}

	// Back from a tab leaves the app as Back on a home screen does
	public void handleBackPressed()
	{
		// The true argument moves the task back even when this activity is not the task's root.
		moveTaskToBack(true);
	}
}
