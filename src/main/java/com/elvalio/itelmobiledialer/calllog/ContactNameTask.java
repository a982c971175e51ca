/*
 * Fills a call-log row's name and number lines from a contact lookup by phone number, run on the
 * handler after the row is bound. Results go into the adapter's name cache, so each number is
 * looked up once per adapter.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ContactNameTask implements Runnable {
    final CallLogFragment.CallLogAdapter adapter;
    final String number;
    final CallLogFragment.CallLogViewHolder holder;

    ContactNameTask(CallLogFragment.CallLogAdapter adapter, String number,
                    CallLogFragment.CallLogViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public final void run() {
        String name = "";
        // Empty and null results are cached too, so a number with no contact is not looked up
        // again.
        if (!adapter.nameCache.containsKey(number)) {
            name = ContactLookup.lookupName(adapter.fragment.getActivity(),
                    number);
            adapter.nameCache.put(number, name);
        } else {
            name = adapter.nameCache.get(number);
        }

        // With no name, the number moves to the name line and the unknown string takes the number
        // line.
        if (name == null || name.equals("")) {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        }
    }
}
