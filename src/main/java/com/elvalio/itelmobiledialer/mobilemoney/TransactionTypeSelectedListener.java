/*
 * Spinner listener that maps the chosen position to the fragment's transactionTypes entry. It then
 * has the fragment list that type's account types.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

// A transaction type is chosen: its account types are listed
final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener
{
	final MoneyTransferFragment fragment;

	TransactionTypeSelectedListener(MoneyTransferFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes transactionTypes directly, so that list must match the spinner's
		// items in order and size.
		MoneyTransferFragment.updateAccountTypes(fragment, fragment.transactionTypes.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
