/*
 * Turns local broadcasts from the app's screens into dialer actions. onReceive walks every extra,
 * so one intent can carry several commands. command maps each key to a SipChat, SIPProvider or
 * activity call, and callControl handles the in-call from_call commands through the AudioManager
 * and MediaControl. Keys with no case are ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.media.MediaControl;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipChat;

// Receiver of the screens' commands to the dialer (local com.elvalio.itelmobiledialer.dialerguiintent):
// each extra's key names a command, its value (String or String[]) is the argument.
public class ITelMobileDialerGUI extends BroadcastReceiver
{
	public static final String ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";

	// registration and balance line
	public static String statusText;
	// the account line, user@server
	public static String infoText;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An intent with no extras carries no command and is dropped.
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				command(context, key, extras.get(key));
	}

	// One command: each key is a case here
	void command(Context context, String key, Object value)
	{
		switch (key)
		{
			// chat: String[] values as SendMessageActivity sends them, leavegroup a group id
			case "outgoingmessage":
				// outgoingmessage fills sendText's first argument and leaves the second null, and
				// outgoinggroupmessage does the reverse.
				SipChat.sendText(arg(value, 0), null, arg(value, 1));
				break;
			case "outgoinggroupmessage":
				SipChat.sendText(null, arg(value, 0), arg(value, 1));
				break;
			case "outgoingfile":
				SipChat.sendFile(arg(value, 0), arg(value, 1));
				break;
			case "creategroup":
				// Each group action passes null where it has no argument, so creategroup with
				// values {a, b} becomes group with create, null, a and b.
				SipChat.group("create", null, arg(value, 0), arg(value, 1));
				break;
			case "changegroupname":
				SipChat.group("rename", arg(value, 0), null, arg(value, 1));
				break;
			case "addgroupmember":
				SipChat.group("add", arg(value, 0), arg(value, 1), null);
				break;
			case "removegroupmember":
				SipChat.group("remove", arg(value, 0), arg(value, 1), null);
				break;
			case "leavegroup":
				// leavegroup carries a plain String rather than an array, so it is cast directly
				// instead of going through arg.
				SipChat.group("leave", (String)value, null, null);
				break;
			case "changestatus":
				SipChat.publish();
				break;
			case "from_call":
				callControl(context, (String)value);
				break;
			case "send_dtmf":
				SIPProvider.sendDtmf((String)value);
				break;
			case "startcall":
				SIPProvider.call((String)value);
				break;
			case "startvideocall":
				SIPProvider.videoCall((String)value);
				break;
			case "startsms":
				// LocalBroadcastManager delivers with an application context rather than an
				// Activity, and starting an activity from such a context needs the new-task flag.
				context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case "startims":
				context.startActivity(new Intent(context, com.elvalio.itelmobiledialer.ims.SendMessageActivity.class)
						.putExtra("number", (String)value).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
		}
	}

	private static String arg(Object values, int i)
	{
		// values must be a String[] with more than i entries; otherwise a ClassCastException or an
		// ArrayIndexOutOfBoundsException leaves onReceive.
		return ((String[])values)[i];
	}

	private static void callControl(Context context, String command)
	{
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// The prefix gives the on/off flag, so each start_/stop_ pair shares one case; for
		// example, stop_speaker yields false and turns the speakerphone off.
		boolean start = command.startsWith("start_");
		switch (command)
		{
			case "accept":
				SIPProvider.accept();
				break;
			case "reject":
				SIPProvider.hangup();
				break;
			case "start_mute":
			case "stop_mute":
				MediaControl.setMute(start);
				break;
			case "start_speaker":
			case "stop_speaker":
				audio.setSpeakerphoneOn(start);
				break;
			case "start_bluetooth":
			case "stop_bluetooth":
				if (start)
					audio.startBluetoothSco();
				else
					audio.stopBluetoothSco();
				audio.setBluetoothScoOn(start);
				break;
			case "start_sound":
			case "stop_sound":
				MediaControl.setSoundOn(start);
				break;
		}
	}
}
