/*
 * Updates the money-transfer input page in response to broadcasts by switching on the intent
 * action. The bank-list action copies the service catalog from the shared static session into the
 * fragment, rebuilds the transaction types, relabels the amount with the session currency and
 * closes the shared progress dialog. The country-list and login-success actions rebuild the
 * country list. The retry action closes the dialog and submits again. Any other action is ignored.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class InputFragmentReceiver extends BroadcastReceiver
{
     final MoneyTransferFragment inputFragment;
    
     InputFragmentReceiver(MoneyTransferFragment fragment)
     {
        inputFragment = fragment;
     }
    
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Log.d("LogMobileMoney", "InputFragment BroadcastReceived for action  : "+intent.getAction());
        if(intent.getAction().equals("bank_list_action"))
        {
            // Both lists come from the single static session, so they reflect whatever catalog the
            // session last received.
            this.inputFragment.serviceTypes = MoneyTransferActivity.session.serviceCatalog.serviceTypes;
            this.inputFragment.serviceAccountTypes = MoneyTransferActivity.session.serviceCatalog.serviceAccountTypes;
            inputFragment.populateTransactionTypes();
            
            // Produces "<amount string> (<currency code>)".
            inputFragment.amountLabel.setText(String.format("%s (%s)", inputFragment.getString(R.string.amount), MoneyTransferActivity.session.currency.code));
            
            if(MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing())
            {
                MoneyTransferSession.progressDialog.dismiss();
            }
        }
        else if(intent.getAction().equals("counrty_list_action"))
        {
            // The list is rebuilt around the saved index. The country is also selected only when a
            // request was pending, and clearing the flag makes that happen once per request.
            MoneyTransferFragment.updateCountries(inputFragment, inputFragment.savedCountryIndex);
            inputFragment.countryAdapter.notifyDataSetChanged();
            if(inputFragment.requestPending)
            {
                MoneyTransferFragment.selectCountry(inputFragment, inputFragment.savedCountryIndex);
                inputFragment.requestPending = false;
            }
        }
        else if(intent.getAction().equals("login_success_action"))
        {
            // After a login the list is rebuilt from index 0 and no country is selected.
            MoneyTransferFragment.updateCountries(inputFragment, 0);
            inputFragment.countryAdapter.notifyDataSetChanged();
        }
        else if(intent.getAction().equals("retry_amount_request_action"))
        {
            // A dialog still showing from the earlier attempt is closed before the transfer is
            // submitted again.
            if(MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing())
            {
                MoneyTransferSession.progressDialog.dismiss();
            }
            inputFragment.submitTransfer();
        }
    }
}
