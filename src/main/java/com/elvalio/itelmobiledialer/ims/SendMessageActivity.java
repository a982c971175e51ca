/*
 * Runs a chat screen for either one contact or a group. A loader delivers the messages as a
 * cursor, and MessageAdapter draws each row as an incoming, outgoing or system message; text,
 * image, video, audio and other files each get their own row layout. When the top row is bound,
 * the adapter requests one more page, and onLoadFinished decides where the list should scroll.
 * Text and files are not sent here directly: they go out as local broadcasts to the dialer, after
 * camera, gallery, file chooser or recorder results return through onActivityResult. The chat
 * identity lives in static fields that every instance shares, so onPause saves this chat's values
 * and onRestart puts them back.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.data.CallLogDatabase;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.ImageSize;
import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.asyncloading.StorageUtils;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSession;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.itelmobiledialer.util.UriResolver;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as the listener for its own message loader, the options popup and the three pads shown in
 * emoPadContainer (emoji, recorder, multimedia share), so each of them reports back into this
 * activity.
 */
public class SendMessageActivity extends FragmentActivity
		implements
			LoaderManager.LoaderCallbacks,
			PopupWindow.OnDismissListener,
			EmoPadFragment.OnEmoClickListener,
			SoundRecorderFragment.OnRecordingFinishedListener,
			MultimediaShareFragment.OnOptionClickedListener
{
	EditText												messageInput				= null;
	ListView												messageList					= null;
	ImageView												menuButton;

	private LinearLayout									showOptionsLayout			= null;

	private ImageView										iconView					= null;
	ImageView												presenceIcon				= null;

	TextView												nameView					= null;
	private TextView										numberView					= null;

	private LinearLayout									contactInfoBar				= null;
	ImageButton												sendButton					= null;
	private ImageButton										emoticonButton				= null;
	ImageButton												soundButton					= null;

	MessageAdapter											messageAdapter;
	String													groupName;
	/**
	 * Maps a normalized number to the name shown for it. When the contact lookup finds no name,
	 * the number maps to itself, so each number is looked up once. The map is filled by onCreate,
	 * updateParticipants and bindView.
	 */
	private HashMap<String, String>							contactNames;

	private boolean											busy						= false;
	private volatile boolean								running						= true;
	CallLogDatabase											contactManager;
	/**
	 * Static, so its value belongs to whichever chat instance last set it; onPause saves it and
	 * onRestart restores it.
	 */
	public static boolean									isGroup;
	String[]												groupMembers				= null;
	private boolean											canRemovePeople				= true;
	private boolean											isGroupActive				= true;

	/**
	 * Holds the normalized number of the chat on screen. It is static and shared by every
	 * instance, and onDestroy clears it only while no chat is visible.
	 */
	public static String									contactNumber				= "";
	/**
	 * True from onResume until onPause; onDestroy reads it to decide whether to clear
	 * contactNumber.
	 */
	public static boolean									activityVisible				= false;
	// This chat's own number, group id and mode, kept at pause for onRestart
	private String											ownNumber;
	private String											ownGroupId;
	private boolean											ownIsGroup;

	private final int										limit						= 100;
	/**
	 * Carried as the "compose" extra when a picked contact opens a new chat, and read back in
	 * onCreate as the draft text.
	 */
	public static String									composeText					= "";
	public static String									pendingText					= "";
	public static Long										pendingTime;

	/**
	 * Once onDismiss sees this flag it clears it and opens the system contact picker with request
	 * code 100.
	 */
	public static boolean									pickContactPending			= false;
	private String											draftText					= "";

	View													optionsLayout;
	/**
	 * Maps a file path to the AudioItem most recently bound for that path. openFile looks the item
	 * up here to play or pause it.
	 */
	Map<String, AudioItem>									audioItems					= new HashMap<String, SendMessageActivity.AudioItem>();
	/**
	 * At most one timer is kept here. openFile cancels the old timer before starting a new one,
	 * and AudioPlayer.stopItem cancels it when playback stops.
	 */
	CountDownTimer											progressTimer				= null;
	int														scrollPosition				= 0;
	Rect													anchorRect;
	Rect													popupRect;
	private int												screenWidth;
	private int												screenHeight;
	/**
	 * Numbers whose avatar must be decoded again on their next bind; bindView removes each number
	 * after that single reload.
	 */
	HashSet<String>											pendingPhotoNumbers;
	public static String									groupId;
	/**
	 * The screen width minus 150 dp, which is the widest an image bubble may be drawn.
	 */
	private int												maxBubbleWidth;
	private final static float								thumbWidthDp				= 150;
	FrameLayout												emoPadContainer;
	private ImageButton										fileTransferButton;
	/**
	 * The id of the button that last opened the pad, so togglePad can tell a second click on the
	 * same button from a switch to another pad.
	 */
	int														selectedButtonId;
	public MessageOptionsPopup								messageOptionsPopup;
	AudioPlayer												audioPlayer;

	/**
	 * A negative 40 dp offset in pixels. onCreate also sets popupOffsetYLarge to a negative 190 dp
	 * and popupMarginX to 5 dp, all in pixels.
	 */
	int														popupOffsetY;
	private int												thumbSize;
	int														popupOffsetYLarge;
	/**
	 * Set by sendMessage for text messages, so the next cursor delivery scrolls to the end;
	 * onLoadFinished clears it after each delivery.
	 */
	public static boolean									reloadPending;
	int														popupMarginX;
	int														popupMarginY;
	private final int										pageSize					= 50;
	/**
	 * The row count of the cursor after the last page load that added rows; it is compared with
	 * loadedPosition to detect a page that brought nothing new.
	 */
	private int												loadedCount					= 0;
	/**
	 * Read by onLoadFinished: below pageSize it means everything is loaded, otherwise the list is
	 * positioned pageSize rows down.
	 */
	int														loadedPosition				= 0;
	/**
	 * Incremented by bindView whenever the top row is bound while allLoaded is false, before the
	 * loader is restarted.
	 */
	int														loaderPage					= 1;
	/**
	 * The page of the previous delivery; onLoadFinished compares it with loaderPage to tell a new
	 * page from a repeated load.
	 */
	private int												previousPage				= 1;
	/**
	 * Stops bindView from requesting further pages once a load shows that no older messages
	 * remain.
	 */
	private boolean											allLoaded					= false;
	/**
	 * Becomes true on the first page request from bindView and stays true afterwards; until then
	 * onLoadFinished only swaps the cursor.
	 */
	private boolean											pageRequested				= false;
	ImageLoader												imageLoader;

	/**
	 * Swaps in each new cursor, then picks the scroll target. If loadedPosition is below pageSize
	 * (for example 30 against 50), scrollPosition becomes 30 and paging stops. Otherwise, for
	 * example at 120, scrollPosition becomes 50 and paging continues. After a page request, a send
	 * leads to a scroll to the end, a new page that added rows keeps the reading place, and a new
	 * page that added nothing ends paging and scrolls to the top.
	 */
	@Override
	public final void onLoadFinished(final Loader loader, final Object data)
	{
		Cursor cursor = (Cursor) data;

		if (cursor != null)
		{
			// The adapter rebinds from this cursor; the loader, not this method, owns the cursor's
			// lifetime.
			messageAdapter.swapCursor(cursor);

			if (loadedPosition < pageSize)
			{
				scrollPosition = loadedPosition;
				allLoaded = true;
			}
			else
			{
				scrollPosition = pageSize;
				allLoaded = false;
			}

			Log.d("Position", "" + scrollPosition);
			// Only set once the adapter has asked for a further page, so the first delivery never
			// scrolls here.
			if (pageRequested)
			{
				// The user just sent text, so the newest message at the bottom is shown instead of
				// the old reading position.
				if (reloadPending)
				{
					messageList.post(new ScrollToEndTask(this));
					loadedCount = cursor.getCount();
				}
				else if (loaderPage != previousPage && loadedPosition != loadedCount)
				{
					messageList.post(new ScrollToPositionTask(this));
					loadedCount = cursor.getCount();
				}
				else if (loaderPage != previousPage && loadedPosition == loadedCount)
				{
					allLoaded = true;
					messageList.post(new ScrollToStartTask(this));
				}
				else if (loaderPage == previousPage && loadedPosition == previousPage)
				{
					allLoaded = true;
				}
			}
			// Reset on every delivery so one send causes only one scroll to the end, and
			// previousPage now records this page.
			reloadPending = false;
			previousPage = loaderPage;
		}
	}

	/**
	 * Reads the chat identity from the intent extras, finds the views, wires their listeners and
	 * starts the message loader. It then sets up the image loader and the local broadcast
	 * receiver, and may post the creation of a new group.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_message);
		// Keeps the soft keyboard closed when the chat opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		handler = new Handler();
		contactManager = CallLogDatabase.getInstance(this);

		// groupId, isGroup and contactNumber are static, so the most recently created instance
		// overwrites them for all instances, until an earlier one comes back (onRestart).
		groupId = getIntent().getStringExtra("groupid");
		groupName = getIntent().getStringExtra("groupname");
		if (groupName == null || groupName.length() == 0)
			groupName = "Group";

		contactNumber = getIntent().getStringExtra("number");
		contactNumber = contactManager.normalizeNumber(contactNumber);

		// Set when this screen was started to turn a one-to-one chat into a new group; it triggers
		// CreateGroupRunnable at the end of onCreate.
		boolean isNewGroup = getIntent().getBooleanExtra("create_group", false);
		// Converts dp to pixels for the current density. At a density of 2.0, 40 dp gives -80 and
		// 190 dp gives -380.
		popupOffsetY = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		popupOffsetYLarge = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());
		popupMarginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		messageOptionsPopup = new MessageOptionsPopup(this);
		messageOptionsPopup.setOnDismissListener(this);
		contactNames = new HashMap<String, String>();

		// Reads "number" again. When it is absent, the chat is a group built from
		// "selectednumbers"; with neither extra, isGroup keeps the value an earlier instance left.
		contactNumber = getIntent().getStringExtra("number");
		if (contactNumber == null)
		{
			String[] selectednumbers = getIntent().getStringArrayExtra("selectednumbers");
			if (selectednumbers != null)
			{
				isGroup = true;
				groupMembers = new String[selectednumbers.length];
				Log.d("MobileDialer", "Group members ");
				for (int i = 0; i < selectednumbers.length; i++)
				{
					// Every member number is normalized, so names and avatars are keyed the same
					// way as message numbers.
					groupMembers[i] = contactManager.normalizeNumber(selectednumbers[i]);
					Log.d("MobileDialer", "" + groupMembers[i]);
				}
			}
		}
		else
		{
			isGroup = false;
			contactNumber = contactManager.normalizeNumber(contactNumber);
		}

		// determine the screen width and height
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int width = 0;
		// Before API 13, Display.getSize did not exist, so the deprecated getWidth and getHeight
		// are used there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			width = display.getWidth(); // deprecated
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		this.screenWidth = width;

		Display display1 = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			height = display1.getHeight(); // deprecated
		}
		else
		{
			Point size = new Point();
			display1.getSize(size);
			height = size.y;
		}
		this.screenHeight = height;

		// For example, a 1080 px wide screen at density 3.0 gives 150 dp = 450 px, so
		// maxBubbleWidth = 630.
		this.maxBubbleWidth = this.screenWidth - ImageUtils.dpToPx(thumbWidthDp, this);

		showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		showOptionsLayout.setVisibility(View.GONE);

		findViewById(R.id.emo_pad_container).setVisibility(View.GONE);

		messageInput = (EditText) findViewById(R.id.message_out);
		messageInput.setOnEditorActionListener(new SendOnEditorAction(this));
		// The text watcher is added only for one-to-one chats with file transfer enabled, the same
		// condition that hides the send button at the end of onCreate.
		if (SIPProvider.getConfig().FILE_TRANSFER && !isGroup)
			messageInput.addTextChangedListener(new InputTextWatcher(this));

		messageList = (ListView) findViewById(R.id.message_list);
		messageList.requestFocus();

		messageAdapter = new MessageAdapter();
		messageList.setAdapter(messageAdapter);

		// loads the data in background
		getSupportLoaderManager().initLoader(0, null, this);

		sendButton = (ImageButton) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new SendClickListener(this));
		emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);

		fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
		fileTransferButton.setOnClickListener(new FileTransferClickListener(this));

		emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new EmoticonClickListener2(this));

		soundButton = (ImageButton) findViewById(R.id.button_sound);
		soundButton.setOnClickListener(new SoundClickListener(this));

		presenceIcon = (ImageView) findViewById(R.id.state);
		nameView = (TextView) findViewById(R.id.name);
		numberView = (TextView) findViewById(R.id.number);

		if (isGroup)
			presenceIcon.setVisibility(View.GONE);

		// This first icon is a fallback. The presence status read below replaces it for states 1
		// to 4, and any other state keeps this choice.
		if (contactManager.getOnlineStatus(contactNumber) == 1)
		{
			presenceIcon.setImageResource(android.R.drawable.presence_online);
		}
		else
		{
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
		}

		if (!isGroup)
		{
			String contactName = ContactLookup.getContactName(this, contactNumber);
			if (contactName == null || contactName.equals(""))
			{
				nameView.setText(contactNumber);
				numberView.setText(R.string.unknown);
				contactNames.put(contactNumber, contactNumber);
			}
			else
			{
				nameView.setText(contactName);
				numberView.setText(contactNumber);
				contactNames.put(contactNumber, contactName);
			}
		}
		else
		{
			updateParticipants();

			// A group without an id is still being created, so input is disabled with a wait hint
			// until the id is known.
			if (groupId == null)
			{
				nameView.setText(groupName);
				messageInput.setEnabled(false);
				messageInput.setHint("Please wait...");
			}
			else
			{
				groupName = CallLogDatabase.getInstance(this).getGroupName(groupId);
				nameView.setText(groupName);
			}
		}

		int state = contactManager.getPresenceStatus(contactNumber);
		if (state == 1)
		{
			presenceIcon.setImageResource(android.R.drawable.presence_online);
		}
		else if (state == 4)
		{
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
		}
		else if (state == 2)
		{
			presenceIcon.setImageResource(android.R.drawable.presence_busy);
		}
		else if (state == 3)
		{
			presenceIcon.setImageResource(android.R.drawable.presence_away);
		}

		contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
		contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));

		menuButton = (ImageView) findViewById(R.id.imageViewMenu);
		menuButton.setOnClickListener(new MenuClickListener(this));
		optionsLayout = findViewById(R.id.include_options_layout);
		TextView addPeople = (TextView) findViewById(R.id.textViewAddPeople);
		TextView leaveChat = (TextView) findViewById(R.id.textViewLeaveChat);
		TextView removePeople = (TextView) findViewById(R.id.textViewRemovePeople);
		TextView changeGroupName = (TextView) findViewById(R.id.textViewChangeGroupName);

		if (!isGroup) // not a group
		{
			leaveChat.setVisibility(View.GONE);
			removePeople.setVisibility(View.GONE);
			changeGroupName.setVisibility(View.GONE);
		}

		// Only groups with a stored id have flags. An owner flag of 1 allows removing people, and
		// an active flag other than 1 hides the menu and the whole sending area.
		if (groupId != null)
		{
			canRemovePeople = CallLogDatabase.getInstance(this).getGroupOwnerFlag(groupId) == 1;
			isGroupActive = CallLogDatabase.getInstance(this).getGroupActiveFlag(groupId) == 1;
		}

		if (isGroupActive == false)
		{
			menuButton.setVisibility(View.GONE);
			findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
		}

		if (canRemovePeople == false)
		{
			removePeople.setVisibility(View.GONE);
		}

		optionsLayout = findViewById(R.id.include_options_layout);

		// Each listener gets this activity, and the group-only options were hidden above for
		// one-to-one chats.
		addPeople.setOnClickListener(new AddPeopleClickListener(this));
		removePeople.setOnClickListener(new RemovePeopleClickListener(this));
		leaveChat.setOnClickListener(new LeaveGroupClickListener(this));
		changeGroupName.setOnClickListener(new ChangeNameClickListener(this));

		// initializing placeholder images
		placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_medium);
		// Placeholders are decoded once here and reused for every row whose media file is missing
		// or not yet drawn.
		placeholderVideo = BitmapFactory.decodeResource(getResources(), R.drawable.video_placeholder);
		placeholderFile = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_icon_big);
		placeholderAudio = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file_icon);

		// Determine the screen size for the media thumbnails
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			width = display.getWidth(); // deprecated
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		// Media thumbnails are a quarter of the screen width, for example 270 px on a 1080 px wide
		// screen.
		mediaThumbSize = width / 4;

		// ListScrollListener receives this activity when the list scrolls.
		messageList.setOnScrollListener(new ListScrollListener(this));

		// The memory cache gets 10% of the maximum heap, in kilobytes. A 256 MB heap gives
		// round(26843545.6 / 1024) = 26214 KB.
		ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(this, "thumbs");
		// allot memory for cache
		cacheConfig.memoryCacheSize = Math.round(0.10f * Runtime.getRuntime().maxMemory() / 1024);

		imageLoader = new ImageLoader(this, mediaThumbSize);
		imageLoader.setLoadingImage(placeholderImage);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheConfig);
		imageLoader.initCache();

		if (getIntent().hasExtra("compose"))
		{
			draftText = getIntent().getStringExtra("compose");
			messageInput.setText(draftText);
		}

		// Listens for message updates on the app's message action; onDestroy unregisters the
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

		// The "changestatus" broadcast goes to every receiver registered for this action,
		// including the one this instance registered just above.
		Intent checkIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		checkIntent.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(checkIntent);

		// Shows the dialer's current status text and registration state right away, through the
		// handler, without waiting for the next update.
		showStatus(ITelMobileDialerGUI.statusText);
		setOnlineIndicator(SIPProvider.registered);
		thumbSize = DurationFormatter.getAvatarSize(this);

		if (isNewGroup)
		{
			// Delayed by 100 ms and run through the handler, so group creation starts after
			// onCreate has returned.
			Runnable createGroupTask = new CreateGroupRunnable(this);
			handler.postDelayed(createGroupTask, 100);
		}
		pendingPhotoNumbers = new HashSet<String>();

		// For one-to-one chats with file transfer, the send button starts hidden. In every other
		// case the file and sound buttons are hidden, leaving only the send button.
		if (SIPProvider.getConfig().FILE_TRANSFER && !isGroup)
			sendButton.setVisibility(View.GONE);
		else
		{
			fileTransferButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume, so the flag is already true during the rest of resume.
		activityVisible = true;
		super.onResume();
		showOptionsLayout.setVisibility(View.GONE);
		AppSession.activityResumed();
		// Lets the image loader finish its work again after onPause told it to exit early.
		imageLoader.setExitTasksEarly(false);
	};

	@Override
	protected void onRestart()
	{
		// onRestart runs only after onStop, so the values saved by onPause are always present
		// here.
		super.onRestart();
		// Back from another chat, which set the statics to its own: this chat takes its own back.
		contactNumber = ownNumber;
		groupId = ownGroupId;
		isGroup = ownIsGroup;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		activityVisible = false;
		// Saves the shared static identity, so another chat opened on top cannot leave this one
		// with its values.
		ownNumber = contactNumber;
		ownGroupId = groupId;
		ownIsGroup = isGroup;

		// Makes pending image tasks stop early and writes the cache out while the screen is not
		// visible.
		imageLoader.setPauseWork(false);
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		AppSession.activityLeft();
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is unregistered and contactNumber cleared, so the static no longer names
		// this chat after destruction; not when another chat is on screen again, whose it is now.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		if (!activityVisible)
			contactNumber = "";
		super.onDestroy();
		// The image cache is closed after super.onDestroy, as the last step of teardown.
		imageLoader.closeCache();
	};

	/**
	 * Builds a comma-separated participant string, for example "Ann, 5550100, Bob" for three
	 * members, but shows only the member count. It also stores each member's display name in
	 * contactNames. The input field is hidden when the group has no members. groupMembers must not
	 * be null.
	 */
	final void updateParticipants()
	{
		String participants = "";

		for (int i = 0; i < groupMembers.length; i++)
		{
			String contactName = ContactLookup.getContactName(this, groupMembers[i]);

			String comma = "";
			if (i < (groupMembers.length - 1))
				comma = ", ";

			if (contactName == null || contactName.equals(""))
			{
				participants += groupMembers[i] + comma;
				contactNames.put(groupMembers[i], groupMembers[i]);
			}
			else
			{
				participants += contactName + comma;
				contactNames.put(groupMembers[i], contactName);
			}
		}

		numberView.setText(groupMembers.length + " participants");
		if (groupMembers.length <= 0)
			messageInput.setVisibility(View.GONE);
		else
			messageInput.setVisibility(View.VISIBLE);
	}

	/**
	 * Back first closes the open pad, then the options layout, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
		}
		else if (showOptionsLayout.getVisibility() == View.VISIBLE)
		{
			showOptionsLayout.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Called for the initial initLoader and again for every restartLoader(0, ...) that bindView
	 * issues when it pages.
	 */
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new MessageCursorLoader(SendMessageActivity.this, this);
	}

	/**
	 * Drops the cursor so the adapter no longer reads from a cursor the loader is releasing.
	 */
	@Override
	public final void onLoaderReset(Loader loader)
	{
		messageAdapter.swapCursor(null);
	}

	// receiver
	private BroadcastReceiver messageReceiver = new MessageUpdateReceiver(this);

	/**
	 * Files go out only while registered with the dialer; otherwise a toast is shown and nothing
	 * is sent. The target is the normalized contactNumber.
	 */
	private void sendFile(String path)
	{
		if (SIPProvider.registered)
			sendDialerBroadcast("outgoingfile", contactManager.normalizeNumber(contactNumber), path);
		else
			Toast.makeText(SendMessageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onEmoticonClick(int index)
	{

		// The emoticon code is appended to the end of the text, and setTextKeepState keeps the
		// editor's current state while the text is set.
		Emoticon emoticon = EmoticonUtils.emoticons.get(index);
		messageInput.setTextKeepState(messageInput.getText() + emoticon.code);
	}

	/**
	 * Static, so the capture path outlives this instance for as long as the process lives. It is
	 * set before the camera starts and read in onActivityResult.
	 */
	private static String capturePath;

	/**
	 * Option 0 captures a photo (request 101), 1 captures a video (103), 2 picks a gallery image
	 * (104) and 3 opens the file chooser (102); any other value does nothing.
	 */
	@Override
	public final void onOptionClicked(int which)
	{

		if (which == 0)
		{
			Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null)
			{
				File photoFile = null;
				try
				{
					// The file name prefix is the time in GMT in yyyyMMdd_HHmmss form;
					// createTempFile adds digits of its own plus ".jpg".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					File storageDir = null;

					String imageFileName = "JPEG_" + sdf.format(new Date()) + "_";

					// Without public storage, the directory becomes a "Pictures" folder under the
					// external storage root. mkdir creates only that last level.
					if (StorageUtils.hasPublicStorage())
					{
						storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

						if (storageDir.exists() == false)
							storageDir.mkdir();
					}
					else
					{
						String picturesFolderName = "Pictures";

						File externalStorage = Environment.getExternalStorageDirectory();
						storageDir = new File(externalStorage, picturesFolderName);

						if (storageDir.exists() == false)
							storageDir.mkdir();
					}

					photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
					capturePath = photoFile.getAbsolutePath();
				}
				catch (IOException ex)
				{
					Log.e("MobileDialer", String.valueOf(ex));
				}

				// Continue only if the File was successfully created
				if (photoFile != null)
				{
					// The camera writes into our file, which is why onActivityResult reads
					// capturePath rather than the returned intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, 101);
				}
			}
		}
		else if (which == 1)
		{
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
			{
				// The camera names the video itself: a cancel has no file of ours to delete.
				capturePath = null;
				startActivityForResult(takeVideoIntent, 103);
			}
		}
		else if (which == 3) // file
		{
			Intent intent = new Intent(this, FileChooserActivity.class);
			startActivityForResult(intent, 102);
		}
		else if (which == 2)// Image from storage
		{
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try
			{
				startActivityForResult(intent, 104);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null path means no recording was made; otherwise the pad is closed and the audio file is
	 * sent.
	 */
	@Override
	public final void onRecordingFinished(String audioFilePath)
	{

		if (audioFilePath != null)
		{
			Log.d("MobileDialer", "Audio file path " + String.valueOf(audioFilePath));
			emoPadContainer.setVisibility(View.GONE);
			sendFile(audioFilePath);
		}
	}

	/**
	 * Puts the pair {target, value} under the command name as a String array extra on the dialer's
	 * GUI action.
	 */
	final void sendDialerBroadcast(String command, String target, String value)
	{
		Intent sendFileIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		sendFileIntent.putExtra(command, new String[]{ target, value });
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendFileIntent);
	}

	// asks the dialer to create a group with the given members
	void createGroup(String[] members, String name)
	{
		Intent createIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The members are joined with ";", so {"111", "222"} becomes "111;222".
		createIntent.putExtra("creategroup", new String[]{ DurationFormatter.join(";", members), name });
		LocalBroadcastManager.getInstance(this).sendBroadcast(createIntent);
	}

	// sends the typed text, or the file when the text is a "[file]:" reference
	void sendMessage()
	{
		// The text is trimmed first, so input that is only spaces sends nothing.
		String message = messageInput.getText().toString().trim();
		if (SIPProvider.registered)
		{
			if (!message.equals(""))
			{
				if (message.startsWith("[file]:"))
				{
					// "[file]:" is 7 characters, so "[file]:/sdcard/a.jpg" sends the file
					// "/sdcard/a.jpg".
					sendFile(message.substring(7));
				}
				else
				{
					// Only text sends ask for the scroll to the end; the input is cleared after
					// either kind of send.
					reloadPending = true;
					if (groupId == null)
						sendDialerBroadcast("outgoingmessage", contactManager.normalizeNumber(contactNumber), message);
					else
						sendDialerBroadcast("outgoinggroupmessage", groupId, message);
				}
				messageInput.setText("");
			}
		}
		else
		{
			// While unregistered, the typed text is left in the input so it can be sent later.
			Toast.makeText(SendMessageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}

	// shows the pad that belongs to the clicked button, or hides it when clicked again
	void togglePad(View view)
	{
		if (selectedButtonId == view.getId() && emoPadContainer.getVisibility() == View.VISIBLE)
		{
			emoPadContainer.setVisibility(View.GONE);
			return;
		}
		selectedButtonId = view.getId();
		emoPadContainer.setVisibility(View.VISIBLE);

		if (view.getId() == R.id.button_emoticon)
		{
			// Each click replaces the pad's fragment with a new one, so a pad's state does not
			// carry over after switching pads.
			getSupportFragmentManager().beginTransaction().replace(R.id.emo_pad_container, new EmoPadFragment(), "emopadfragment").commit();
		}
		else if (view.getId() == R.id.button_filetransfer)
		{
			getSupportFragmentManager().beginTransaction().replace(R.id.emo_pad_container, new MultimediaShareFragment(), "filetransferfragment").commit();
		}
		else if (view.getId() == R.id.button_sound)
		{
			getSupportFragmentManager().beginTransaction().replace(R.id.emo_pad_container, new SoundRecorderFragment(), "soundrecorderfragment").commit();
		}
	}

	// replaces any shown "dialog" fragment with the group members dialog
	void showGroupMembersDialog(String[] numbers)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
		if (previous != null)
		{
			transaction.remove(previous);
		}
		// With the transaction on the back stack, Back closes the dialog and restores the previous
		// one.
		transaction.addToBackStack(null);
		GroupMembersFragment.newInstance(numbers, groupName, groupId).show(transaction, "dialog");
	}

	/**
	 * Unlike sendDialerBroadcast, this sends a single String extra rather than a two-element
	 * array.
	 */
	void sendDialerCommand(String command, String value)
	{
		Intent commandIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		commandIntent.putExtra(command, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(commandIntent);
	}

	/**
	 * The name is shown at once, without waiting for the dialer to confirm the change.
	 */
	void changeGroupName(String name)
	{
		sendDialerBroadcast("changegroupname", groupId, name);
		groupName = name;
		nameView.setText(name);
	}

	/**
	 * Shows again the menu and sending area that onCreate hides for an inactive group.
	 */
	void showSendingLayout()
	{
		menuButton.setVisibility(View.VISIBLE);
		findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the message cursor to rows. Each row is one inflated layout holding incoming, outgoing
	 * and system parts; binding shows one part and hides the others. It also handles media
	 * thumbnails, audio items, avatars and the page request.
	 */
	final class MessageAdapter extends CursorAdapter
	{
		final SendMessageActivity											activity			= SendMessageActivity.this;
		/**
		 * Keyed by number, plus "ownimage" for the user's own avatar. A null value records that no
		 * photo was found, so the lookup is not repeated.
		 */
		private HashMap<String, Bitmap>										bitmapCache			= new HashMap<String, Bitmap>();
		/**
		 * Only the day is formatted, so two messages on the same calendar day produce the same
		 * string and share one header.
		 */
		DateFormat															dateFormat			= new SimpleDateFormat("dd, MMM yyyy");
		private Bitmap														defaultImage;
		/**
		 * Holds the image dimensions of up to 100 file paths, so the image is not read again each
		 * time its row is bound.
		 */
		private LruCache<String, ImageSize>					imageCache			= new LruCache<String, ImageSize>(
				100);

		public MessageAdapter()
		{
			// The adapter starts without a cursor and with auto-requery off; data arrives only
			// through swapCursor from onLoadFinished.
			super(SendMessageActivity.this, null, false);
			defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
		}

		/**
		 * Fills a recycled row for the cursor's current message. Every view that might hold data
		 * from the previous message is set or hidden again. Binding the top row may start loading
		 * the next page.
		 */
		@Override
		public final void bindView(View view, Context context, Cursor cursor)
		{

			ViewHolder holder = (ViewHolder) view.getTag();

			String number = null;
			String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
			long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			number = cursor.getString(cursor.getColumnIndex("number"));
			Long millis = cursor.getLong(cursor.getColumnIndex("date"));
			short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
			int statusCode = cursor.getInt(cursor.getColumnIndex("deliverystatus"));

			String filePath = null;
			// A file message stores "[file]:" followed by the path; the rest of binding branches
			// on whether filePath is set.
			if (messageContent.startsWith("[file]:"))
			{
				filePath = messageContent.substring("[file]:".length());
			}

			int position = cursor.getPosition();
			String time = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			String previousTime = "";

			// Reads the previous row's day to decide on a header. At row 0, moveToPosition(-1)
			// fails, previousTime stays empty, and the header is shown.
			if (cursor.moveToPosition(position - 1))
			{
				previousTime = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			// Moves the cursor back, because the reads and the paging check below depend on the
			// current position.
			cursor.moveToPosition(position);

			boolean showDateHeader = previousTime.equalsIgnoreCase("") ? true : !time.equalsIgnoreCase(previousTime);

			if (showDateHeader)
			{
				String timeString = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));

				// Compares formatted days rather than timestamps. "Yesterday" is the day of now
				// minus 86,400,000 ms.
				if (timeString.equals(dateFormat.format(new Date())))
				{ // Today
					timeString = getString(R.string.today);
				}
				else if (timeString.equals(dateFormat.format(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)))))
				{ // Yesterday
					timeString = getString(R.string.yesterday);
				}

				holder.timeHeader.setVisibility(View.VISIBLE);
				holder.timeHeaderText.setText(timeString);
			}
			else
			{
				holder.timeHeader.setVisibility(View.GONE);
			}

			// Type 1 fills the incoming layout with sender name and avatar, type 0 the outgoing
			// layout with a delivery icon, and type 2 a plain system text.
			if (messageType == 1)
			{
				holder.meLayout.setVisibility(View.GONE);
				holder.heLayout.setVisibility(View.VISIBLE);
				holder.systemMessage.setVisibility(View.GONE);
				if (filePath == null)
				{
					holder.messageHe.setText(EmoticonUtils.getEmoticonText(context, messageContent));
					holder.messageHe.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.messageHe.setVisibility(View.GONE);
				}
				holder.timeHe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis)));

				// Names not found in contactNames are looked up once and cached, falling back to
				// the number itself.
				String contactName = contactNames.get(number);
				if (contactName == null)
				{
					contactName = ContactLookup.getContactName(SendMessageActivity.this, number);

					if (contactName == null || contactName.equals(""))
					{
						contactNames.put(number, number);
					}
					else
					{
						contactNames.put(number, contactName);
					}
				}

				holder.contactNameHe.setText(contactNames.get(number));

				// Listeners are set again on every bind, because a recycled row would otherwise
				// act on the message it showed before.
				holder.heLayout.setOnLongClickListener(new MessageLongClickListener(this, holder, messageContent, millis));
				holder.multimediaHe.setOnClickListener(new FileOpenClickListener(this, filePath));
				holder.audioContentHe.setOnClickListener(new FileOpenClickListenerTwo(this, filePath));
			}
			else if (messageType == 0)
			{
				holder.heLayout.setVisibility(View.GONE);
				holder.meLayout.setVisibility(View.VISIBLE);
				holder.systemMessage.setVisibility(View.GONE);

				if (filePath == null)
				{
					holder.messageMe.setText(EmoticonUtils.getEmoticonText(context, messageContent));
					holder.messageMe.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.messageMe.setVisibility(View.GONE);
				}

				holder.timeMe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis)));

				// Status 404 shows failed, 200 sent, 100 pending and -1 trying; any other code
				// leaves the icon the recycled row already had.
				if (statusCode == 404)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
				}
				else if (statusCode == 200)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
				}
				else if (statusCode == 100)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
				}
				else if (statusCode == -1)
				{
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
				}

				holder.meLayout.setOnLongClickListener(new OwnMessageLongClickListener(this, holder, messageContent, millis));
				holder.multimediaMe.setOnClickListener(new FileOpenClickListenerThree(this, filePath));
				holder.audioContentMe.setOnClickListener(new FileOpenClickListenerFour(this, filePath));
			}
			else if (messageType == 2)
			{
				holder.meLayout.setVisibility(View.GONE);
				holder.heLayout.setVisibility(View.GONE);
				holder.systemMessage.setVisibility(View.VISIBLE);
				holder.systemMessage.setText(messageContent);
			}

			if (filePath != null)
			{
				RelativeLayout layout;

				if (messageType == 0)
					layout = holder.multimediaMe;
				else
					layout = holder.multimediaHe;

				if (statusCode == 1000) // status 1000: show the loading image
				{
					layout.setVisibility(View.VISIBLE);
					int margin = ImageUtils.dpToPx(30, SendMessageActivity.this);
					// The loading square is half the bubble width minus both margins. With
					// maxBubbleWidth 630 and a 90 px margin (30 dp at density 3.0), that gives 315
					// - 180 = 135 px per side.
					LayoutParams imageViewParams = new LayoutParams(maxBubbleWidth / 2 - 2 * margin, maxBubbleWidth / 2 - 2 * margin);
					imageViewParams.setMargins(margin, margin, margin, margin);

					final ImageView iv = new RecyclingImageView(SendMessageActivity.this);
					iv.setLayoutParams(imageViewParams);
					layout.removeAllViews();
					layout.addView(iv);

					Glide.with(SendMessageActivity.this).load(R.drawable.loading_image).asGif().dontAnimate().into(iv);

				}
				else
				{
					File file = new File(filePath);
					// The type is found by searching the MIME type text: image is 100, video 101,
					// audio 102, and anything else, including an unknown type, stays 103.
					int fileType = 103; // default = others

					String mimeType = getMimeType(file);
					if (mimeType != null)
					{
						if (mimeType.contains("image"))
							fileType = 100;
						else if (mimeType.contains("video"))
							fileType = 101;
						else if (mimeType.contains("audio"))
							fileType = 102;
					}

					if (fileType == 100) // Image
					{
						boolean fileExists = file.exists();

						layout.setVisibility(View.VISIBLE);
						ImageSize imageSize = null;

						float multi;
						LayoutParams imageViewParams;
						if (fileExists)
						{
							imageSize = getCachedImage(filePath);
							if (imageSize == null)
							{
								// The size is read from the file only on a cache miss, then stored
								// for later binds of the same path.
								imageSize = ImageUtils.getImageSize(filePath);

								if (getCachedImage(filePath) == null)
									imageCache.put(filePath, imageSize);
							}
							// The image is first scaled to the bubble width, then capped at half
							// the screen height. For a 1260x2000 image, 630 px bubble and 1920 px
							// screen: multi_width 0.5 gives height 1000, which is capped to 960;
							// multi_height 0.48 gives width ceil(604.8) = 605, and multi becomes
							// 0.4.
							float multi_width = (float) maxBubbleWidth / imageSize.width;
							int newHeight = (int) Math.ceil(multi_width * imageSize.height);
							final float multi_height;
							int newWidth = maxBubbleWidth;

							if (newHeight > (screenHeight / 2)) // if more than
																// half of the
																// screen
																// height
							{
								newHeight = screenHeight / 2; // adjust
																// according to
																// height
								multi_height = (float) newHeight / imageSize.height;
								newWidth = (int) Math.ceil(multi_height * imageSize.width);

								multi = 1;
							}
							else
							{
								multi_height = 1;
								multi = 1;
							}

							// Any downscaling makes Glide decode at 40% of the view size; images
							// that are only enlarged decode at full view size.
							if (multi_width < 1 || multi_height < 1)
							{
								multi = 0.4f;
							}

							imageViewParams = new LayoutParams(newWidth, newHeight);
						}
						else
						{
							// When the file is missing, a square thumbnail-sized view holds the
							// placeholder instead.
							multi = 1;
							imageViewParams = new LayoutParams(mediaThumbSize, mediaThumbSize);
						}

						final ImageView iv = new RecyclingImageView(SendMessageActivity.this);
						iv.setLayoutParams(imageViewParams);
						iv.setScaleType(ScaleType.FIT_XY);
						layout.removeAllViews();
						layout.addView(iv);

						if (fileExists)
						{

							Log.d("MobileDialer", "Size multi " + String.valueOf(multi));
							Glide.with(SendMessageActivity.this).load(filePath).asBitmap().centerCrop().sizeMultiplier(multi).dontAnimate().into(iv);
						}
						else
						{
							iv.setImageBitmap(placeholderImage);
						}
					}
					else if (fileType == 101) // Video
					{
						boolean fileExists = file.exists();

						layout.setVisibility(View.VISIBLE);

						LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						// A play icon is centred over the thumbnail, added after it so it draws on
						// top.
						final ImageView over = new RecyclingImageView(SendMessageActivity.this);
						over.setLayoutParams(layoutParams);

						LayoutParams imageParams = new LayoutParams(mediaThumbSize, mediaThumbSize);
						final ImageView iv = new ImageView(SendMessageActivity.this);
						iv.setLayoutParams(imageParams);
						iv.setScaleType(ScaleType.CENTER_CROP);
						layout.removeAllViews();
						layout.addView(iv);
						layout.addView(over);
						over.setImageResource(R.drawable.av_play_over_video_holo_dark);

						// Video frames are loaded only when the file exists and public storage is
						// available; otherwise the video placeholder is shown.
						if (fileExists && StorageUtils.hasPublicStorage())
						{
							Glide.with(SendMessageActivity.this).load(filePath).asBitmap().centerCrop().sizeMultiplier(0.6f).into(iv);
						}
						else
						{
							iv.setImageBitmap(placeholderVideo);
						}
					}
					else if (fileType == 102) // Audio
					{
						// A new item is made on every bind, reading the file's metadata
						// synchronously, and it replaces the map entry, so playback drives the
						// views bound last.
						AudioItem item = new AudioItem(filePath);

						if (messageType == 0)
						{

							item.setPlayIcon(holder.audioIconMe);
							item.setPlayText(holder.audioPlayTextMe);
							item.setDurationView(holder.audioDurationMe);

							holder.audioContentMe.setVisibility(View.VISIBLE);
							holder.multimediaMe.setVisibility(View.GONE);
						}
						else
						{
							item.setPlayIcon(holder.audioIconHe);
							item.setPlayText(holder.audioPlayTextHe);
							item.setDurationView(holder.audioDurationHe);

							holder.audioContentHe.setVisibility(View.VISIBLE);
							holder.multimediaHe.setVisibility(View.GONE);
						}
						audioItems.put(filePath, item);
					}
					else
					// Other
					{
						layout.setVisibility(View.VISIBLE);

						LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						final ImageView iv = new ImageView(SendMessageActivity.this);
						iv.setLayoutParams(imageParams);
						iv.setScaleType(ScaleType.FIT_XY);
						layout.removeAllViews();
						layout.addView(iv);

						iv.setImageBitmap(placeholderFile);
					}

					// Non-audio rows hide both audio layouts, so a recycled row does not show the
					// audio controls of an earlier message.
					if (fileType != 102)
					{
						holder.audioContentHe.setVisibility(View.GONE);
						holder.audioContentMe.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				// Text and system messages hide all media and audio layouts.
				holder.multimediaMe.setVisibility(View.GONE);
				holder.multimediaHe.setVisibility(View.GONE);
				holder.audioContentHe.setVisibility(View.GONE);
				holder.audioContentMe.setVisibility(View.GONE);
			}

			// Binding the top row means the user reached the oldest loaded message, so the next
			// page is requested by restarting loader 0.
			if (cursor.getPosition() == 0 && !allLoaded)
			{
				loaderPage++;
				pageRequested = true;
				getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
			}

			if (messageType == 1)
			{
				// A number in pendingPhotoNumbers gets one fresh avatar load and is then removed,
				// so later binds use the cache.
				if (pendingPhotoNumbers.contains(number))
				{
					bindContactImage(number, holder, context, true);
					pendingPhotoNumbers.remove(number);
				}
				else
				{
					bindContactImage(number, holder, context, false);
				}
			}
			else if (messageType == 0)
			{
				// The user's own avatar is resolved once: first from the stored avatar file, then
				// from the user's own contact, then the default image. The outcome, even null, is
				// cached under "ownimage".
				if (!bitmapCache.containsKey("ownimage"))
				{
					int bitmapWidth = thumbSize;
					int bitmapHeight = thumbSize;
					Bitmap bitmap = null;
					File avatarBuffer = AvatarLoader.getAvatarFile(context, null);
					if (avatarBuffer.exists())
					{
						bitmap = AvatarLoader.decodeFile(avatarBuffer.getAbsolutePath(), bitmapWidth, bitmapHeight);
					}

					if (bitmap != null)
					{
						bitmap = AvatarLoader.scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
					}
					else
					{
						Uri contactUri = ContactLookup.getOwnContactUri(context);
						if (contactUri == null)
						{
							bitmap = null;
						}
						else
						{
							bitmap = AvatarLoader.loadBitmap(context, contactUri, bitmapWidth, bitmapHeight);
							bitmap = AvatarLoader.scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
						}
					}

					if (bitmap != null)
					{
						Log.d("MobileDialer", "bitmap me width " + bitmap.getWidth() + " height " + bitmap.getHeight());
						holder.contactImageMe.setImageBitmap(bitmap);
						bitmapCache.put("ownimage", bitmap);
					}
					else
					{
						holder.contactImageMe.setImageBitmap(defaultImage);
						bitmapCache.put("ownimage", null);
					}
				}
				else
				{
					Bitmap bitmap = bitmapCache.get("ownimage");
					if (bitmap != null)
					{
						holder.contactImageMe.setImageBitmap(bitmap);
					}
					else
					{
						holder.contactImageMe.setImageBitmap(defaultImage);
					}
				}
			}
		}

		/**
		 * Decodes the sender's contact photo on a cache miss or when forced. A forced decode
		 * replaces the cached entry. A cached null shows the default image without decoding again.
		 */
		private void bindContactImage(String number, ViewHolder holder, Context context, boolean forceDecode)
		{
			if (bitmapCache.containsKey(number) && forceDecode == false)
			{
				Bitmap bitmap = bitmapCache.get(number);
				if (bitmap != null)
				{
					holder.contactImageHe.setImageBitmap(bitmap);
					return;
				}
			}
			else
			{
				Bitmap bitmap = AvatarLoader.loadContactBitmap(context, number, thumbSize, thumbSize);
				if (bitmap != null)
				{
					Log.d("MobileDialer", "bitmap he width " + bitmap.getWidth() + " height " + bitmap.getHeight());
					bitmapCache.put(number, bitmap);
					holder.contactImageHe.setImageBitmap(bitmap);
					return;
				}
				else
				{
					bitmapCache.put(number, null);
				}
			}

			holder.contactImageHe.setImageBitmap(defaultImage);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent)
		{

			// Every row inflates the same layout holding the incoming, outgoing and system parts;
			// bindView chooses which parts to show.
			View view = getLayoutInflater().inflate(R.layout.ims_message_row, null);

			ViewHolder holder = new ViewHolder();
			holder.heLayout = (RelativeLayout) view.findViewById(R.id.he);
			holder.meLayout = (RelativeLayout) view.findViewById(R.id.me);
			holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
			holder.timeHeaderText = (TextView) view.findViewById(R.id.time_header_text);
			holder.messageHe = (TextView) view.findViewById(R.id.message_he);
			// LinkMovementMethod makes links in message text clickable.
			holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeHe = (TextView) view.findViewById(R.id.time_he);
			holder.messageMe = (TextView) view.findViewById(R.id.message_me);
			holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
			holder.timeMe = (TextView) view.findViewById(R.id.time_me);
			holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);
			holder.contactImageMe = (ImageView) view.findViewById(R.id.contact_image_me);
			holder.contactImageHe = (ImageView) view.findViewById(R.id.contact_image_he);
			holder.systemMessage = (TextView) view.findViewById(R.id.system_message_text_view);
			holder.contactNameHe = (TextView) view.findViewById(R.id.contact_name_he);
			holder.multimediaMe = (RelativeLayout) view.findViewById(R.id.message_multimedia_me);
			holder.multimediaHe = (RelativeLayout) view.findViewById(R.id.message_multimedia_he);

			holder.audioContentMe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_me);
			holder.audioContentHe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_he);

			holder.audioIconMe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_me);
			holder.audioIconHe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_he);

			holder.audioPlayTextMe = (TextView) view.findViewById(R.id.play_pause_textview_me);
			holder.audioPlayTextHe = (TextView) view.findViewById(R.id.play_pause_textview_he);

			holder.audioDurationMe = (TextView) view.findViewById(R.id.duration_and_message_textview_me);
			holder.audioDurationHe = (TextView) view.findViewById(R.id.duration_and_message_textview_he);

			view.setTag(holder);
			return view;
		}

		private ImageSize getCachedImage(String filePath)
		{
			return imageCache.get(filePath);
		}

		/**
		 * Takes the extension from the file's URL form and maps it to a MIME type, for example
		 * "clip.mp4" to "video/mp4". It returns null when no type is known or an exception is
		 * caught.
		 */
		private String getMimeType(final File file)
		{
			try
			{
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				return mimeType;
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e2)
			{
				e2.printStackTrace();
				Log.e("MobileDialer", "Eexeption in determineFileMimeType");
			}
			return null;
		}

		// plays or pauses an audio file inline, opens any other known file type in a viewer
		void openFile(File file)
		{
			String mimeType = getMimeType(file);
			Log.d("Lmorel", "File Name " + file.getName() + " Type " + mimeType);
			if (mimeType != null)
			{
				if (mimeType.contains("audio"))
				{
					try
					{
						String absolutePath = file.getAbsolutePath();
						Log.i("jonas", "filePath: " + String.valueOf(absolutePath));
						AudioItem item = audioItems.get(absolutePath);
						if (item != null)
						{
							if (item.playing)
							{
								audioPlayer.stopItem(item);
								return;
							}
							// The player is created on the first playback and reused for every
							// later file.
							if (audioPlayer == null)
							{
								audioPlayer = new AudioPlayer();
							}
							AudioPlayer player = audioPlayer;
							try
							{
								if (player.isPlaying())
								{
									player.stopItem(player.currentItem);
								}
								player.currentItem = item;
								player.setDataSource(item.path);
								player.setOnCompletionListener(new AudioCompletionListener(player, item));
								audioPlayer.prepare();
								// intValueExact throws ArithmeticException for a position beyond
								// int range; that exception is caught below and playback is
								// skipped.
								int startPosition = new BigDecimal(item.positionMs).intValueExact();
								audioPlayer.seekTo(startPosition);
								audioPlayer.start();
								if (progressTimer != null)
								{
									progressTimer.cancel();
								}
								// The timer runs for the remaining time, for example 90,000 -
								// 30,000 = 60,000 ms when resuming at 30 s of a 90 s clip.
								progressTimer = new AudioProgressTimer(player, item.durationMs - startPosition, startPosition, item).start();
								item.playing = true;
								item.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_pause));
								item.playText.setText(getResources().getString(R.string.pause_audio_im));
								return;
							}
							catch (IOException e)
							{
								e.printStackTrace();
								return;
							}
							catch (ArithmeticException e)
							{
								e.printStackTrace();
								return;
							}
						}
						return;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e("Jonas", "Exception in opening audio file");
						return;
					}
				}
				// Any non-audio file with a known type is handed to an external viewer through
				// ACTION_VIEW with a file URI.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				startActivity(intent);
				return;
			}
			Log.d("Lmorel", "Showing alert dialog: can not determine file type");
			Toast.makeText(getApplicationContext(), R.string.can_not_determine_file_type, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts to the handler created in onCreate, so callers on other threads reach the views
	 * through the main thread; onCreate must already have run.
	 */
	public final void showStatus(final String status)
	{
		Runnable updateStatus = new StatusUpdater(this, status);
		handler.post(updateStatus);
	}

	public final void setOnlineIndicator(boolean isOnline)
	{
		// The indicator resource is chosen here, and RegistrationStatusUpdater applies it on the
		// main thread.
		int resourceId = isOnline ? R.drawable.active : R.drawable.inactive;
		Runnable updateRegistrationStatus = new RegistrationStatusUpdater(this, resourceId);
		handler.post(updateRegistrationStatus);
	}

	private Handler	handler;

	/**
	 * Holds the child views of one row, found once in newView, so bindView never searches the row
	 * again.
	 */
	static final class ViewHolder
	{
		RelativeLayout	heLayout;
		RelativeLayout	meLayout;
		LinearLayout	timeHeader;
		TextView		timeHeaderText;
		TextView		messageHe;
		TextView		timeHe;
		TextView		messageMe;
		TextView		timeMe;
		ImageView		deliveryStatus;
		ImageView		contactImageMe;
		ImageView		contactImageHe;
		TextView		systemMessage;

		TextView		contactNameHe;
		RelativeLayout	multimediaMe;
		RelativeLayout	multimediaHe;
		ViewGroup		audioContentMe;
		ViewGroup		audioContentHe;
		ImageView		audioIconMe;
		TextView		audioPlayTextMe;
		TextView		audioDurationMe;
		ImageView		audioIconHe;
		TextView		audioPlayTextHe;
		TextView		audioDurationHe;
	}

	/**
	 * Also called from onPrepareOptionsMenu, so each menu key press toggles the options panel.
	 */
	final void toggleOptions()
	{
		if (optionsLayout.getVisibility() == View.GONE)
		{
			optionsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			optionsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1001 adds people. In a group, the dialer is asked to add the members. In a
		// one-to-one chat, this screen finishes and a new one starts as a group with the selected
		// numbers plus the current contact.
		if (requestCode == 1001) // Add people
		{
			if (resultCode == RESULT_OK)
			{
				ArrayList<String> receivedNumbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");

				if (isGroup)
				{
					sendDialerBroadcast("addgroupmember", groupId,
							DurationFormatter.join(";", receivedNumbers.toArray(new String[receivedNumbers.size()])));
				}
				else
				{
					finish();

					receivedNumbers.add(contactNumber);
					Log.d("MobileDialer", "Selected numbers " + receivedNumbers);
					Intent activityIntent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
					activityIntent
							.putExtra("selectednumbers", receivedNumbers.toArray(new String[receivedNumbers.size()]));
					activityIntent.putExtra("groupname", groupName);
					activityIntent.putExtra("create_group", true);
					startActivity(activityIntent);
				}
			}

		}
		else if (requestCode == 1002) // Remove people
		{
			if (resultCode == RESULT_OK)
			{
				// The selected numbers are joined with ";" and sent to the dialer together with
				// the group id for removal.
				ArrayList<String> receivedNumbers = data.getStringArrayListExtra("selectednumbers");

				Intent sendLeave = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				sendLeave.putExtra(
						"removegroupmember",
						new String[]{
								groupId,
								DurationFormatter.join(";", receivedNumbers.toArray(new String[receivedNumbers.size()])) });
				LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(sendLeave);
			}
		}
		else if (requestCode == 100) // ims number selected
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();
				String phoneNumber = UriResolver.getInstance().getPhoneNumber(this.getApplicationContext(), uri);

				if (phoneNumber != null)
				{
					Intent gotoClass = new Intent(SendMessageActivity.this, SendMessageActivity.class);
					gotoClass.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					// Only digits are kept, so "+1 (555) 010-2000" becomes "15550102000".
					gotoClass.putExtra("number", phoneNumber.replaceAll("\\D", ""));
					gotoClass.putExtra("compose", composeText);
					startActivity(gotoClass);
				}
				else
				{
					Toast.makeText(SendMessageActivity.this, R.string.no_number_found, Toast.LENGTH_LONG).show();
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(SendMessageActivity.this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
			}

		}
		else if (requestCode == 101) // image capture
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (capturePath != null)
				{
					String imageFilePath = capturePath;

					// The photo is announced to the media scanner so it shows up in the gallery
					// before it is sent.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					try
					{
						File imageFile = new File(imageFilePath);
						Uri imageUri = Uri.fromFile(imageFile);
						mediaScanIntent.setData(imageUri);
						sendBroadcast(mediaScanIntent);
					}
					catch (Exception e)
					{
						Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
						e.printStackTrace();
					}

					Log.d("MobileDialer", "On activity result ok for image capture");
					Log.d("MobileDialer", "Current photo path : " + capturePath);
					sendFile(capturePath);
				}
				else
				{
					Toast.makeText(SendMessageActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled, Toast.LENGTH_SHORT).show();
				// The camera was given our temporary file, so a cancelled photo removes it; for
				// video, capturePath is null and nothing is deleted.
				deleteCapturedFile(capturePath);
				Log.d("MobileDialer", "Image capture canceled");
			}
		}
		else if (requestCode == 102) // file selection
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String sdcardPath = FileChooserUtils.getPath(SendMessageActivity.this, data.getData());
				sendFile(sdcardPath);

				Toast toast = Toast.makeText(SendMessageActivity.this, sdcardPath, Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(SendMessageActivity.this, R.string.file_selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == 103) // video capture
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Log.d("MobileDialer", "On activity result ok for Video capture");
				// Video is saved by the camera itself, so its file path is read from the returned
				// content URI.
				capturePath = getMediaPath(SendMessageActivity.this, data.getData());
				Log.d("MobileDialer", "Current video path " + capturePath);
				sendFile(capturePath);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled, Toast.LENGTH_SHORT).show();
				deleteCapturedFile(capturePath);
				Log.d("MobileDialer", "Video capture canceled");
			}
		}
		else if (requestCode == 104) // image selection
		{
			if (resultCode == Activity.RESULT_OK)
			{

				Uri uri = data.getData();
				Log.d("MobileDialer", "Uri " + String.valueOf(uri));
				String path = FileChooserUtils.getPath(this, uri);
				Log.d("MobileDialer", "File path " + String.valueOf(path));

				// Only images with a non-empty local path are sent; other gallery picks show a
				// toast.
				if (path != null && path.length() != 0 && FileChooserUtils.isLocal(path))
				{
					sendFile(path);
				}
				else
				{
					Toast.makeText(SendMessageActivity.this, R.string.selected_file_is_not_locally_stored,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(SendMessageActivity.this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
		// This check runs after the request-code branches, for any request, so a result carrying
		// "Return Action" opens a chat with the picked number.
		if (data == null)
		{
			return;
		}
		if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText"))
		{
			String numberPicked = data.getStringExtra("NumberPicked");
			Intent gotoClass = new Intent(SendMessageActivity.this, SendMessageActivity.class);
			gotoClass.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			gotoClass.putExtra("number", numberPicked.replaceAll("\\D", ""));
			gotoClass.putExtra("compose", composeText);
			startActivity(gotoClass);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		toggleOptions();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A MediaPlayer that remembers which AudioItem it plays, keeps the screen on during playback
	 * and uses the music stream.
	 */
	final class AudioPlayer extends MediaPlayer
	{
		AudioItem	currentItem	= null;

		public AudioPlayer()
		{
			super();
			setScreenOnWhilePlaying(true);
			setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		/**
		 * The position is saved before reset, because reset discards it; the item then shows the
		 * play state. progressTimer must already be set, which openFile does before any playback.
		 */
		public final void stopItem(AudioItem item)
		{
			item.setPosition(getCurrentPosition());
			pause();
			reset();
			item.playing = false;
			item.showStopped();
			progressTimer.cancel();
		}
	}

	/**
	 * Playback state for one audio message: file path, saved position, total length and the row
	 * views that show play state and time.
	 */
	final class AudioItem
	{
		String		path;
		TextView	playText;
		ImageView	playIcon;
		TextView	durationText;
		long		positionMs	= 0;
		boolean		playing		= false;
		long		durationMs;

		public AudioItem(String filePath)
		{
			path = filePath;
			durationMs = parseDuration(filePath);
		}

		/**
		 * Reads the length in milliseconds from the file's metadata; it returns 0 when the file
		 * cannot be opened or the value does not parse.
		 */
		private long parseDuration(String filePath)
		{
			try
			{
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();

				try
				{
					mmr.setDataSource(filePath);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					mmr.release();
					return 0;
				}

				String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				Log.d("Jonas", "Duration before parsing - " + String.valueOf(durationStr));

				mmr.release();

				return Long.parseLong(durationStr);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				return 0;
			}
		}

		public final void showStopped()
		{
			playing = false;
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
			playText.setText(getResources().getString(R.string.play_audio_im));
		}

		/**
		 * Formats milliseconds as minutes and zero-padded seconds. 125,000 ms gives 5,000 ms left
		 * over, so "2:05"; zero or less gives "0:00".
		 */
		private String formatDuration(long ms)
		{
			if (ms <= 0)
			{
				return "0:00";
			}

			int seconds = (int) ((ms % 60000) / 1000); // in millis to secs
			int minutes = (int) ms / 60000;

			String secondsString = (seconds < 10) ? ("0" + String.valueOf(seconds)) : String.valueOf(seconds);

			String displayTime = minutes + ":" + secondsString;

			Log.d("Jonas", "Duration after parsing - " + String.valueOf(displayTime));

			return displayTime;
		}

		/**
		 * Storing the position also shows it in the duration label, so a paused item shows where
		 * it stopped.
		 */
		public final void setPosition(long posMs)
		{
			positionMs = posMs;
			updateDuration(posMs);
		}

		/**
		 * Binding always starts in the play state, whatever the item showed before.
		 */
		public final void setPlayIcon(ImageView imageView)
		{
			playIcon = imageView;
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
		}

		public final void setPlayText(TextView textView)
		{
			playText = textView;
			playText.setText(R.string.play_audio_im);
		}

		/**
		 * The label is padded with three spaces and parentheses on each side, for example "
		 * (2:05)   ".
		 */
		public final void setDurationView(TextView durationView)
		{
			durationText = durationView;

			durationText.setText("   (" + durationLabel(path) + ")   ");
		}

		/**
		 * Reads the metadata a second time to show the full length; any failure gives "00:00".
		 */
		private String durationLabel(String filePath)
		{
			try
			{
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try
				{
					mmr.setDataSource(filePath);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					mmr.release();
					return "00:00";
				}

				String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				Log.d("Jonas", "Duration before parsing - " + String.valueOf(durationStr));

				mmr.release();

				long durationMs = Long.parseLong(durationStr);

				int seconds = (int) ((durationMs % 60000) / 1000); // in millis
																	// to secs
				int minutes = (int) durationMs / 60000;

				String secondsString = (seconds < 10) ? ("0" + String.valueOf(seconds)) : String.valueOf(seconds);

				String displayTime = minutes + ":" + secondsString;

				Log.d("Jonas", "Duration after parsing - " + String.valueOf(displayTime));

				return displayTime;
			}
			catch (Exception ex)
			{
				return "00:00";
			}
		}

		/**
		 * Called with the current position so the label shows elapsed time while the audio plays
		 * or after a pause.
		 */
		public final void updateDuration(long posMS)
		{
			durationText.setText("   (" + formatDuration(posMS) + ")   ");
		}
	}

	/**
	 * Returns the view's rectangle in screen coordinates, or null for a null view. A view at (10,
	 * 200) with size 100x50 gives (10, 200, 110, 250).
	 */
	public static Rect getScreenRect(View v)
	{
		final int[] location = new int[2];
		if (v == null)
		{
			return null;
		}
		try
		{
			v.getLocationOnScreen(location);
		}
		catch (final NullPointerException e)
		{
			return null;
		}
		final Rect rect = new Rect();
		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + v.getWidth();
		rect.bottom = rect.top + v.getHeight();
		return rect;
	}

	/**
	 * When the options popup closes with a contact pick pending, the system contact picker opens;
	 * onActivityResult handles its result as request 100.
	 */
	@Override
	public void onDismiss()
	{
		if (pickContactPending)
		{
			pickContactPending = false;
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * A dialog asking for a group name. Listeners must be set before the view is created, because
	 * onCreateView is the only place they are applied.
	 */
	public static final class GroupNameDialog extends DialogFragment
	{
		private EditText				groupNameInput;
		private Button					okButton;
		private Button					cancelButton;
		private View.OnClickListener	okListener;
		private View.OnClickListener	cancelListener;

		@Override
		public final void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, 0);
		}

		@Override
		public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout, container, false);
			cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			okButton = (Button) view.findViewById(R.id.buttonOK);
			groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);

			if (okListener != null)
				okButton.setOnClickListener(okListener);

			if (cancelListener != null)
				cancelButton.setOnClickListener(cancelListener);

			return view;
		}

		public final GroupNameDialog setOkListener(final View.OnClickListener okListener)
		{
			this.okListener = okListener;
			return this;
		}

		public final GroupNameDialog setCancelListener(final View.OnClickListener cancelListener)
		{
			this.cancelListener = cancelListener;
			return this;
		}

		/**
		 * Returns "Group" for empty input, and null before the view exists.
		 */
		public final String getGroupName()
		{
			if (groupNameInput != null)
			{
				if (groupNameInput.getText().toString().length() > 0)
					return groupNameInput.getText().toString();
				else
					return "Group";
			}
			return null;
		}
	}

	/**
	 * Does nothing for null; the result of delete is not checked.
	 */
	private static void deleteCapturedFile(String filePath)
	{
		if (filePath == null)
		{
			return;
		}

		try
		{
			File file = new File(filePath);
			file.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the DATA column of the first row for the URI and closes the cursor in every case.
	 */
	private static String getMediaPath(Context context, Uri uri)
	{
		Cursor cursor = null;
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Set in onCreate to a quarter of the screen width; it is the thumbnail size for missing
	 * images and videos and is passed to the image loader.
	 */
	private int			mediaThumbSize;
	private Bitmap		placeholderImage;
	private Bitmap		placeholderVideo;
	private Bitmap		placeholderFile;
	private Bitmap		placeholderAudio;
}
