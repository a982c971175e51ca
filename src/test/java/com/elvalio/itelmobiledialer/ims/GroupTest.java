/*
 * Tests group chats through ImsTestBase's helpers, with peer 1002 receiving every group event as a
 * message body. event idles and then waits for the next body that starts with the command and the
 * current id. ownGroup creates a group by a dialer broadcast, records its id from the create event
 * and opens it from the history. pick completes a people picker that a screen started for a result
 * and hands the picker's result back to that screen. The tests check the id the chat takes, the
 * rename, add, remove and leave events, and the buttons of the members dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.find;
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

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Group chats: made from picked people, their menu and their members dialog; 1002 is a member
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ImsTestBase {
	/**
	 * The group id taken from the create event; while it is null, event matches any body that
	 * starts with the command.
	 */
	String id;

	// The group's event that 1002 gets next
	String event(String command) throws Exception {
		// Idles first so that work queued by the last click or broadcast is done before the wait
		// begins.
		idle();
		return peer.expectBody(command + " " + (id == null ? "" : id));
	}

	// A group of the user with 1002 and 1003, made through the dialer, opened from the history
	SendMessageActivity ownGroup() throws Exception {
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(ITelMobileDialerGUI.ACTION).putExtra("creategroup", new String[] {"1002;1003", "Team"}));
		// The regex captures the id that follows "create ", a word starting with g.
		id = find(event("create"), "^create (g\\w+) ");
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		row((ListView) tab.findViewById(R.id.ims_history), 0).findViewById(R.id.pcl_content).performClick();
		return opened(SendMessageActivity.class);
	}

	// The picker opened for a result: ticks the rows and hands its answer back
	void pick(Activity screen, int... rows) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		IMSPeopleSelectionActivity picker = open(IMSPeopleSelectionActivity.class, request.intent);
		ListView people = picker.findViewById(R.id.people_list);
		// Ticks each listed row and names the group "Friends"; the picker runs as its own
		// activity, so its result code and intent are passed back to the screen by hand.
		for (int i : rows)
			people.performItemClick(row(people, i), i, i);
		((EditText) picker.findViewById(R.id.group_name)).setText("Friends");
		click(picker, R.id.done);
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void groupMadeOfPickedPeopleGetsItsIdAndCarriesTexts() throws Exception {
		// 1003 is given a presence so that it is listed, and the wait for 1002's status keeps the
		// picker rows in a set order: rows 0 and 1 are the two members.
		db.savePresence("1003", 1, null, null);
		until(() -> db.getPresenceStatus("1002") == 4);
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		click(tab, R.id.create_group_button);
		pick(tab, 0, 1);
		SendMessageActivity chat = opened(SendMessageActivity.class);
		EditText input = chat.findViewById(R.id.message_out);
		// The input stays disabled until the create event has gone out and the group has its id.
		assertFalse(input.isEnabled());
		until(() -> !commands.isEmpty());
		// The create body carries the id, creator 1001, the members "1002;1003" and the name on
		// the next line.
		id = find(event("create"), "^create (g\\w+) 1001 1002;1003\nFriends\n");
		until(input::isEnabled);
		assertEquals(id, SendMessageActivity.groupId);
		input.setText("hi all");
		click(chat, R.id.button_send);
		assertEquals("text " + id + " 1001\nhi all", event("text"));
	}

	@Test
	public void groupMenuRenamesAddsRemovesAndLeaves() throws Exception {
		SendMessageActivity chat = ownGroup();
		click(chat, R.id.imageViewMenu);
		click(chat, R.id.textViewChangeGroupName);
		idle();
		// The rename dialog's OK must send a rename event with the new name on its second line and
		// update the header to "Crew".
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editTextGroupName)).setText("Crew");
		rename.findViewById(R.id.buttonOK).performClick();
		assertTrue(event("rename").startsWith("rename " + id + " 1001 -\nCrew\n"));
		assertEquals("Crew", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		// 1004 gets a presence so the add picker lists it at row 1; in the remove picker, row 1 is
		// 1003.
		db.savePresence("1004", 1, null, null);
		click(chat, R.id.textViewAddPeople);
		pick(chat, 1);
		assertTrue(event("add").startsWith("add " + id + " 1001 1004\n"));
		click(chat, R.id.textViewRemovePeople);
		pick(chat, 1);
		assertTrue(event("remove").startsWith("remove " + id + " 1001 1003\n"));
		click(chat, R.id.textViewLeaveChat);
		// Leaving names the user twice, as actor and as the member leaving; the chat then finishes
		// with the you_have_been_kicked toast.
		assertTrue(event("leave").startsWith("leave " + id + " 1001 1001\n"));
		until(chat::isFinishing);
		assertEquals(chat.getString(R.string.you_have_been_kicked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void membersDialogCallsVideoCallsAddsToContactsAndRemoves() throws Exception {
		// A camera is registered so that the video call button can place its call.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		SendMessageActivity chat = ownGroup();
		click(chat, R.id.contact_info_bar);
		idle();
		ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.listViewContacts);
		View bravo = row(members, 0);
		// The add-to-contact button is hidden for 1002, who is already a contact; for 1003 it
		// opens an add screen with phone 1003.
		assertEquals(View.GONE, bravo.findViewById(R.id.imageButtonAddToContact).getVisibility());
		row(members, 1).findViewById(R.id.imageButtonAddToContact).performClick();
		assertEquals("1003", shadowOf(app).getNextStartedActivity().getStringExtra("phone"));
		bravo.findViewById(R.id.imageButtonVideoCall).performClick();
		String video = received("INVITE sip:1002@");
		assertTrue(video.contains("m=video"));
		// A busy reply ends the video call, and the wait for READY lets the plain call start; its
		// INVITE must offer no video.
		peer.reply(video, "486 Busy Here");
		until(() -> SIPProvider.callState == CallState.READY);
		bravo.findViewById(R.id.imageButtonCall).performClick();
		assertFalse(received("INVITE sip:1002@").contains("m=video"));
		bravo.findViewById(R.id.imageButtonRemove).performClick();
		// Removing 1002 sends a remove event, and the dialog's list shrinks to one member.
		assertTrue(event("remove").startsWith("remove " + id + " 1001 1002\n"));
		until(() -> members.getCount() == 1);
	}
}
