/*
 * Cursor loader whose background load reads CallLogDatabase's getTransactions instead of querying
 * a content provider.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// Loads the stored transfers, newest first
final class CursorLoaderTask extends CursorLoader
{
	CursorLoaderTask(ReportFragment fragment, Context context)
	{
		// The fragment argument is not kept; only the context reaches the loader.
		super(context);
	}

	@Override
	public Cursor loadInBackground()
	{
		return CallLogDatabase.getInstance(getContext()).getTransactions();
	}
}
