package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

// The status page of the IM tab: own presence, note and profile picture
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends ImsTestBase {

	public StatusTest() throws Exception {
	}

	IMSFragmentActivity statusPage() {
		IMSFragmentActivity tab = open(IMSFragmentActivity.class, new Intent());
		tab.findViewById(R.id.middleTab).performClick();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.delete_ims_log).getVisibility());
		return tab;
	}

	@Test
	public void statusAndNoteArePublished() {
		IMSFragmentActivity tab = statusPage();
		SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
		tab.findViewById(R.id.ims_status_busy_chek).performClick();
		assertEquals("busy", prefs.getString("presence_status", null));
		assertEquals("Busy", ((TextView) tab.findViewById(R.id.ims_status_current_state)).getText().toString());
		assertNotNull(command("changestatus"));
		commands.clear();
		tab.findViewById(R.id.ims_status_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("at lunch :)");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("at lunch :)", prefs.getString("presence_note", null));
		assertEquals("at lunch :)", ((TextView) tab.findViewById(R.id.ims_status_textview)).getText().toString());
		assertNotNull(command("changestatus"));
	}

	@Test
	public void chosenProfilePictureIsUploadedAndShown() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picked = Uri.fromFile(file("me.jpg", jpeg.toByteArray()));
		IMSFragmentActivity tab = statusPage();
		ImageView owner = tab.findViewById(R.id.ownerImage);
		assertEquals(R.drawable.pic_phonebook_no_image, icon(owner));
		tab.findViewById(R.id.upload_image).performClick();
		IntentForResult chooser = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(tab).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		until(() -> icon(owner) != R.drawable.pic_phonebook_no_image);
		try (InputStream in = new URL("http://127.0.0.1:" + web.getPort() + "/avatars/1001").openStream()) {
			assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
		}
	}
}
