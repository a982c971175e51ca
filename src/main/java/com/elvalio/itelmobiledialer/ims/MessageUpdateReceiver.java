/*
 * Applies broadcast updates to an open SendMessageActivity. A presence status in the extras
 * changes the presence icon; otherwise the first recognised key updates the balance, registration
 * indicator, group id, group name, members, membership or pending photo list. It reads and writes
 * the activity's fields and the static group id directly, so it relies on that activity still
 * being alive.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class MessageUpdateReceiver extends BroadcastReceiver
{
	final SendMessageActivity activity;

	MessageUpdateReceiver(SendMessageActivity activity)
	{
		this.activity=activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			// A missing status yields -1, which routes the intent to the keyed updates below; a
			// bundle that carries a status never reaches them.
			final int status = bundle.getInt("status_changed",-1);
			if(status!=-1)
			{
				// Status codes map to icons: 1 online, 2 busy, 3 away, 4 offline; any other value,
				// for example 5, leaves the icon unchanged.
				if(status==1)
				{
					activity.presenceIcon.setImageResource(android.R.drawable.presence_online);
				}
				else if(status==4)
				{
					activity.presenceIcon.setImageResource(android.R.drawable.presence_offline);
				}
				else if(status==2)
				{
					activity.presenceIcon.setImageResource(android.R.drawable.presence_busy);
				}
				else if(status==3)
				{
					activity.presenceIcon.setImageResource(android.R.drawable.presence_away);
				}
			}
			else
			{
				// Keys are tested in this order and only the first one present is handled, so an
				// intent carrying both a balance and a group key updates just the balance.
				if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
				{
					final String balance_value=bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
					activity.showStatus(balance_value);
				}
				else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
				{
					final boolean registered=bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					activity.setOnlineIndicator(registered);
				}
				else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.group_created"))
				{
					final String id=bundle.getString("com.elvalio.itelmobiledialer.message.group_created");
					// A created group id is adopted only by a group chat still waiting for one;
					// once set, the input is unlocked for typing, and later creations are ignored.
					if(SendMessageActivity.isGroup && SendMessageActivity.groupId==null)
					{
						SendMessageActivity.groupId=id;
						activity.messageInput.setEnabled(true);
						activity.messageInput.setHint("Enter your text");
					}
				}
				else if(bundle.containsKey("update_group_name"))
				{
					final String groupid=bundle.getString("update_group_name");
					// Updates for a group other than the open one are ignored.
					if(groupid.equals(SendMessageActivity.groupId))
					{
						activity.groupName=activity.contactManager.getGroupName(SendMessageActivity.groupId);
						activity.nameView.setText(activity.groupName);
					}
					
				}
				else if(bundle.containsKey("update_group_members"))
				{
					final String groupid=bundle.getString("update_group_members");
					if(groupid.equals(SendMessageActivity.groupId))
					{
						activity.groupMembers=activity.contactManager.getGroupMembers(SendMessageActivity.groupId);
						activity.updateParticipants();
					}
					
				}
				else if(bundle.containsKey("update_group_info"))
				{
					final String groupid=bundle.getString("update_group_info");
					if(groupid.equals(SendMessageActivity.groupId))
					{
						activity.groupMembers=activity.contactManager.getGroupMembers(SendMessageActivity.groupId);
						activity.updateParticipants();
						activity.groupName=activity.contactManager.getGroupName(SendMessageActivity.groupId);
						activity.nameView.setText(activity.groupName);
					}
					
				}
				else if(bundle.containsKey("group_left"))
				{
					final String groupid=bundle.getString("group_left");
					if(groupid.equals(SendMessageActivity.groupId))
					{
						// Leaving the open group closes the chat and tells the user with a long
						// toast.
						activity.finish();
						Toast.makeText(activity, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
					}
					
				}
				else if(bundle.containsKey("group_joined"))
				{
					final String groupid=bundle.getString("group_joined");
					if(groupid.equals(SendMessageActivity.groupId))
					{
						activity.showSendingLayout();
					}
					
				}
				else if(bundle.containsKey("image_updated"))
				{
					String updatedImage=bundle.getString("image_updated");
					// The number is added to the pending set and the adapter is notified, so the
					// list rebinds its rows against the changed set.
					activity.pendingPhotoNumbers.add(updatedImage);
					activity.messageAdapter.notifyDataSetChanged();
				}
			}
		}

	}
}
