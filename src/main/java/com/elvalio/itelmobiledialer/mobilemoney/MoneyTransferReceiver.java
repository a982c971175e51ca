/*
 * Receives the money transfer broadcasts for the activity and moves the flow forward according to
 * the action string. After login it checks pending transactions and picks up the country list. The
 * country-list action refreshes transferItems and shows the input page. The amount action stores
 * the server's transfer quote and then opens the confirmation page or shows an error. The transfer
 * action writes the result to CallLogDatabase, reports it and resets the shared session and
 * transfer state, all held in static fields of MoneyTransferActivity, MoneyTransferSession and the
 * fragments.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.TransactionRecord;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class MoneyTransferReceiver extends BroadcastReceiver {
    MoneyTransferReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());
        // Actions are matched as exact string literals, so a sender must use these same spellings.
        if (intent.getAction().equals("login_success_action"))
        {
            // Pending ids come from the local database. When there are none, the loading dialog is
            // closed here because no status request will follow.
            String pendingIds[] = CallLogDatabase.getInstance(activity).getPendingTransactionIds();
            if (pendingIds.length > 0)
                activity.checkPendingStatus(pendingIds);
            else
                MoneyTransferSession.progressDialog.dismiss();
            // The country list is appended only when it is non-null, and duplicate entries are not
            // filtered out.
            if (MoneyTransferActivity.session.countryList != null)
                activity.transferItems.addAll(MoneyTransferActivity.session.countryList);
        } else
        if (intent.getAction().equals("counrty_list_action"))
        {
            MoneyTransferSession.progressDialog.dismiss();
            // An existing list is refilled in place, so any holder of that list object sees the
            // new items; when there is no list, the session's list object itself is taken over.
            if (activity.transferItems != null)
            {
                activity.transferItems.clear();
                activity.transferItems.addAll(MoneyTransferActivity.session.countryList);
            } else
            {
                activity.transferItems = MoneyTransferActivity.session.countryList;
            }
            activity.showInputFragment();
        } else
        if (intent.getAction().equals("amount_action"))
        {
            MoneyTransferSession.progressDialog.dismiss();
            // Copying transferResponse into transferState hands the quote to the confirmation
            // fragment, which reads totalCost, smsCost and message from it.
            MoneyTransferFragment.sessionActive = false;
            MoneyTransferActivity.transferState = MoneyTransferActivity.session.transferResponse;
            // Status "0" closes the input page's dialog and opens the confirmation page. For any
            // other status a non-empty server message is shown as it is, and only an empty message
            // falls back to a text chosen from the code.
            if ("0".equals(MoneyTransferActivity.transferState.statusCode))
            {
                if (MoneyTransferFragment.progressDialog != null)
                {
                    MoneyTransferFragment.progressDialog.dismiss();
                    MoneyTransferFragment.progressDialog = null;
                }
                activity.showConfirmFragment();
            } else
            if (MoneyTransferActivity.transferState.message.length() > 0)
            {
                MoneyTransferActivity.showConfirmDialog(activity, MoneyTransferActivity.transferState.message, false);
            } else
            {
                // map the server status code to an error message
                int errorIndex = 2;
                // The status string is first mapped to an index, then the index to a string
                // resource. Codes -8, -9, -2, -4 and -5 each get their own text; -10 keeps the
                // starting index 2 and gives invalid_amount; -1 becomes 6 and any other code
                // becomes -1, and both end at unknown_error. For example "-2" gives index 3 and
                // the low_balance text.
                switch (MoneyTransferActivity.transferState.statusCode)
                {
                case "-1":
                    errorIndex = 6;
                    break;

                case "-2":
                    errorIndex = 3;
                    break;

                case "-4":
                    errorIndex = 4;
                    break;

                case "-5":
                    errorIndex = 5;
                    break;

                case "-8":
                    errorIndex = 0;
                    break;

                case "-9":
                    errorIndex = 1;
                    break;

                case "-10":
                    break;

                default:
                    errorIndex = -1;
                    break;
                }
                String message;
                switch (errorIndex)
                {
                case 0:
                    message = activity.getString(R.string.amount_is_too_low);
                    break;

                case 1:
                    message = activity.getString(R.string.amount_is_too_high);
                    break;

                case 2:
                    message = activity.getString(R.string.invalid_amount);
                    break;

                case 3:
                    message = activity.getString(R.string.low_balance);
                    break;

                case 4:
                    message = activity.getString(R.string.agent_low_balance);
                    break;

                case 5:
                    message = activity.getString(R.string.agent_rate_not_found);
                    break;

                default:
                    message = activity.getString(R.string.unknown_error);
                    break;
                }
                MoneyTransferActivity.showConfirmDialog(activity, message, false);
            }
        } else
        if (intent.getAction().equals("money_transfer_action"))
        {
            MoneyTransferSession.progressDialog.dismiss();
            // A result is recorded only when both the last result and transferData are present;
            // otherwise the session is just disconnected.
            if (MoneyTransferActivity.session.lastResult != null && MoneyTransferActivity.transferData != null)
            {
                // A result with an empty record id is neither inserted nor updated. The record id
                // and result code are read with Integer.parseInt, which throws
                // NumberFormatException on text that is not a number.
                if (!MoneyTransferActivity.session.lastResult.recordId.equals(""))
                {
                    TransactionRecord record = new TransactionRecord(Integer.parseInt(MoneyTransferActivity.session.lastResult.recordId), MoneyTransferActivity.transferData.transactionNumber, MoneyTransferActivity.transferData.amount, Integer.parseInt(MoneyTransferActivity.session.lastResult.resultCode), System.currentTimeMillis());
                    // A non-empty transaction number inserts the full record; an empty one only
                    // updates the result code of the stored row with that id.
                    if (!MoneyTransferActivity.transferData.transactionNumber.equals(""))
                        CallLogDatabase.getInstance(activity).insertTransaction(record);
                    else
                        CallLogDatabase.getInstance(activity).updateTransaction(Integer.parseInt(MoneyTransferActivity.session.lastResult.recordId), Integer.parseInt(MoneyTransferActivity.session.lastResult.resultCode));
                }
                Log.d("dev_money", MoneyTransferActivity.session.lastResult.recordId + " : " + MoneyTransferActivity.session.lastResult.resultCode);
                // Result code 2 leaves the processing dialog up, and PasswordTimeoutRunnable can
                // later replace it with the check-later alert. Any other code, when the dialog
                // exists, closes it, clears the pending flag, disconnects the session and shows
                // the server's message.
                if (Integer.parseInt(MoneyTransferActivity.session.lastResult.resultCode) != 2 && MoneyTransferConfirmationFragment.progressDialog != null)
                {
                    MoneyTransferConfirmationFragment.progressDialog.dismiss();
                    MoneyTransferConfirmationFragment.progressDialog = null;
                    MoneyTransferActivity.dialerLoginPending = false;
                    MoneyTransferActivity.session.disconnect();
                    MoneyTransferActivity.showConfirmDialog(activity, MoneyTransferActivity.session.lastResult.resultMessage, true);
                }
                // The shared state is wiped for every result, code 2 included, so the next
                // transfer starts with an empty session and empty transferData.
                MoneyTransferActivity.transferState.clear();
                MoneyTransferActivity.session.countryList = null;
                MoneyTransferActivity.session.currency = null;
                MoneyTransferActivity.session.transferResponse = null;
                MoneyTransferActivity.session.lastResult = null;
                MoneyTransferActivity.transferData.clear();
            } else
            {
                MoneyTransferActivity.session.disconnect();
            }
        }
    }

    final MoneyTransferActivity activity;
}
