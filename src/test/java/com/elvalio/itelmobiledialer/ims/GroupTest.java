package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

// Group chats: made from picked people, their menu and their members dialog
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ImsTestBase {

	public GroupTest() throws Exception {
	}

	// The history's row of group g1 (Team: 1002, 1003, owned by the user), opened
	SendMessageActivity groupChat() {
		db.saveGroup("g1", "Team", 1, 1);
		db.addGroupMembers("g1", new String[] {"1002", "1003"});
		db.insertMessage("1002", "g1", "hi all", 1, 200, 1000);
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		row((ListView) tab.findViewById(R.id.ims_history), 0).findViewById(R.id.pcl_content).performClick();
		return opened(SendMessageActivity.class);
	}

	// The picker opened for a result: ticks the rows and hands its answer back
	void pick(Activity screen, int... rows) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		IMSPeopleSelectionActivity picker = open(IMSPeopleSelectionActivity.class, request.intent);
		ListView people = picker.findViewById(R.id.people_list);
		for (int i : rows)
			people.performItemClick(row(people, i), i, i);
		((EditText) picker.findViewById(R.id.group_name)).setText("Friends");
		picker.findViewById(R.id.done).performClick();
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	void tell(String key, String value) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra(key, value));
	}

	static ArrayList<String> list(Object values) {
		return new ArrayList<String>(Arrays.asList((String[]) values));
	}

	@Test
	public void groupIsCreatedFromPickedPeople() {
		db.savePresence("1002", 1, null, null);
		db.savePresence("1003", 1, null, null);
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		tab.findViewById(R.id.create_group_button).performClick();
		pick(tab, 0, 1);
		SendMessageActivity chat = opened(SendMessageActivity.class);
		EditText input = chat.findViewById(R.id.message_out);
		assertFalse(input.isEnabled());
		until(() -> command("creategroup") != null);
		assertEquals(Arrays.asList("1002;1003", "Friends"), list(command("creategroup")));
		tell("com.elvalio.itelmobiledialer.message.group_created", "g7");
		until(input::isEnabled);
		assertEquals("g7", SendMessageActivity.groupId);
	}

	@Test
	public void groupMenuRenamesAddsRemovesAndLeaves() {
		SendMessageActivity chat = groupChat();
		chat.findViewById(R.id.imageViewMenu).performClick();
		chat.findViewById(R.id.textViewChangeGroupName).performClick();
		idle();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editTextGroupName)).setText("Crew");
		rename.findViewById(R.id.buttonOK).performClick();
		assertEquals(Arrays.asList("g1", "Crew"), list(command("changegroupname")));
		assertEquals("Crew", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		db.savePresence("1004", 1, null, null);
		chat.findViewById(R.id.textViewAddPeople).performClick();
		pick(chat, 0);
		assertEquals(Arrays.asList("g1", "1004"), list(command("addgroupmember")));
		chat.findViewById(R.id.textViewRemovePeople).performClick();
		pick(chat, 1);
		assertEquals(Arrays.asList("g1", "1003"), list(command("removegroupmember")));
		chat.findViewById(R.id.textViewLeaveChat).performClick();
		assertEquals("g1", command("leavegroup"));
		tell("group_left", "g1");
		until(chat::isFinishing);
		assertEquals(chat.getString(R.string.you_have_been_kicked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void membersDialogCallsVideoCallsAddsToContactsAndRemoves() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		SendMessageActivity chat = groupChat();
		chat.findViewById(R.id.contact_info_bar).performClick();
		idle();
		ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.listViewContacts);
		View first = row(members, 0);
		first.findViewById(R.id.imageButtonCall).performClick();
		assertEquals("1002", command("startcall"));
		first.findViewById(R.id.imageButtonVideoCall).performClick();
		assertEquals("1002", command("startvideocall"));
		first.findViewById(R.id.imageButtonAddToContact).performClick();
		assertEquals("1002", shadowOf(app).getNextStartedActivity().getStringExtra("phone"));
		first.findViewById(R.id.imageButtonRemove).performClick();
		assertEquals(Arrays.asList("g1", "1002"), list(command("removegroupmember")));
		until(() -> members.getCount() == 1);
	}
}
