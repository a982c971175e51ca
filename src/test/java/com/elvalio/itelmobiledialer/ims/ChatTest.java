/*
 * Drives the chat screens as a user would, on top of ImsTestBase's helpers and its peer, db, app
 * and commands fields. The tests type text, pick emoticons, attach files, record audio and
 * long-press messages in SendMessageActivity, then check what peer 1002 receives or which command
 * the app sends. In the other direction the peer sends MESSAGE and PUBLISH requests, and the tests
 * check the history list, the chat rows, delivery icons and the presence icon. Camera activities,
 * MIME types, media metadata and content providers are set up through Robolectric shadows before
 * the screens need them.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.body;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.ContactsProvider;

// The chat screen as a user works it
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ImsTestBase {

	@Test
	public void typedTextReachesTheOtherPartyEmptyTextIsNotSent() throws Exception {
		SendMessageActivity chat = chat();
		EditText input = chat.findViewById(R.id.message_out);
		// The send button stays hidden until there is text, and text of spaces only sends no
		// outgoingmessage command.
		assertEquals(View.GONE, chat.sendButton.getVisibility());
		input.setText("   ");
		click(chat, R.id.button_send);
		assertNull(command("outgoingmessage"));
		input.setText("hello");
		// Once text is typed, the sound button gives way to the send button.
		assertEquals(View.GONE, chat.soundButton.getVisibility());
		click(chat, R.id.button_send);
		String m = received("MESSAGE sip:1002@");
		assertEquals("hello", body(m));
		// Sending clears the input; the peer's 200 OK then turns the first row's delivery icon to
		// ims_sending_success.
		assertEquals("", input.getText().toString());
		peer.reply(m, "200 OK");
		ListView list = chat.findViewById(R.id.message_list);
		until(() -> icon(row(list, 0).findViewById(R.id.delivery_status)) == R.drawable.ims_sending_success);
	}

	@Test
	public void textOfTheOtherPartyShowsInTheHistoryAndTheChat() throws Exception {
		// The message stored with status 404 before any screen opens is the one later shown with
		// ims_sending_failed in row 0.
		db.insertMessage("1002", null, "lost", 0, 404, 1000);
		ListView history = open(IMSFragmentActivity.class, new Intent()).findViewById(R.id.ims_history);
		peer.send("MESSAGE", "1001", "hi");
		// The incoming "hi" must update the first history row's unread count to "1" and its last
		// text, with the contact shown as "Bravo".
		until(() -> text(row(history, 0), R.id.notification).equals("1") && text(row(history, 0), R.id.pcl_duration).equals("hi"));
		assertEquals("Bravo", text(row(history, 0), R.id.pcl_name));
		// Opening the chat from the history lists the older own message first and the new one
		// second, and clears the unread badge.
		row(history, 0).findViewById(R.id.pcl_content).performClick();
		ListView list = opened(SendMessageActivity.class).findViewById(R.id.message_list);
		assertEquals(R.drawable.ims_sending_failed, icon(row(list, 0).findViewById(R.id.delivery_status)));
		assertNotNull(((ImageView) row(list, 0).findViewById(R.id.contact_image_me)).getDrawable());
		assertEquals("hi", text(row(list, 1), R.id.message_he));
		until(() -> row(history, 0).findViewById(R.id.notification).getVisibility() == View.GONE);
	}

	@Test
	public void headerShowsThePresenceOfTheOtherParty() throws Exception {
		// 1002's stored presence must reach 4 before the chat opens, and it shows as
		// presence_offline; a PUBLISH whose first line is 2 switches the icon to presence_busy.
		until(() -> db.getPresenceStatus("1002") == 4);
		SendMessageActivity chat = chat();
		ImageView state = chat.findViewById(R.id.state);
		assertEquals(android.R.drawable.presence_offline, icon(state));
		peer.send("PUBLISH", "1002", "2\n\nIn a meeting");
		until(() -> icon(state) == android.R.drawable.presence_busy);
	}

	@Test
	public void emoticonsFromThePadGoIntoTheTextAndShowAsIcons() throws Exception {
		SendMessageActivity chat = chat();
		click(chat, R.id.button_emoticon);
		// Lets the emoticon pad fill its grid before a cell is clicked.
		idle();
		ViewGroup pad = chat.findViewById(R.id.emo_pad_grid);
		pad.getChildAt(1).performClick();
		EditText input = chat.findViewById(R.id.message_out);
		// The second emoticon goes into the input as its text code, travels as that code, and
		// shows in the own bubble as exactly one ImageSpan.
		assertEquals(EmoticonUtils.emoticonList.get(1).code, input.getText().toString());
		click(chat, R.id.button_send);
		assertEquals(EmoticonUtils.emoticonList.get(1).code, body(received("MESSAGE sip:1002@")));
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
		SendMessageActivity chat = chat();
		String cache = file("clip.mp4").getParent() + "/";
		file("pic.jpg");
		file("doc.pdf");
		// One result per option: the photo capture returns no data, video and gallery return media
		// URIs, and the file option returns a file URI. The body sent must be a "[file]:" link
		// whose name holds the matching entry of sent, "JPEG_" for the new photo.
		Intent[] results = {null, new Intent().setData(Uri.parse("content://media/external/video/media/clip.mp4")),
				new Intent().setData(Uri.parse("content://media/external/images/media/pic.jpg")),
				new Intent().setData(Uri.fromFile(new File(cache + "doc.pdf")))};
		String[] sent = {"JPEG_", "clip.mp4", "pic.jpg", "doc.pdf"};
		click(chat, R.id.button_filetransfer);
		idle();
		ViewGroup icons = chat.findViewById(R.id.multimedia_share_grid_view);
		for (int option = 0; option < 4; option++) {
			// Waits for all four options each round before clicking the next.
			until(() -> icons.getChildCount() == 4);
			icons.getChildAt(option).findViewById(R.id.sharing_icon).performClick();
			IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
			shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, results[option]);
			assertTrue(body(received("MESSAGE sip:1002@")).matches("\\[file\\]:http://\\S+" + sent[option] + "\\S*"));
		}
		// a video capture cancelled later deletes no file sent before
		icons.getChildAt(1).findViewById(R.id.sharing_icon).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(new File(cache + "clip.mp4").exists());
		click(chat, R.id.button_sound);
		idle();
		View record = chat.findViewById(R.id.recordSound);
		// Recording runs from the press to the release; the clip must be sent as an outgoingfile
		// whose path holds "/Recordings/RECORDING_", and the emoticon pad must be hidden.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100); // shorter clips are dropped
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(((String[]) command("outgoingfile"))[1].contains("/Recordings/RECORDING_"));
		assertEquals(View.GONE, chat.emoPadContainer.getVisibility());
	}

	@Test
	public void backFromAChatOpenedOverItTheFirstChatSendsToItsOwnNumber() throws Exception {
		// The lifecycle calls follow opening 1003's chat over 1002's and pressing back: first
		// pauses, second starts, first stops, second pauses, first resumes, second is destroyed.
		// Text sent from the first must still go to 1002.
		ActivityController<SendMessageActivity> first = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent(app, SendMessageActivity.class).putExtra("number", "1002")).setup().pause();
		ActivityController<SendMessageActivity> second = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent(app, SendMessageActivity.class).putExtra("number", "1003")).setup();
		first.stop();
		second.pause();
		first.restart().resume();
		second.stop().destroy();
		((EditText) first.get().findViewById(R.id.message_out)).setText("back");
		click(first.get(), R.id.button_send);
		assertEquals("back", body(received("MESSAGE sip:1002@")));
	}

	@Test
	public void receivedFilesAreShownAndOpened() throws Exception {
		// The MIME mappings let the app sort the three received files by type, and the voice file
		// is given 65000 ms of metadata and media info, shown as "(1:05)".
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		byte[] jpeg = jpeg();
		String[] names = {"pic.jpg", "clip.mp4", "voice.mp3"};
		String voice = new File(app.getExternalFilesDir(null), "voice.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(voice, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(65000, 0));
		for (int i = 0; i < 3; i++)
			peer.send("MESSAGE", "1001", "[file]:" + put(names[i], i == 0 ? jpeg : new byte[0]));
		// Waits until all three messages are stored with status 200 before the chat opens.
		until(() -> DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT COUNT(*) FROM messages WHERE deliverystatus=200", null) == 3);
		SendMessageActivity chat = chat();
		ListView list = chat.findViewById(R.id.message_list);
		ViewGroup image = row(list, 0).findViewById(R.id.message_multimedia_he);
		// The image thumbnail loads asynchronously, while the video row overlays a play icon.
		until(() -> ((ImageView) image.getChildAt(0)).getDrawable() != null);
		ViewGroup video = row(list, 1).findViewById(R.id.message_multimedia_he);
		assertEquals(R.drawable.av_play_over_video_holo_dark, icon((ImageView) video.getChildAt(1)));
		View audio = row(list, 2).findViewById(R.id.audio_file_content_layout_he);
		TextView playText = audio.findViewById(R.id.play_pause_textview_he);
		assertEquals("(1:05)", ((TextView) audio.findViewById(R.id.duration_and_message_textview_he)).getText().toString().trim());
		// Each click on the audio row switches both the label and the icon between play and pause.
		audio.performClick();
		assertEquals(chat.getString(R.string.pause_audio_im), playText.getText().toString());
		assertEquals(R.drawable.ic_message_audio_pause, icon(audio.findViewById(R.id.audio_play_pause_icon_he)));
		audio.performClick();
		assertEquals(chat.getString(R.string.play_audio_im), playText.getText().toString());
		// Clicking the image opens it with ACTION_VIEW and the type image/jpeg.
		image.performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
	}

	@Test
	public void longPressCopiesForwardsAndDeletesAMessage() {
		// Carol, number 1003, is the contact that the forward pick returns.
		long carol = ContactsProvider.addContact(app.getContentResolver(), "Carol", "1003");
		db.insertMessage("1002", null, "see you", 1, 200, 1000);
		db.insertMessage("1002", null, "bye", 1, 200, 2000);
		SendMessageActivity chat = chat();
		ListView list = chat.findViewById(R.id.message_list);
		// Long-pressing opens the options popup; copy puts the text on the clipboard, and forward
		// picks a contact and starts a chat with 1003 holding the text in compose.
		row(list, 0).findViewById(R.id.he).performLongClick();
		assertTrue(chat.messageOptionsPopup.isShowing());
		chat.messageOptionsPopup.copyButton.performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("see you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		row(list, 0).findViewById(R.id.he).performLongClick();
		chat.messageOptionsPopup.forwardButton.performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, carol)));
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals("1003", forward.getStringExtra("number"));
		assertEquals("see you", forward.getStringExtra("compose"));
		// Deleting the second message leaves the adapter with one row, the first message.
		row(list, 1).findViewById(R.id.he).performLongClick();
		chat.messageOptionsPopup.deleteButton.performClick();
		until(() -> chat.messageAdapter.getCount() == 1);
		assertEquals("see you", ((TextView) row(list, 0).findViewById(R.id.message_he)).getText().toString());
	}
}
