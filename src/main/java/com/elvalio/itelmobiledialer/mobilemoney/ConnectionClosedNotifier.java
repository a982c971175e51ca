/*
 * When run, shows a short toast with the connection-closed alert text in the activity of the
 * fragment held by the given submit task; it keeps no other state.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ConnectionClosedNotifier implements Runnable
{
    final MoneyTransferFragment.SubmitTransferTask owner;

    ConnectionClosedNotifier(MoneyTransferFragment.SubmitTransferTask task)
    {
        this.owner = task;
    }
    
    @Override
    public final void run()
    {
        Toast.makeText(owner.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
