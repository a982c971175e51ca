/*
 * Drives the status page of the IM tab and checks that changes to presence, note and profile
 * picture reach both the preferences and the other party. statusPage first makes 1002 subscribe,
 * then drains NOTIFY messages until the offline body arrives. Every later received call therefore
 * sees only the NOTIFY messages caused by the test's own actions.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.body;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

// The status page of the IM tab: own presence, note and profile picture
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends ImsTestBase {

	// The status page; 1002 watches the user's presence
	IMSFragmentActivity statusPage() throws Exception {
		// 1002 subscribes to 1001's presence, so each change comes back to the peer as a NOTIFY.
		peer.send("SUBSCRIBE", "1001", "");
		while (!body(peer.expect("NOTIFY ")).equals("1\n\n"))
			; // offline until the user's first PUBLISH
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		click(tab, R.id.middleTab);
		// The history page's delete button is hidden once the status page is showing.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.delete_ims_log).getVisibility());
		return tab;
	}

	@Test
	public void statusAndNoteArePublished() throws Exception {
		IMSFragmentActivity tab = statusPage();
		SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
		click(tab, R.id.ims_status_busy_chek);
		assertEquals("busy", prefs.getString("presence_status", null));
		assertEquals("Busy", ((TextView) tab.findViewById(R.id.ims_status_current_state)).getText().toString());
		// Choosing busy changes the first line of the NOTIFY body; the note fills the third line
		// once the dialog's positive button is clicked.
		assertEquals("2\n\n", body(received("NOTIFY ")));
		click(tab, R.id.ims_status_layout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("at lunch :)");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("at lunch :)", prefs.getString("presence_note", null));
		assertEquals("at lunch :)", ((TextView) tab.findViewById(R.id.ims_status_textview)).getText().toString());
		assertEquals("2\n\nat lunch :)", body(received("NOTIFY ")));
	}

	@Test
	public void chosenProfilePictureIsUploadedAndShown() throws Exception {
		byte[] jpeg = jpeg();
		// The picked image is a file in the cache folder referenced by a file Uri, handed back as
		// the chooser's result.
		Uri picked = Uri.fromFile(file("me.jpg", jpeg));
		IMSFragmentActivity tab = statusPage();
		ImageView owner = tab.findViewById(R.id.ownerImage);
		assertEquals(R.drawable.pic_phonebook_no_image, icon(owner));
		click(tab, R.id.upload_image);
		IntentForResult chooser = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(tab).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Upload and decoding finish later, so the test waits until the owner image moves off the
		// placeholder.
		until(() -> icon(owner) != R.drawable.pic_phonebook_no_image);
		try (InputStream in = new URL("http://127.0.0.1:" + web.getPort() + "/avatars/1001").openStream()) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
		// After the upload, the second line of the body is expected to be 32 lowercase hex digits.
		assertTrue(body(received("NOTIFY ")).matches("1\n[0-9a-f]{32}\n"));
	}
}
