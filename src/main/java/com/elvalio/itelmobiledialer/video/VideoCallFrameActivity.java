/*
 * Runs the full-screen video call screen; onCreate must run first. It picks a 640x480 or 320x240
 * frame from the saved bitrate choice, sizes the remote video surface to that aspect ratio, binds
 * views, registers local broadcast receivers, starts the duration and auto-hide timers, and routes
 * audio. Speaker, mute and reject requests go out as local broadcasts to the dialer, and the codec
 * number from the launching intent selects both the encoder and the playback controller. Screen
 * size, video size, hold and preview state are public static fields, so there is one value per
 * process. onDestroy unregisters the receivers and restores speaker, volume stream and paused
 * music.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraPreviewController;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.customview.PreviewTouchListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSession;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.VideoBitrateOptions;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263PlusEncoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.playback.H263PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H263PlusPlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H264PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.PlaybackController;
import com.elvalio.itelmobiledialer.video.player.PrimaryVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SecondaryVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {
	/**
	 * Screen size in pixels, overwritten in onCreate from the default display before the aspect
	 * ratio is computed from it.
	 */
	public static double screenWidth = 1;
	public static double screenHeight = 1;

	/**
	 * Size given to the remote video surface; onCreate recomputes it from the screen and frame
	 * ratios, so these defaults only hold before then.
	 */
	public static double videoWidth = 240;
	public static double videoHeight = 320;

	/**
	 * Reset to false in each onCreate and flipped only by the hold button; nothing here sends a
	 * hold command to the dialer.
	 */
	public static boolean isOnHold;
	static String logTag = "VideoCallFrameActivity";

	/**
	 * Set by createEncoder once its try block completes, even when no encoder type matched;
	 * nothing in this class clears it.
	 */
	public static boolean codecStarted;
	public static SurfaceView cameraPreview;

	public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	public static int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Either "MEDIUM" or "SMALL", updated by setPreviewMedium and setPreviewSmall.
	 */
	public String previewSize = "MEDIUM";

	PlaybackController playbackController;
	SurfaceView videoSurface;
	LinearLayout controlsLayout = null;
	LinearLayout durationLayout = null;
	CallDurationTimer durationTimer = new CallDurationTimer();
	int frameWidth;
	int frameHeight;

	String bitrateName = VideoBitrateOptions.names[2];
	VideoPlayer videoPlayer = null;
	private H264ParameterSets parameterSets = null;
	Encoder encoder = null;
	/**
	 * Volatile guard read by FinishActivityTask so that finish() runs only for the first scheduled
	 * task, however many times scheduleFinish is called.
	 */
	private volatile boolean finishRequested = false;
	/**
	 * Codec number parsed from the intent's "codec_type" string: 264, 263 or 2631998, which drive
	 * encoder and player choice.
	 */
	int codecType = 264;
	Handler mainHandler = null;

	private BroadcastReceiver killReceiver = new kill_receiver(this);
	private BroadcastReceiver openDecoderReceiver = new open_Decoder_receiver(this);

	/**
	 * Any component with a Context can close this screen through the receiver registered in
	 * onCreate for "kill_video_activity"; the reason travels under "video_crashed".
	 */
	public static void broadcastKill(Context context, String reason) {
		final Intent i = new Intent("kill_video_activity");
		i.putExtra("video_crashed", reason);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * Picked up by the receiver that onCreate registers for "open_ffmpeg_decoder".
	 */
	public static void broadcastOpenDecoder(Context context) {
		final Intent i = new Intent("open_ffmpeg_decoder");
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("VideoCallFrameActivity", "onCreate");
		// Must precede setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.video_main);

		// A main-looper handler lets scheduleFinish be called from any thread while finish() still
		// runs on the UI thread.
		mainHandler = new Handler(getMainLooper());
		isOnHold = false;

		// These flags let the call screen appear over the lock screen, wake the display and keep
		// it on during the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// If creating or acquiring the Wi-Fi lock fails, the error is only logged, and
		// releaseWifiLock later skips a null lock.
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver,
				new IntentFilter("kill_video_activity"));

		LocalBroadcastManager.getInstance(this).registerReceiver(openDecoderReceiver,
				new IntentFilter("open_ffmpeg_decoder"));

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The stored index defaults to 2; an index outside the names array would throw here.
		// Options 0 and 1 both map to 640x480 and every other option to 320x240, with frameWidth
		// always the longer side.
		bitrateName = VideoBitrateOptions.names[preferences.getInt("video_bitrate", 2)];

		if (bitrateName.equalsIgnoreCase(VideoBitrateOptions.names[0])) {
			frameWidth = 640;
			frameHeight = 480;
		} else if (bitrateName.equalsIgnoreCase(VideoBitrateOptions.names[1])) {
			frameWidth = 640;
			frameHeight = 480;
		} else {
			frameWidth = 320;
			frameHeight = 240;
		}

		WindowManager windowManager = getWindowManager();
		// getSize exists from API 13; older devices use the deprecated getWidth and getHeight.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		orientation = this.getResources().getConfiguration().orientation;
		// Density converts the dp preview sizes in setPreviewMedium and setPreviewSmall to pixels.
		displayDensity = this.getResources().getDisplayMetrics().density;

		videoSurface = (SurfaceView) findViewById(R.id.videoPlayer);
		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
		controlsLayout = (LinearLayout) findViewById(R.id.view);
		durationLayout = (LinearLayout) findViewById(R.id.durationView);
		nameTextView = (TextView) findViewById(R.id.nametview);
		timerTextView = (TextView) findViewById(R.id.timertview);

		speakerButton = (ImageView) findViewById(R.id.speaker_button);
		keypadButton = (ImageView) findViewById(R.id.keypad_button);
		muteButton = (ImageView) findViewById(R.id.mute_button);
		holdButton = (ImageView) findViewById(R.id.hold_button);

		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		dialpadHandle = (ImageView) findViewById(R.id.handle);

		dialpadDrawer.setOnDrawerOpenListener(new DialpadDrawerListener(this));
		dialpadDrawer.setOnDrawerCloseListener(new DialpadDrawerCloseListener(this));

		ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();

		// Fits a portrait surface whose height-to-width ratio equals frameWidth/frameHeight.
		// Example: a 1080x1920 screen gives screenRatio 1.78 against 1.33 for 320x240, so width is
		// 1080 and height 1080*320/240 = 1440; a 1080x1200 screen gives 1.11, so height is 1200
		// and width 1200*240/320 = 900.
		double screenRatio = screenHeight / screenWidth;
		double frameRatio = (double) frameWidth / frameHeight;

		if (screenRatio > frameRatio) {

			videoWidth = screenWidth;
			videoHeight = screenWidth * frameWidth / frameHeight;

		} else {
			videoHeight = screenHeight;
			videoWidth = screenHeight * frameHeight / frameWidth;
		}

		lp.width = (int) videoWidth;
		lp.height = (int) videoHeight;
		videoSurface.setLayoutParams(lp);

		// The preview is placed at the video's X and half its Y; anything thrown here is printed
		// and setup continues.
		try {

			float videoX = videoSurface.getX();
			float videoY = videoSurface.getY();

			cameraPreview.setY(videoY / 2);
			cameraPreview.setX(videoX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The extras must hold "codec_type" as a decimal string; missing extras or a non-numeric
		// value throw and abort onCreate.
		codecType = Integer.parseInt(extras.getString("codec_type"));

		remoteNumber = extras.getString("number");
		nameTextView.setText(remoteNumber);

		// The number is shown first, then replaced by the contact name, or by the number again
		// when no contact matches.
		String displayName = ContactLookup.getContactName(this, remoteNumber);

		if (displayName == null) {
			displayName = remoteNumber;
		}

		nameTextView.setText(displayName);
		// The duration timer measures from its own startTime, taken when the activity object was
		// constructed, not from this call.
		durationTimer.start();

		cameraSurfaceCallback = new VideoSurfaceCallback(this);
		videoSurfaceCallback = new VideoSurfaceHolderCallback(this);

		cameraPreview.getHolder().addCallback(cameraSurfaceCallback);
		videoSurface.getHolder().addCallback(videoSurfaceCallback);

		slideDownListener = new SlideDownAnimationListener(this);
		slideUpListener = new SlideUpAnimationListener(this);

		buttonsSlideDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.buttons_slide_down);
		buttonsSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.buttons_slide_up);

		buttonsSlideDown.setAnimationListener(slideDownListener);
		buttonsSlideUp.setAnimationListener(slideUpListener);

		durationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.duration_slide_up);
		durationSlideDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.duration_slide_down);

		// The pairing is crossed: the duration bar slides down while the buttons slide up (see
		// toggleControls), so each listener serves both animations of one show or hide step.
		durationSlideUp.setAnimationListener(slideDownListener);
		durationSlideDown.setAnimationListener(slideUpListener);

		lastTapTime = 0;
		// A daemon timer, so it cannot keep the process alive; the first hide fires 5 seconds
		// after creation unless scheduleHide replaces it.
		hideTimer = new Timer(true);
		hideTask = new HideControlsTask(this);
		hideTimer.schedule(hideTask, 5000);

		// dialerReceiver is a field initializer, so it already exists when onCreate registers it.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		previewTouchListener = new PreviewTouchListener(this, this, cameraPreview, layout);
		cameraPreview.setOnTouchListener(previewTouchListener);

		// Fed only from onTouchEvent, which receives touches that no view consumed.
		gestureDetector = new GestureDetectorCompat(this, new TapGestureListener());

		// The previous stream is restored in onDestroy; meanwhile the volume keys adjust the
		// voice-call stream.
		savedVolumeStream = getVolumeControlStream();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Needs speakerButton, bound above, because setSpeakerOn changes its background; the
		// headset check below may send the opposite command right after.
		setSpeakerOn(true);

		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (manager.isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			sendBroadcast(i);
			// The flag is persisted so that onDestroy knows it paused the music and should resume
			// it.
			setMusicPauseFlag(preferences, true);
		}
		if (manager.isWiredHeadsetOn()) {
			setSpeakerOn(false);
		} else {
			setSpeakerOn(true);
		}
	}

	private WifiManager.WifiLock wifiLock;
	BroadcastReceiver dialerReceiver = new DialerCommandReceiver(this);

	float displayDensity;

	SharedPreferences preferences;
	private String remoteNumber;

	private MultiDirectionSlidingDrawer dialpadDrawer;
	ImageView dialpadHandle;

	private ImageView muteButton;
	private ImageView speakerButton;
	ImageView keypadButton;
	private ImageView holdButton;

	Timer hideTimer;
	TimerTask hideTask;
	GestureDetectorCompat gestureDetector;
	Animation buttonsSlideDown;
	Animation buttonsSlideUp;
	Animation durationSlideUp;
	Animation durationSlideDown;
	long lastTapTime;
	SurfaceHolder.Callback videoSurfaceCallback;
	SurfaceHolder.Callback cameraSurfaceCallback;
	CameraPreviewController cameraController;
	PreviewTouchListener previewTouchListener;

	Animation.AnimationListener slideDownListener;
	Animation.AnimationListener slideUpListener;

	TextView nameTextView;
	TextView timerTextView;

	/**
	 * Every touch-down toggles the controls, not only completed taps; returning true keeps the
	 * detector receiving the rest of the gesture. Reapplying the preview's own layout params
	 * requests a fresh layout of the preview.
	 */
	final class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onDown(MotionEvent ev) {
			Log.w(logTag, "onDown");
			ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();
			cameraPreview.setLayoutParams(lp);
			toggleControls();
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		AppSession.activityResumed();
		// A call state of READY on resume closes the screen at once; AppSession still records the
		// resume first.
		if (SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		// cameraController stays null until assigned outside this class's shown code paths, so
		// rotation updates are skipped until then.
		if (cameraController != null)
			cameraController.updateRotation(getWindowManager().getDefaultDisplay().getRotation(), frameWidth, frameHeight);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		Log.i("VideoCallFrameActivity", "onPause");
		AppSession.activityPaused();
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		Log.i("VideoCallFrameActivity", "onDestroy");
		// Teardown mirrors onCreate: stop the ticking timer, unregister all three receivers, send
		// stop_speaker, restore the volume stream, and resume music only if onCreate paused it.
		durationTimer.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openDecoderReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		
		  setSpeakerOn(false);
		  setVolumeControlStream(savedVolumeStream);
		  if(preferences.getBoolean("music_pause_request_flag", false)){
			  Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			  Intent i = new Intent("com.android.music.musicservicecommand");
			  i.putExtra("command", "play");
			  sendBroadcast(i);
			  setMusicPauseFlag(preferences, false);
		  }
		

		super.onDestroy();
	}

	private static void setMusicPauseFlag(SharedPreferences preferences,
			boolean value) {
		// commit writes synchronously, so the flag is stored before the activity continues.
		preferences.edit().putBoolean("music_pause_request_flag", value).commit();
	}

	/**
	 * Code 264 builds an H.264 encoder and 2631998 an H.263+ one; any other code, including 263,
	 * returns null. Frame dimensions go to the rotation handler height first, and the start time
	 * is in microseconds from System.nanoTime. The local variable shadows the encoder field, which
	 * stays unchanged. Any exception finishes the activity.
	 */
	protected final Encoder createEncoder() {
		Encoder encoder = null;

		try {

			if (codecType == 264) {
				Log.i("VideoCallFrameActivity",
						"VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264"
								+ " : "
								+ preferences.getString(
										"video_selected_codec_for_next_run_for_h264",
										"video_codec_library_undefined"));

				encoder = new H264Encoder(frameWidth, frameHeight, this);

				ColorFormatAndRotationHandler.setFrameDimensions(frameHeight, frameWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000L);
				encoder.start();
			} else if (codecType == 2631998) {
				encoder = new H263PlusEncoder(frameWidth, frameHeight, this);
				ColorFormatAndRotationHandler.setFrameDimensions(frameHeight, frameWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000L);
				encoder.start();
			}

			codecStarted = true;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		return encoder;
	}

	private int savedVolumeStream;

	private boolean speakerOn;

	private boolean muted;

	/**
	 * Every call-control request to the dialer is a local broadcast with one string extra; the
	 * dialer side decides what it does.
	 */
	private void broadcastDialerCommand(String name, String action) {
		final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(name, action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cameraSwitchButton:
			Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();
			// Restarts the camera with the current frame size and the orientation captured in
			// onCreate.
			cameraController.switchCamera(frameWidth, frameHeight, orientation);

			break;

		case R.id.speaker_button:
			if (speakerOn) {
				setSpeakerOn(false);
			} else {
				setSpeakerOn(true);
			}
			break;

		case R.id.mute_button:
			// muted starts false in each activity instance and only tracks commands sent from this
			// screen.
			if (muted) {
				final String msg = getString(R.string.mute_off);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				broadcastDialerCommand("from_call", "stop_mute");
				muted = false;
				muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			} else {
				final String msg = getString(R.string.mute_on);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				broadcastDialerCommand("from_call", "start_mute");
				muted = true;
				muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
			}
			break;

		case R.id.hold_button: {
			// Only the static flag changes; no broadcast is sent for hold.
			if (isOnHold) {
				isOnHold = false;
			} else {
				isOnHold = true;
			}
		}
			break;

		case R.id.endcall_button:
			endCall();
			break;

		case R.id.keypad_button:
			// Opening also fires DialpadDrawerListener, which sets the same pressed background and
			// swaps the handle icon.
			if (!dialpadDrawer.isOpened()) {
				dialpadDrawer.open();
				keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
			} else {
				dialpadDrawer.close();
				keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			break;
		}
	}

	/**
	 * Converts 120x160 dp to pixels with +0.5 rounding; at density 2.0 that is 240x320. A preview
	 * at or left of or above its parent's origin is pushed in by 45 dp and 60 dp, that is 90 and
	 * 120 pixels at density 2.0.
	 */
	public final void setPreviewMedium() {
		View layout = (View) cameraPreview.getParent();
		ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();

		lp.width = (int) (120 * displayDensity + 0.5f);
		lp.height = (int) (160 * displayDensity + 0.5f);

		cameraPreview.setLayoutParams(lp);
		try {

			float parentX = layout.getX();
			float parentY = layout.getY();

			float previewX = cameraPreview.getX();
			float previewY = cameraPreview.getY();

			if (previewX <= parentX) {
				cameraPreview.setX(parentX + (45 * displayDensity + 0.5f));
			}
			if (previewY <= parentY) {
				cameraPreview.setY(parentY + (60 * displayDensity + 0.5f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		previewSize = "MEDIUM";
	}

	/**
	 * 75x100 dp, for example 150x200 pixels at density 2.0; the position is left as it is.
	 */
	public final void setPreviewSmall() {
		ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();

		lp.width = (int) (75 * displayDensity + 0.5f);
		lp.height = (int) (100 * displayDensity + 0.5f);

		cameraPreview.setLayoutParams(lp);

		previewSize = "SMALL";
	}

	/**
	 * getNumber maps a key to the digit or symbol it produces. Digits, '#', '*' and delete are
	 * reported as handled; every other key returns false without calling super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap map = KeyCharacterMap.load(event.getDeviceId());
		int unicodeChar = map.getNumber(keyCode);
		return (unicodeChar >= '0' && unicodeChar <= '9') || unicodeChar == '#' || unicodeChar == '*'
				|| keyCode == KeyEvent.KEYCODE_DEL;
	}

	/**
	 * Rejection is broadcast first, then finish is queued on the main thread, and playback is
	 * stopped immediately when a controller exists.
	 */
	final void endCall() {
		broadcastDialerCommand("from_call", "reject");
		scheduleFinish();
		if (playbackController != null)
			playbackController.stopPlayback();
	}

	/**
	 * Runs on the main thread through mainHandler; after the first run sets finishRequested, later
	 * posted tasks do nothing. The 200 ms sleep blocks the UI thread before finish().
	 */
	private final class FinishActivityTask implements Runnable {
		@Override
		public final void run() {
			if (!finishRequested) {
				finishRequested = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}
	}

	final void scheduleFinish() {
		mainHandler.post(new FinishActivityTask());
	}

	public final void releaseWifiLock() {
		// Does nothing when the lock was never created or is no longer held.
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	/**
	 * The speakerOn flag and button background follow the command sent, not any reply from the
	 * dialer.
	 */
	private void setSpeakerOn(boolean value) {
		if (value == true) {
			broadcastDialerCommand("from_call", "start_speaker");
			speakerOn = true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		} else {
			broadcastDialerCommand("from_call", "stop_speaker");
			speakerOn = false;
			speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * A first value of 0 or less hides the whole content view and sets fullscreen; any positive
	 * value shows it and clears fullscreen.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window window = getWindow();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		ViewGroup content = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
		View mainView = content.getChildAt(0);
		if (event.values[0] > 0) {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mainView.setVisibility(View.VISIBLE);
		} else {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mainView.setVisibility(View.INVISIBLE);
		}

		window.setAttributes(params);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The parameters shadow the fields and are replaced. A cancelled Timer cannot schedule again
	 * and a TimerTask can run only once, so both are rebuilt before the new 5-second hide is
	 * queued.
	 */
	public final void scheduleHide(Timer hideTimer, TimerTask hideTask) {
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		this.hideTimer = hideTimer = new Timer(true);
		if (hideTask != null) {
			hideTask.cancel();
		}
		hideTimer.schedule(this.hideTask = new ScheduledHideTask(this), 5000);
	}

	public final void toggleControls() {
		lastTapTime = System.currentTimeMillis();
		Log.w("SingleTap", "visilibility : " + controlsLayout.getVisibility());
		// Hidden controls appear with their slide animations. Visible controls are not hidden
		// here; the 5-second hide countdown restarts instead. A GONE state matches neither branch.
		if (controlsLayout.getVisibility() == View.INVISIBLE) {
			controlsLayout.setVisibility(View.VISIBLE);
			controlsLayout.startAnimation(buttonsSlideUp);
			durationLayout.setVisibility(View.VISIBLE);
			durationLayout.startAnimation(durationSlideDown);
		} else {
			if (controlsLayout.getVisibility() == View.VISIBLE) {
				scheduleHide(hideTimer, hideTask);
			}
		}
	}

	// Replaces any running player and starts the playback controller for the negotiated codec.
	final void startPlaying(RenderingSurface surface, boolean usePrimaryPlayer) {
		Log.d("VideoCallFrameActivity", "startPlaying() function called");
		try {
			// The old controller and player are stopped first; failures there are printed only, so
			// a new player is still built.
			try {
				if (playbackController != null)
					playbackController.stopPlayback();
				if (videoPlayer != null) {
					videoPlayer.stop();
					videoPlayer.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Code 264 uses H.264 playback; every other code gets a 263 player, with the
			// controller chosen for 263 or 2631998.
			if (codecType == 264) {
				Log.d(logTag, "H.264");
				if (usePrimaryPlayer) {
					videoPlayer = new PrimaryVideoPlayer(264, this);
				} else {
					videoPlayer = new SecondaryVideoPlayer(264, this);
				}
				videoPlayer.setFrameSize(frameWidth, frameHeight);
				videoPlayer.setRenderingSurface(surface);
				playbackController = new H264PlaybackController(videoPlayer);
			} else {
				Log.d(logTag, "H.263");
				if (usePrimaryPlayer) {
					videoPlayer = new PrimaryVideoPlayer(263, this);
				} else {
					videoPlayer = new SecondaryVideoPlayer(263, this);
				}
				videoPlayer.setFrameSize(frameWidth, frameHeight);
				videoPlayer.setRenderingSurface(surface);
				if (codecType == 263) {
					playbackController = new H263PlaybackController(videoPlayer);
				} else if (codecType == 2631998) {
					playbackController = new H263PlusPlaybackController(videoPlayer);
				}
			}
			// A SocketException from starting the controller is printed only, leaving the screen
			// without playback.
			playbackController.start();
		} catch (NumberFormatException | SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields initialize at activity construction, so startTime marks when this activity was built.
	 */
	final class CallDurationTimer extends CountDownTimer {

		long startTime = System.currentTimeMillis();

		StringBuilder timeBuilder = new StringBuilder();

		public CallDurationTimer() {
			// Ticks every second for up to Integer.MAX_VALUE ms, about 24.8 days, unless onDestroy
			// cancels it.
			super(Integer.MAX_VALUE, 1000);
		}

		@Override
		public final void onFinish() {

		}

		@Override
		public final void onTick(long millisUntilFinished) {
			// One builder is reused across ticks, cleared before each new text.
			timeBuilder.setLength(0);

			long presentTime = System.currentTimeMillis();
			// For example, 3,725,000 ms is shown as "1:02:05". Under an hour the format is "MM:SS",
			// and hours are not zero-padded.
			long elapsedMillis = presentTime - startTime;

			if (elapsedMillis > 1000 * 60 * 60) {
				long hours = elapsedMillis / (1000 * 60 * 60);
				timeBuilder.append(hours);
				timeBuilder.append(':');

				elapsedMillis %= (1000 * 60 * 60);
			}

			// Below an hour this yields "MM:SS"; for example 125,000 ms gives "02:05" and 9,000 ms
			// gives "00:09".
			if (elapsedMillis > 1000 * 60) {
				long minutes = elapsedMillis / (1000 * 60);
				if (minutes < 10) {
					timeBuilder.append('0');
				}
				timeBuilder.append(minutes);
				timeBuilder.append(':');

				elapsedMillis %= (1000 * 60);
			} else {
				timeBuilder.append("00:");
			}
			long seconds = elapsedMillis / 1000;
			if (seconds < 10) {
				timeBuilder.append('0');
			}
			timeBuilder.append(seconds);

			// CountDownTimer delivers ticks on the thread that created it, here the main thread,
			// so the view can be updated directly.
			timerTextView.setText(timeBuilder.toString());

		}
	}
}
