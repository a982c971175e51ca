/*
 * Spinner listener that stores the chosen country's position in the fragment, then has the
 * fragment request that country's services.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

// A country is chosen: its services are requested
final class CountrySelectedListener implements AdapterView.OnItemSelectedListener
{
	final MoneyTransferFragment fragment;

	CountrySelectedListener(MoneyTransferFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Stored before selectCountry runs, so the fragment already holds the new index during
		// that call.
		fragment.savedCountryIndex = position;
		MoneyTransferFragment.selectCountry(fragment, position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
