/*
 * Starts SendMessageActivity from the clicked view's context, passing "number" for a one-to-one
 * row or "groupid" plus the members under "selectednumbers" for a group row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// Opens the chat of a history row: the group with its members, or the one-to-one chat
final class HistoryItemClickListener implements View.OnClickListener {
	private final String groupId;
	private final String number;

	HistoryItemClickListener(ImsHistoryFragment.HistoryAdapter adapter, long rowId, String groupId, String number) {
		this.groupId = groupId;
		this.number = number;
	}

	@Override
	public void onClick(View view) {
		Context context = view.getContext();
		Intent intent = new Intent(context, SendMessageActivity.class);
		// A null groupId marks a one-to-one conversation, the same test the check listener uses.
		if (groupId == null)
			intent.putExtra("number", number);
		else
			intent.putExtra("groupid", groupId).putExtra("selectednumbers", CallLogDatabase.getInstance(context).getGroupMembers(groupId));
		context.startActivity(intent);
	}
}
