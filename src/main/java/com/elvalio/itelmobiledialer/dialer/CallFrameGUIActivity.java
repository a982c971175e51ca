/*
 * Drives the in-call screen of a SIP dialer: it shows the caller's number, contact name and photo,
 * and offers accept, decline and end buttons, a DTMF keypad, mute, speaker, Bluetooth and sound
 * toggles, and gain sliders. Most user actions become a local broadcast built by sendDialerIntent,
 * carrying a "from_call" command or a "send_dtmf" character to listeners of
 * ITelMobileDialerGUI.ACTION. A receiver created in the constructor listens for
 * SIPProvider.DIALER_ACTION from onCreate until onDestroy. onCreate takes a wake lock, a Wi-Fi
 * lock and a proximity listener and may pause music, and onDestroy gives each of them back and
 * stops any toggle still checked. Ending the call goes through scheduleFinish, which closes the
 * screen after a short delay.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.MediaControl;
import com.elvalio.itelmobiledialer.media.MediaState;
import com.elvalio.itelmobiledialer.media.NetworkStats;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSession;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

@SuppressLint("NewApi")
public class CallFrameGUIActivity extends Activity implements SensorEventListener
{
    /**
     * The volume stream in force when the activity was created; onCreate records it and onDestroy
     * restores it, undoing the ring or voice-call stream chosen for this call.
     */
    private int savedVolumeStream;
    private ToggleButton soundButton;
    private LinearLayout soundButtonBack;
    private ImageView contactImage;
    private ToggleButton muteButton;
    ToggleButton bluetoothButton;
    private ToggleButton speakerButton;
    private LinearLayout muteButtonBack;
    private LinearLayout bluetoothButtonBack;
    private LinearLayout speakerButtonBack;
    private TextView enterNumberText;
    private TextView numberText;
    private TextView nameText;
    TextView statusText;
    LinearLayout qualityBar;
    ImageView linkQualityImage;
    TextView linkQualityText;
    int inBandPlayerID;
    int outBandPlayerID;
    private LinearLayout endCallSpace;
    private LinearLayout acceptDeclineSpace;
    private int lastState = 1;
    /**
     * Main-thread handler: proximity readings are delivered on it, and scheduleFinish posts the
     * delayed close on it.
     */
    private Handler handler;
    PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    TextView timerText;
    DtmfTonePlayer dtmfGenerator;
    private SeekBar inControlBar;
    private SeekBar outControlBar;
    private ImageView soundControlButton;
    private ViewGroup soundControlPanel;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    ImageView handleImage;
    SharedPreferences preferences;

    /**
     * Public and volatile so code outside this activity, on any thread, can read whether
     * toggleSpeaker last turned the speaker on.
     */
    public static volatile boolean speakerOn;

    private final boolean ready;

    /**
     * Default Bluetooth adapter, filled in onCreate and used by toggleBluetooth and onResume to
     * check whether Bluetooth is enabled and to request a headset profile proxy.
     */
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * When true, onResume retries the headset setup, or unchecks the button if Bluetooth is off,
     * and then clears the flag.
     */
    boolean bluetoothPending = false;
    int pendingMode = 0;
    BluetoothHeadset bluetoothHeadset;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Holds the listener passed to getProfileProxy, so the most recently requested one stays
     * referenced while the proxy connection is pending.
     */
    private android.bluetooth.BluetoothProfile.ServiceListener profileListener;
    /**
     * Tracks whether the gain panel is showing; onClick flips it on each press of the close or
     * sound control button, keeping the button image and panel visibility in step.
     */
    private boolean soundPanelOpen = false;
    /**
     * Resource-id names of the level labels currently painted green on the in and out gain bars.
     * They start at level 1, so the first resetControlLabel whitens that label, and
     * highlightControlLabel replaces them.
     */
    String inControlId = "in_control_1";
    String outControlId = "out_control_1";
    int tickCount = 0;
    final int ticksPerQualityReading = 5;

    /**
     * Runnable posted by scheduleFinish so the activity closes after the delay rather than at
     * once.
     */
    private final class FinishActivityTask implements Runnable
    {
        @Override
        public final void run()
        {
            finish();
        }
    }

    /**
     * The receiver is created at construction time, so the instance onCreate registers is the same
     * one onDestroy unregisters.
     */
    public CallFrameGUIActivity()
    {
        ready = false;
        dialerReceiver = new CallBroadcastReceiver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // speakerOn is static and outlives the activity, so it is cleared for every new call. The
        // tick count and the media counters and status are reset for the same reason.
        speakerOn = false;
        tickCount = 0;
        MediaControl.packetCount = 0;
        MediaState.status = 0;
        // Recorded before any setVolumeControlStream call below, so onDestroy puts back the stream
        // the activity started with.
        savedVolumeStream = getVolumeControlStream();
        setContentView(R.layout.callframe);

        handler = new Handler();

        qualityBar = (LinearLayout)findViewById(R.id.quality_bar);
        qualityBar.setVisibility(View.INVISIBLE);
        linkQualityText = (TextView)findViewById(R.id.link_quality);
        linkQualityImage = (ImageView)findViewById(R.id.link_quality_image);
        soundControlButton = (ImageView)findViewById(R.id.sound_control_button);
        soundControlPanel = (LinearLayout)findViewById(R.id.sound_control_panel);


        dialpadDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.dialpad_drawer);
        handleImage = (ImageView)findViewById(R.id.handle);
        dialpadDrawer.setOnDrawerOpenListener(new DialpadOpenListener(this));
        dialpadDrawer.setOnDrawerCloseListener(new DialpadCloseListener(this));

        endCallSpace = (LinearLayout)findViewById(R.id.endcall_button_space);
        acceptDeclineSpace = (LinearLayout)findViewById(R.id.accept_decline_button_space);

        statusText = (TextView)findViewById(R.id.statustview);
        timerText = (TextView)findViewById(R.id.timertview);
        numberText = (TextView)findViewById(R.id.numtview);
        nameText = (TextView)findViewById(R.id.nametview);
        enterNumberText = (TextView)findViewById(R.id.enternumber);
        contactImage = (ImageView)findViewById(R.id.contact_image);

        muteButton = (ToggleButton)findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteToggleListener(this));

        bluetoothButton = (ToggleButton)findViewById(R.id.bluetooth_button);
        bluetoothButton.setOnCheckedChangeListener(new BluetoothToggleListener(this));

        speakerButton = (ToggleButton)findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new SpeakerToggleListener(this));

        soundButton = (ToggleButton)findViewById(R.id.sound_button);
        soundButton.setOnCheckedChangeListener(new SoundToggleListener(this));

        muteButtonBack = (LinearLayout)findViewById(R.id.mute_button_back);
        bluetoothButtonBack = (LinearLayout)findViewById(R.id.bluetooth_button_back);
        speakerButtonBack = (LinearLayout)findViewById(R.id.speaker_button_back);
        soundButtonBack = (LinearLayout)findViewById(R.id.sound_button_back);

        inControlBar = (SeekBar)findViewById(R.id.in_control);
        inControlBar.setOnSeekBarChangeListener(new InControlChangeListener(this));

        outControlBar = (SeekBar)findViewById(R.id.out_control);
        outControlBar.setOnSeekBarChangeListener(new OutControlChangeListener(this));

        // The link quality widgets stay hidden until updateLinkQuality first runs and makes them
        // visible.
        linkQualityText.setVisibility(View.GONE);
        linkQualityImage.setVisibility(View.GONE);

        // Chooses the available toggles by API level: below 9 only mute and sound, 9 and 10 mute
        // and Bluetooth, 11 and above mute, speaker and Bluetooth. Each button and its background
        // container are switched together.
        if (android.os.Build.VERSION.SDK_INT < 9)
        {
            muteButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
        }
        else if (android.os.Build.VERSION.SDK_INT >= 9 && android.os.Build.VERSION.SDK_INT < 11)
        {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }
        else
        {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.VISIBLE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }

        dtmfGenerator = new DtmfTonePlayer();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The default layout shows the accept and decline row. The incoming and outgoing branches
        // below adjust it, and with no direction extra or an unknown one this default stays.
        acceptDeclineSpace.setVisibility(View.VISIBLE);
        endCallSpace.setVisibility(View.GONE);

        // Registered before the intent extras are read, so broadcasts for this call are caught
        // from here on.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
                                               new IntentFilter(
                                                               SIPProvider.DIALER_ACTION));

        String direction = getIntent().getStringExtra("from_dialer");
        if (direction != null)
        {
            if (direction.compareTo("incoming") == 0)
            {
                statusText.setText(getString(R.string.incoming_call));
                // For incoming calls the volume keys adjust the ringer until the call is answered
                // and the stream is switched.
                setVolumeControlStream(AudioManager.STREAM_RING);
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            }
            else if (direction.compareTo("outgoing") == 0)
            {
                statusText.setText(getString(R.string.calling));
                showOutgoingCallUI();
            }

        }

        String number = getIntent().getStringExtra("number");
        numberText.setText(number);
        String name = ContactLookup.getName(this, number);
        // Falls back to the unknown label when no contact name is found for the number.
        if (name == null)
            name = getString(R.string.unknown);
        nameText.setText(name);

        // A photo bitmap is preferred. A photo URI is tried only if there is no bitmap, and with
        // neither the image view keeps its layout default.
        Bitmap photo = ContactLookup.getPhoto(this, number);
        if (photo == null)
        {
            Uri uri = ContactLookup.getPhotoUri(this, number);
            if (uri != null)
                contactImage.setImageURI(uri);
        }
        else
        {
            contactImage.setImageBitmap(photo);
        }

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        try
        {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Any exception
            // leaves wakeLock null, which is why acquire and release check for null.
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer");
        }
        catch (Exception e)
        {}

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        Intent intent = getIntent();
        // A true fromDialogue extra answers the call at once, sending the accept command before
        // the sensor and locks below are set up.
        boolean accept = intent.getBooleanExtra("fromDialogue", false);
        if (accept == true)
        {
            acceptCall();
        }

        // Passing the handler delivers proximity readings on the main thread, where
        // onSensorChanged changes views.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (wakeLock != null)
            wakeLock.acquire();
        // These flags let the call screen appear over the lock screen, switch the display on and
        // keep it on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try
        {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(
                                                                                  Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the Wi-Fi radio active while the screen is dimmed or
            // blanked. A failure is only logged, and the call goes on without the lock.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        }
        catch (Exception e)
        {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Playing music is paused with the music service command broadcast, and the flag is saved
        // so onDestroy knows to resume playback.
        if (am.isMusicActive())
        {
            Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
            pauseIntent.putExtra("command", "pause");
            sendBroadcast(pauseIntent);
            setMusicPauseFlag(preferences, true);
        }

    }

    private static void setMusicPauseFlag(SharedPreferences preferences, boolean paused)
    {
        // commit writes synchronously. Because the flag lives in shared preferences it outlives
        // this instance: if onDestroy never runs, the flag stays true and a later instance's
        // onDestroy sends the play command.
        preferences.edit().putBoolean("music_pause_request_flag", paused).commit();
    }

    /**
     * Routes clicks by view id: accept answers, decline and end call reject and close the screen,
     * close and the sound control button toggle the gain panel, and each keypad button sends one
     * DTMF character. Any other id does nothing.
     */
    public void onClick(final View view)
    {
        final int id = view.getId();
        if (id != R.id.accept_button)
        {
            if (id != R.id.close_button)
            {
                if (id == R.id.decline_button)
                {
                    rejectCall();
                    return;
                }
                if (id == R.id.endcall_button)
                {
                    rejectCall();
                    return;
                }
                if (id != R.id.sound_control_button)
                {
                    switch (id)
                    {
                        default:
                            break;
                        // Each keypad character is sent to the call as DTMF, appended to the
                        // on-screen entry text and played locally. The tone index equals the
                        // digit, with star mapped to 10 and hash to 11.
                        case R.id.cp_zero:
                            sendDialerIntent("send_dtmf", "0");
                            enterNumberText.setText(enterNumberText.getText().toString() + "0");
                            dtmfGenerator.playTone(0);
                            break;
                        case R.id.cp_one:
                            sendDialerIntent("send_dtmf", "1");
                            enterNumberText.setText(enterNumberText.getText().toString() + "1");
                            dtmfGenerator.playTone(1);
                            break;
                        case R.id.cp_two:
                            sendDialerIntent("send_dtmf", "2");
                            enterNumberText.setText(enterNumberText.getText().toString() + "2");
                            dtmfGenerator.playTone(2);
                            break;
                        case R.id.cp_three:
                            sendDialerIntent("send_dtmf", "3");
                            enterNumberText.setText(enterNumberText.getText().toString() + "3");
                            dtmfGenerator.playTone(3);
                            break;
                        case R.id.cp_four:
                            sendDialerIntent("send_dtmf", "4");
                            enterNumberText.setText(enterNumberText.getText().toString() + "4");
                            dtmfGenerator.playTone(4);
                            break;
                        case R.id.cp_five:
                            sendDialerIntent("send_dtmf", "5");
                            enterNumberText.setText(enterNumberText.getText().toString() + "5");
                            dtmfGenerator.playTone(5);
                            break;
                        case R.id.cp_six:
                            sendDialerIntent("send_dtmf", "6");
                            enterNumberText.setText(enterNumberText.getText().toString() + "6");
                            dtmfGenerator.playTone(6);
                            break;
                        case R.id.cp_seven:
                            sendDialerIntent("send_dtmf", "7");
                            enterNumberText.setText(enterNumberText.getText().toString() + "7");
                            dtmfGenerator.playTone(7);
                            break;
                        case R.id.cp_eight:
                            sendDialerIntent("send_dtmf", "8");
                            enterNumberText.setText(enterNumberText.getText().toString() + "8");
                            dtmfGenerator.playTone(8);
                            break;
                        case R.id.cp_nine:
                            sendDialerIntent("send_dtmf", "9");
                            enterNumberText.setText(enterNumberText.getText().toString() + "9");
                            dtmfGenerator.playTone(9);
                            break;
                        case R.id.cp_star:
                            sendDialerIntent("send_dtmf", "*");
                            enterNumberText.setText(enterNumberText.getText().toString() + "*");
                            dtmfGenerator.playTone(10);
                            break;
                        case R.id.cp_hash:
                            sendDialerIntent("send_dtmf", "#");
                            enterNumberText.setText(enterNumberText.getText().toString() + "#");
                            dtmfGenerator.playTone(11);
                            break;

                    }
                    // Returning here keeps keypad and unknown ids from falling through to the
                    // panel toggle below.
                    return;
                }
            }
            // Close and sound control buttons toggle the gain panel
            if (!soundPanelOpen)
            {
                soundControlButton.setImageResource(R.drawable.gain_on);
                soundControlPanel.setVisibility(View.VISIBLE);
            }
            else
            {
                soundControlButton.setImageResource(R.drawable.gain_off);
                soundControlPanel.setVisibility(View.GONE);
            }
            soundPanelOpen = !soundPanelOpen;
            return;
        }
        // Reached only for the accept button, since every other id returns earlier.
        acceptCall();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppSession.refresh();
        // If the call state is already READY, the screen closes instead of showing a call that has
        // ended.
        if (SIPProvider.callState == CallState.READY)
        {
            this.finish();
            return;
        }

        // Completes a Bluetooth request left pending. With API 11 or higher and Bluetooth on, a
        // headset profile proxy is requested; with Bluetooth off the button is unchecked.
        // bluetoothPending is cleared either way.
        if (bluetoothPending && android.os.Build.VERSION.SDK_INT >= 11 && bluetoothAdapter.isEnabled())
        {
            profileListener = new BluetoothResumeListener(this);
            bluetoothAdapter.getProfileProxy(this,
                                             profileListener,
                                             BluetoothProfile.HEADSET);
        }
        else if (bluetoothPending && !bluetoothAdapter.isEnabled())
        {
            bluetoothButton.setChecked(false);
        }
        bluetoothPending = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Receiver for SIPProvider.DIALER_ACTION broadcasts, created in the constructor.
     */
    private BroadcastReceiver dialerReceiver;

    @Override
    protected void onDestroy()
    {
        // Restores the stream recorded in onCreate, so the volume keys stop controlling the call
        // or ringer stream.
        setVolumeControlStream(savedVolumeStream);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialerReceiver);
        // Each toggle still checked gets its stop command, so speaker, mute or Bluetooth routing
        // does not outlast this screen.
        if (this.speakerButton.isChecked())
        {
            this.sendDialerIntent("from_call", "stop_speaker");
        }
        if (this.muteButton.isChecked())
        {
            this.sendDialerIntent("from_call", "stop_mute");
        }
        if (this.bluetoothButton.isChecked())
        {
            this.sendDialerIntent("from_call", "stop_bluetooth");
        }
        // Stops proximity readings before the window goes away, so onSensorChanged no longer
        // touches this activity's views.
        sensorManager.unregisterListener(this);

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        // Only music that onCreate paused is resumed, and the flag is then cleared so playback is
        // not resumed twice.
        if (preferences.getBoolean("music_pause_request_flag", false))
        {
            Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "play");
            sendBroadcast(intent);
            setMusicPauseFlag(preferences, false);
        }

        super.onDestroy();
    }

    /**
     * Closes the screen 200 ms later on the handler. The quality bar is hidden first, so no
     * reading shows while the activity closes.
     */
    final void scheduleFinish()
    {
        qualityBar.setVisibility(View.INVISIBLE);
        handler.postDelayed(new FinishActivityTask(), 200L);
    }

    /**
     * Sends one key/value extra as a local broadcast under ITelMobileDialerGUI.ACTION, so the
     * command stays inside this app's process. The key "from_call" carries call and audio
     * commands, and "send_dtmf" carries a keypad character.
     */
    void sendDialerIntent(final String key, final String value)
    {
        final Intent intent = new Intent(ITelMobileDialerGUI.ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // getNumber gives the number character a key produces on this device's key map, for
        // example '5' for the 5 key, or 0 when the key has none. Non-numeric keys therefore fall
        // through to the key code checks.
        char c = KeyCharacterMap.load(keyEvent.getDeviceId()).getNumber(keyCode);
        // Digits, star, hash and delete are consumed without any action, so they get no default
        // handling. Keys not listed here return false and keep their default behaviour.
        if (('0' <= c && c <= '9') || c == '#' || c == '*' || keyCode == KeyEvent.KEYCODE_DEL)
        {
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_CALL)
        {
            acceptCall();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_ENDCALL)
        {
            rejectCall();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Only sends the accept command. Unlike rejectCall, it does not close the screen or change the
     * button rows.
     */
    private void acceptCall()
    {
        sendDialerIntent("from_call", "accept");
    }

    /**
     * Sends reject and then closes the screen after the delay in scheduleFinish, whether the call
     * was ringing or already connected.
     */
    private void rejectCall()
    {
        sendDialerIntent("from_call", "reject");
        scheduleFinish();
    }

    /**
     * Switches the volume keys to the voice-call stream and replaces the accept and decline row
     * with the end call row. onCreate uses it for outgoing calls, and it is visible to the rest of
     * the package.
     */
    final void showOutgoingCallUI()
    {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    // Blanks the screen while the proximity sensor is covered
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        Window window = getWindow();
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        // The first child of the content frame is the root of the inflated call layout, so hiding
        // it blanks the whole call UI without finishing the activity.
        ViewGroup contentView = (ViewGroup)window.getDecorView().findViewById(android.R.id.content);
        View child = contentView.getChildAt(0);
        // Proximity sensors report distance in the first value. Any reading above 0 counts as
        // uncovered and restores the UI, while 0 hides it and sets fullscreen. The changed
        // attributes take effect only when setAttributes runs below.
        if (sensorEvent.values[0] > 0.0)
        {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            child.setVisibility(View.VISIBLE);
        }
        else
        {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            child.setVisibility(View.INVISIBLE);
        }
        window.setAttributes(params);
    }

    /**
     * Accuracy changes are ignored; only readings in onSensorChanged affect the screen.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Turning on takes one of three paths. With Bluetooth off, it asks the user to enable it under
     * request code 100, whose result comes back through onActivityResult. On API 11 or above, it
     * requests a headset profile proxy. On older APIs, it shows a toast and sends start_bluetooth
     * directly. Turning off shows a toast and sends stop_bluetooth.
     */
    final void toggleBluetooth(final boolean on)
    {
        if (on)
        {
            if (!bluetoothAdapter.isEnabled())
            {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 100);
            }
            else if (android.os.Build.VERSION.SDK_INT >= 11)
            {
                profileListener = new BluetoothEnableListener(this);
                bluetoothAdapter.getProfileProxy(this,
                                                 profileListener,
                                                 BluetoothProfile.HEADSET);
            }
            else
            {
                Toast.makeText(this, getString(R.string.bluetooth_on), Toast.LENGTH_LONG).show();
                sendDialerIntent("from_call", "start_bluetooth");
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            sendDialerIntent("from_call", "stop_bluetooth");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 100 is the enable prompt from toggleBluetooth. On success, toggleBluetooth(true)
        // runs again and now finds Bluetooth enabled. Otherwise the button is unchecked, and if it
        // was checked this also fires its checked-change listener.
        if (requestCode == 100)
        {
            if (resultCode == RESULT_OK)
            {
                toggleBluetooth(true);
            }
            else
            {
                bluetoothButton.setChecked(false);
            }
        }
    }

    /**
     * Maps the toggle state to start_mute or stop_mute; onDestroy sends stop_mute as well if the
     * button is still checked.
     */
    final void toggleMute(final boolean on)
    {
        if (on)
        {
            sendDialerIntent("from_call", "start_mute");
        }
        else
        {
            sendDialerIntent("from_call", "stop_mute");
        }
    }

    /**
     * Sends the matching command and mirrors the choice in the static speakerOn flag.
     */
    final void toggleSpeaker(final boolean on)
    {
        if (on)
        {
            sendDialerIntent("from_call", "start_speaker");
            speakerOn = true;
        }
        else
        {
            sendDialerIntent("from_call", "stop_speaker");
            speakerOn = false;
        }
    }

    // A checked sound button means the sound is stopped
    final void toggleSound(final boolean checked)
    {
        // For example, checking the button sends stop_sound and unchecking it sends start_sound.
        if (checked)
        {
            sendDialerIntent("from_call", "stop_sound");
        }
        else
        {
            sendDialerIntent("from_call", "start_sound");
        }
    }

    // Resets the label of the previously selected level to white
    final void resetControlLabel(final SeekBar bar)
    {
        // The bar is told apart by view id; any bar that is not the in bar is treated as the out
        // bar.
        String labelId;
        if (bar.getId() == R.id.in_control)
        {
            labelId = inControlId;
        }
        else
        {
            labelId = outControlId;
        }
        // The label is found by its resource name at runtime; for example "in_control_3" resolves
        // to the level 3 label of the in bar.
        if (labelId != null)
        {
            ((TextView)findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                    .setTextColor(Color.WHITE);
        }
    }

    // Marks the label of the selected level in green
    final void highlightControlLabel(final SeekBar bar, final int level)
    {
        // Builds the label name from the bar and level, so level 4 on the out bar gives
        // "out_control_4". The name is stored so the next resetControlLabel on that bar whitens
        // it. Each level the bar can report needs a TextView with that id in the layout.
        String labelId;
        if (bar.getId() == R.id.in_control)
        {
            labelId = "in_control_" + level;
            inControlId = labelId;
        }
        else
        {
            labelId = "out_control_" + level;
            outControlId = labelId;
        }
        ((TextView)findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                .setTextColor(Color.GREEN);
    }

    /**
     * Shows the quality widgets and grades the link from the NetworkStats counters. With no
     * received packets, it shows the network error state and returns without resetting the
     * counters, so they keep accumulating until packets arrive.
     */
    final void updateLinkQuality()
    {
        linkQualityText.setVisibility(View.VISIBLE);
        linkQualityImage.setVisibility(View.VISIBLE);
        if (NetworkStats.getReceivedPackets() == 0)
        {
            linkQualityText.setText(getString(R.string.quality_network_error));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            return;
        }
        // The missing count is divided by 5 with integer division, and both counters are then
        // cleared, so each grade covers only packets since the previous reading. For example, 60
        // missing gives 12 (good), 150 gives 30 (medium, up to 40) and 250 gives 50 (poor). Both
        // thresholds are inclusive.
        int missingPercent = NetworkStats.getMissingPackets() / 5;
        NetworkStats.resetMissingPackets();
        NetworkStats.resetReceivedPackets();
        Log.i("LinkQuality", "missing % is " + missingPercent);
        if (missingPercent <= 20)
        {
            linkQualityText.setText(getString(R.string.quality_good));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
        }
        else if (missingPercent <= 40)
        {
            linkQualityText.setText(getString(R.string.quality_medium));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
        }
        else
        {
            linkQualityText.setText(getString(R.string.quality_poor));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
        }
    }
}
