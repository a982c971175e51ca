package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import standin.ContactsProvider;

// The chat screen as a user works it
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ImsTestBase {

	public ChatTest() throws Exception {
	}

	@Test
	public void typedTextIsSentEmptyTextIsNot() {
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		EditText input = chat.findViewById(R.id.message_out);
		assertEquals(View.GONE, chat.sendButton.getVisibility());
		input.setText("   ");
		chat.findViewById(R.id.button_send).performClick();
		assertNull(command("outgoingmessage"));
		input.setText("hello");
		assertEquals(View.GONE, chat.soundButton.getVisibility());
		chat.findViewById(R.id.button_send).performClick();
		assertEquals(Arrays.asList("1002", "hello"), Arrays.asList((String[]) command("outgoingmessage")));
		assertEquals("", input.getText().toString());
	}

	@Test
	public void rowsShowTheOtherPartysTextAndDeliveryStatus() {
		db.insertMessage("1002", null, "hi", 1, 200, 1000);
		db.insertMessage("1002", null, "ok", 0, 200, 2000);
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		db.insertMessage("1002", null, "lost", 0, 404, 3000);
		ListView list = chat.findViewById(R.id.message_list);
		assertEquals("hi", ((TextView) row(list, 0).findViewById(R.id.message_he)).getText().toString());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.me).getVisibility());
		assertEquals(R.drawable.ims_sending_success, icon(row(list, 1).findViewById(R.id.delivery_status)));
		assertNotNull(((ImageView) row(list, 1).findViewById(R.id.contact_image_me)).getDrawable());
		assertEquals(R.drawable.ims_sending_failed, icon(row(list, 2).findViewById(R.id.delivery_status)));
	}

	@Test
	public void headerShowsPresenceAndItsChanges() {
		db.savePresence("1002", 2, "in a meeting", null);
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		ImageView state = chat.findViewById(R.id.state);
		assertEquals(android.R.drawable.presence_busy, icon(state));
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra("status_changed", 1));
		idle();
		assertEquals(android.R.drawable.presence_online, icon(state));
	}

	@Test
	public void emoticonsFromThePadGoIntoTheTextAndShowAsIcons() {
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		chat.findViewById(R.id.button_emoticon).performClick();
		idle();
		ViewGroup pad = chat.findViewById(R.id.emo_pad_grid);
		pad.getChildAt(1).performClick();
		EditText input = chat.findViewById(R.id.message_out);
		assertEquals(EmoticonUtils.emoticonList.get(1).code, input.getText().toString());
		db.insertMessage("1002", null, "so " + input.getText(), 0, 200, 1000);
		TextView bubble = row((ListView) chat.findViewById(R.id.message_list), 0).findViewById(R.id.message_me);
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
	}

	@Test
	public void attachOptionsSendPhotoVideoGalleryFileAndAudioClip() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
			ComponentName camera = new ComponentName("camera", action);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
		}
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		String cache = app.getCacheDir() + "/";
		Intent[] results = {null, new Intent().setData(Uri.parse("content://media/external/video/media/clip.mp4")),
				new Intent().setData(Uri.parse("content://media/external/images/media/pic.jpg")),
				new Intent().setData(Uri.fromFile(new File(cache + "doc.pdf")))};
		String[] sent = {"/JPEG_", cache + "clip.mp4", cache + "pic.jpg", cache + "doc.pdf"};
		chat.findViewById(R.id.button_filetransfer).performClick();
		idle();
		ViewGroup icons = chat.findViewById(R.id.multimedia_share_grid_view);
		for (int option = 0; option < 4; option++) {
			until(() -> icons.getChildCount() == 4);
			icons.getChildAt(option).findViewById(R.id.sharing_icon).performClick();
			IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
			shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, results[option]);
			assertTrue(((String[]) command("outgoingfile"))[1].contains(sent[option]));
		}
		chat.findViewById(R.id.button_sound).performClick();
		idle();
		View record = chat.findViewById(R.id.recordSound);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100); // shorter clips are dropped
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(((String[]) command("outgoingfile"))[1].contains("/Recordings/RECORDING_"));
		assertEquals(View.GONE, chat.emoPadContainer.getVisibility());
	}

	@Test
	public void receivedFilesAreShownAndOpened() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		String[] files = {file("pic.jpg", jpeg.toByteArray()).getPath(), file("clip.mp4").getPath(), file("voice.mp3").getPath()};
		ShadowMediaMetadataRetriever.addMetadata(files[2], MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[2]), new ShadowMediaPlayer.MediaInfo(65000, 0));
		for (int i = 0; i < 3; i++)
			db.insertMessage("1002", null, "[file]:" + files[i], 1, 200, 1000 * i);
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		ListView list = chat.findViewById(R.id.message_list);
		ViewGroup image = row(list, 0).findViewById(R.id.message_multimedia_he);
		assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
		ViewGroup video = row(list, 1).findViewById(R.id.message_multimedia_he);
		assertEquals(R.drawable.av_play_over_video_holo_dark, icon((ImageView) video.getChildAt(1)));
		View audio = row(list, 2).findViewById(R.id.audio_file_content_layout_he);
		TextView playText = audio.findViewById(R.id.play_pause_textview_he);
		assertEquals("(1:05)", ((TextView) audio.findViewById(R.id.duration_and_message_textview_he)).getText().toString().trim());
		audio.performClick();
		assertEquals(chat.getString(R.string.pause_audio_im), playText.getText().toString());
		assertEquals(R.drawable.ic_message_audio_pause, icon(audio.findViewById(R.id.audio_play_pause_icon_he)));
		audio.performClick();
		assertEquals(chat.getString(R.string.play_audio_im), playText.getText().toString());
		image.performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
	}

	@Test
	public void longPressCopiesForwardsAndDeletesAMessage() {
		long carol = ContactsProvider.addContact(app.getContentResolver(), "Carol", "1003");
		db.insertMessage("1002", null, "see you", 1, 200, 1000);
		db.insertMessage("1002", null, "bye", 1, 200, 2000);
		SendMessageActivity chat = open(SendMessageActivity.class, chat("1002"));
		ListView list = chat.findViewById(R.id.message_list);
		row(list, 0).findViewById(R.id.he).performLongClick();
		assertTrue(chat.attachMenu.isShowing());
		chat.attachMenu.copyButton.performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("see you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row(list, 0).findViewById(R.id.he).performLongClick();
		chat.attachMenu.forwardButton.performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, carol)));
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals("1003", forward.getStringExtra("number"));
		assertEquals("see you", forward.getStringExtra("compose"));
		row(list, 1).findViewById(R.id.he).performLongClick();
		chat.attachMenu.deleteButton.performClick();
		until(() -> chat.messageAdapter.getCount() == 1);
		assertEquals("see you", ((TextView) row(list, 0).findViewById(R.id.message_he)).getText().toString());
	}
}
