/*
 * Validates the transfer form when the submit view is clicked. The form is valid only with at
 * least one transaction type, a non-empty account number and a non-empty, parseable, nonzero
 * amount. The entered texts are copied into the fragment's fields whether or not they pass. A
 * valid form is submitted at once over a connected session, or reconnected first. An invalid one
 * flags a single field, moves focus there and shows a toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class InputSubmitListener implements View.OnClickListener
{
    final MoneyTransferFragment inputFragment;

    InputSubmitListener(MoneyTransferFragment fragment)
    {
        this.inputFragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        boolean inputValid = true;

        // An empty type list makes the form invalid from the start. Every later check can only
        // clear inputValid and never sets it back to true.
        inputValid = (inputFragment.transactionTypes.size()==0)? false: true;
        // The account number is stored on the fragment even when the form fails, because the error
        // branches below test its length.
        inputFragment.accountNumber = inputFragment.transactionNumberInput.getText().toString(); 
        if(inputFragment.accountNumber.length()==0)
        {
            inputValid = false;
        }
        
                
        // The amount text is likewise stored before it is checked, because the error branches test
        // whether it is empty.
        inputFragment.amountText = inputFragment.amountInput.getText().toString();
        if (inputFragment.amountText.length() == 0)
        {
            inputValid = false;
        }
        else
        {
            try
            {
                // "12.5" sets amountState to 1, "0" or "0.00" sets it to 0, and "abc" throws
                // and sets -1. amountState is read only by the error branches below.
                float amount = Float.parseFloat(inputFragment.amountText);

                // The comparison is exact on the parsed float, so "0", "0.000" and "-0" all count
                // as zero, while "0.0000001" parses to a nonzero value and passes.
                boolean zeroCheck = (amount == 0) ? true : false;
                // This keeps any earlier failure, for example a missing account number, and adds a
                // failure for a zero amount.
                inputValid = (inputValid && !zeroCheck)? true: false;
                if (zeroCheck)
                {
                    inputFragment.amountState = 0;
                }
                else
                {
                    inputFragment.amountState = 1;
                }
            }
            catch (NumberFormatException numberFormatException)
            {
                inputValid = false;
                inputFragment.amountState = -1;
            }
        }

        // notificationNumber is stored without any check and may be empty.
        inputFragment.notificationNumber = inputFragment.notificationNumberInput.getText().toString();
        
        if (inputValid)
        {
            // With a connected session the transfer is submitted directly; otherwise
            // reconnectAndSubmit logs in on a new connection and the submit is retried.
            if (MoneyTransferActivity.session.isConnected())
            {
                inputFragment.submitTransfer();
            }
            else
            {
                MoneyTransferFragment.reconnectAndSubmit(inputFragment);
            }
        }
        else
        {
            // Branches follow the validation order, so only the first failing field is flagged,
            // and each branch resets the other fields' backgrounds. Every invalid input reaches
            // exactly one branch. The amountState tests are reached only with non-empty amount
            // text, so the index was set during this click.
            if(inputFragment.transactionTypes.size() == 0)
            {
                // An empty type list is reported first even when the other fields are also blank.
                // Only the spinner gets the error background.
                inputFragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.transactionTypeSpinner.requestFocus();
                
                inputFragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.showToastNotice(inputFragment.getString(R.string.not_available));
            }
            else if(inputFragment.accountNumber.length() == 0)
            {
                // The type check passed, so the spinner's error background from an earlier click
                // is cleared here.
                inputFragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);

                inputFragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.accountNumberHolder.requestFocus();
                
                inputFragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.showToastNotice(inputFragment.getString(R.string.give_account_number));
            }
            else if(inputFragment.amountText.length() == 0)
            {
                inputFragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);

                inputFragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amountInput.requestFocus();
                inputFragment.showToastNotice(inputFragment.getString(R.string.give_amount));
            }
            else if (inputFragment.amountState == 0)
            {
                // The zero and unparseable branches mark the amount field the same way and differ
                // only in the toast text.
                inputFragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                
                inputFragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amountInput.requestFocus();
                inputFragment.showToastNotice(inputFragment.getString(R.string.zero_amount_alert));
            }
            else if (inputFragment.amountState == -1)
            {
                inputFragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                
                inputFragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amountInput.requestFocus();
                inputFragment.showToastNotice(inputFragment.getString(R.string.invalid_amount));
            }
        }
    }
}
