/*
 * Restarts the report fragment's loader 0, so its cursor is queried anew and delivered to the
 * fragment's callbacks.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

// Queries the report's transfers again
final class ReportRefreshRunnable implements Runnable
{
	final ReportFragment fragment;

	ReportRefreshRunnable(ReportFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run()
	{
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}
