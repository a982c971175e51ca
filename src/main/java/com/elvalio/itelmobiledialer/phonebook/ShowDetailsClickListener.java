/*
 * Handles a tap on a number row of the details screen. It reads the row's ShowDetailsRowTag,
 * stores the number with every non-digit removed ("+1 (23) 456" becomes "123456"), shows the
 * options layout and stops the details view from taking clicks.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

final class ShowDetailsClickListener implements View.OnClickListener {

    final ShowDetailsActivity.ShowDetailsListener host;

    ShowDetailsClickListener(ShowDetailsActivity.ShowDetailsListener showDetailsListener) {
        this.host = showDetailsListener;
    }

    @Override
    public final void onClick(View v) {
        ShowDetailsActivity.ShowDetailsRowTag rowTag = (ShowDetailsActivity.ShowDetailsRowTag) v.getTag();
        host.activity.phoneNumber = rowTag.number.replaceAll("\\D", "");
        host.activity.optionsLayout.setVisibility(View.VISIBLE);
        host.activity.detailsView.setClickable(false);
    }
}
