/*
 * Fills a call-log row's name and number fields for one phone number and runs later through the
 * fragment's handler. The name comes from the adapter's nameCache or, on first use, from
 * ContactLookup, and it is cached even when null.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class NameLookupTask implements Runnable {
    final CallLogFragment2.CallLogAdapter adapter;
    final String number;
    final CallLogFragment2.ViewHolder holder; // Is being held by View.getTag();

    NameLookupTask(CallLogFragment2.CallLogAdapter adapter, String number, CallLogFragment2.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public void run() {
        String name;
        if (!adapter.nameCache.containsKey(number)) {
            name = ContactLookup.getContactName(adapter.fragment.getActivity(), number);
            adapter.nameCache.put(number, name);
        } else
            name = adapter.nameCache.get(number);

        // With no contact name, the number moves into the name field and the number field shows
        // the localized "unknown" text.
        if (name == null || name.equals("")) {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        }
    }
}
