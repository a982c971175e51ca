/*
 * Hosts the money-transfer screens and swaps three pages in one container: the report page, the
 * input page and the confirmation page. The shared session, transfer state and transfer data are
 * kept in static fields, so other classes reach them through this class. The local-broadcast
 * receivers for registration and splash live from onCreate to onDestroy. The transfer receiver is
 * registered only between onResume and onPause. Each background task connects the session if it is
 * not connected, checks again and sends a request, or on failure dismisses the shared progress
 * dialog and posts a notice runnable to the UI handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity
{
    /**
     * Spinner positions for the input page; showReportFragment resets all three to 0.
     */
    public int transactionTypePosition;
    public int countryPosition;
    public int accountTypePosition;
    /**
     * currentTag names the page last switched to, and previousTag the one before it. previousTag
     * stays "" until the second switch, and ReportFragment relies on that to detect the first
     * display.
     */
    public String currentTag = "";
    public String previousTag = "";

    AlertDialog.Builder alertBuilder;
    AlertDialog.Builder confirmDialogBuilder;

    private ReportFragment reportFragment;
    private MoneyTransferFragment inputFragment;
    private MoneyTransferConfirmationFragment confirmFragment;
    /**
     * Holds the last transaction committed by a show method; each switch replaces it.
     */
    FragmentTransaction pendingTransaction;

    /**
     * Created in onCreate, so it posts to the thread that runs onCreate. The background tasks use
     * it to get their notices off the worker thread.
     */
    Handler uiHandler;

    // Receivers
    private BroadcastReceiver transferReceiver = new MoneyTransferReceiver(this);
    
    BroadcastReceiver splashReceiver = new SplashReceiver(this);
    private DialerLoginTask loginTask = new DialerLoginTask();
    private BankListTask bankListTask = new BankListTask();
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    // Session Data
    public static boolean dialerLoginPending;
    /**
     * The static fields are replaced on every onCreate, so a new activity instance starts with
     * fresh transfer state and data.
     */
    public static MoneyTransferSession session;
    public static MoneyTransferState transferState;
    public static MoneyTransferData transferData;
    public ArrayList<TransferItem> transferItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize Session
        session = MoneyTransferSession.getInstance(this);
        transferState = new MoneyTransferState();
        transferData = new MoneyTransferData();

        uiHandler = new Handler();
        transferItems = new ArrayList<TransferItem>();
        // The layout has to be set before showReportFragment, which needs the page container, and
        // before setInfoText and setRegistrationStatus, which look up views in it.
        setContentView(R.layout.money_transfer_container);

        reportFragment = new ReportFragment();
        inputFragment = new MoneyTransferFragment();
        confirmFragment = new MoneyTransferConfirmationFragment();

        // On the first call previousTag becomes "" and currentTag becomes the report tag. This is
        // the state ReportFragment.onCreate checks to start the pending-status check.
        showReportFragment();

        // Broadcast Receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dialpadReceiver, new IntentFilter(SIPProvider.REGISTRATION_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.splashReceiver, new IntentFilter("splash_intent"));

        setInfoText(ITelMobileDialerGUI.infoText);
        setRegistrationStatus(SIPProvider.registered);
        // Without VOIP the indicator is hidden but still keeps its space in the layout.
        if(!SIPProvider.getConfig().VOIP){findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);}
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("counrty_list_action");
        intentFilter.addAction("login_success_action");
        intentFilter.addAction("amount_action");
        intentFilter.addAction("money_transfer_action");
        // This uses the global broadcast registry, unlike the local receivers in onCreate, so it
        // has to be removed with the plain unregisterReceiver in onPause.
        registerReceiver(transferReceiver, intentFilter);
        
        Log.v("LogMobileMoney", "onResume-Activity");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The session is disconnected before the local receivers are removed. It is static, so any
        // other holder of it sees it disconnected.
        session.disconnect();
        // Both were registered with the local-broadcast registry
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
        // caught here so that onPause still completes.
        try {unregisterReceiver(transferReceiver);} catch (IllegalArgumentException e) {e.printStackTrace();}
    }

    public final void showReportFragment()
    {
        Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + reportFragment.isAdded());
        try
        {
            // All spinner positions reset to 0 on every call, even when the report page is already
            // shown.
            countryPosition = transactionTypePosition = accountTypePosition = 0;
            // When the page is already added, nothing is replaced and the tags stay the same, so
            // showing the current page again leaves previousTag unchanged.
            if (!reportFragment.isAdded())
            {
                previousTag = currentTag;
                currentTag = "MoneyTransferReportFragment";
                pendingTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment");
                // A commit after the state has been saved throws IllegalStateException. The catch
                // below logs it and leaves the current page in place.
                pendingTransaction.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void showInputFragment()
    {
        Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + inputFragment.isAdded());
        try
        {
            if (!inputFragment.isAdded())
            {
                previousTag = currentTag;
                currentTag = "MoneyTransferInputFragment";
                pendingTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment");
                pendingTransaction.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void showConfirmFragment()
    {
        Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + confirmFragment.isAdded());
        try
        {
            if (!confirmFragment.isAdded())
            {
                previousTag = currentTag;
                currentTag = "MoneyTransferConfirmFragment";
                pendingTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment");
                pendingTransaction.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void checkPendingStatus(String[] transactionIds)
    {
        // A new task is created on every call, since an AsyncTask instance can be executed only
        // once.
        new LoadAccountsTask(this, transactionIds).execute("");
    }
    
    public final void sendDialerLoginRequest()
    {
        Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
        // A fresh LoadDataTask is created for each request for the same reason, since a single
        // task cannot be run twice.
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }
    @Override
    public void onBackPressed()
    {
        // Back steps down one page: from confirmation to input, from input to report, and from
        // report it leaves the activity. When no tagged page is visible, the press does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");
        if (fragment != null)
        {
            if (fragment.isVisible())
            {
                showInputFragment();
                return;
            }
        }
        fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
        if (fragment != null)
        {
            if (fragment.isVisible())
            {
                showReportFragment();
                return;
            }
        }
        fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
        if (fragment != null)
        {
            if (fragment.isVisible())
            {
                super.onBackPressed();
            }
        }
    }
    
    /**
     * Needs setContentView first.
     */
    public final void setInfoText(String text)
    {
        TextView domainText = (TextView) findViewById(R.id.info);
        domainText.setText(text);
    }
    
    public final void setRegistrationStatus(boolean status)
    {
        // true selects the active drawable and false the inactive one, applied as the indicator's
        // background.
        int drawable = status? R.drawable.active: R.drawable.inactive;
        findViewById(R.id.registration_status).setBackgroundResource(drawable);
    }

    // Non-cancelable message dialog whose button handler receives the given flag
    static void showConfirmDialog(MoneyTransferActivity activity, String message, boolean success)
    {
        activity.confirmDialogBuilder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new ConfirmDialogClickListener(activity, success));
        activity.confirmDialogBuilder.setCancelable(false);
        activity.confirmDialogBuilder.show();
    }

    static void showAlertDialog(MoneyTransferActivity activity, String message)
    {
        // Unlike showConfirmDialog, the builder keeps its default and the dialog can be cancelled.
        activity.alertBuilder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new AlertDialogClickListener(activity));
        activity.alertBuilder.show();
    }
    
    final class DialerLoginTask extends AsyncTask<Object, Object, Object>
    {
        MoneyTransferActivity getActivity() {return MoneyTransferActivity.this;}

        @Override
        protected Object doInBackground(Object... params)
        {
            if(!session.isConnected())
            {
                session.connect();
            }
            
            // The connection is checked again after connect(), because connecting can fail and
            // leave the session disconnected.
            if(session.isConnected())
            {
                sendDialerLoginRequest();
            }
            else
            {
                MoneyTransferSession.progressDialog.dismiss();
                // The notice is posted to the UI handler instead of being shown from the worker
                // thread that runs doInBackground.
                uiHandler.post(new ConnectionClosedNoticeRunnable(this));
            }
            
            return null;
        }
        
    }
    
    /**
     * Same connect-and-recheck flow as DialerLoginTask, but requests the countries with the user
     * name only (the stored password is added) and reports failure with a toast runnable.
     */
    final class BankListTask extends AsyncTask<Object, Object, Object>
    {
        MoneyTransferActivity getActivity() {return MoneyTransferActivity.this;}

        @Override
        protected Object doInBackground(Object... params)
        {
            if(!session.isConnected())
            {
                session.connect();
            }
            
            if(session.isConnected())
            {
                TransferRequester.requestCountries(session.getSessionId(), MoneyTransferSession.userName);
            }
            else
            {
                MoneyTransferSession.progressDialog.dismiss();
                uiHandler.post(new ConnectionClosedToastRunnable(this));
            }
            
            return null;
        }
    }
    
    final class LoadDataTask extends AsyncTask<Object, Object, Object>
    {
        MoneyTransferActivity getActivity() {return MoneyTransferActivity.this;}

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()){MoneyTransferSession.progressDialog.dismiss();}
            // onPreExecute runs on the UI thread, so the shared dialog can be closed and replaced
            // here. Only one progress dialog is kept in the static field at a time.
            MoneyTransferSession.progressDialog   = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
            MoneyTransferSession.progressDialog.setCancelable(true);
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            if(!session.isConnected())
            {
                session.connect();
            }
            
            if(session.isConnected())
            {
                // This overload also passes the stored password, unlike BankListTask's request.
                TransferRequester.requestCountries(session.getSessionId(), MoneyTransferSession.userName, MoneyTransferSession.password);
            }
            
            else
            {
                MoneyTransferSession.progressDialog.dismiss();
                // A failure here is reported with the alert runnable, while the other tasks use
                // the toast and notice runnables.
                uiHandler.post(new ConnectionClosedAlertRunnable(this));
            }
            return null;
        }
    }
}
