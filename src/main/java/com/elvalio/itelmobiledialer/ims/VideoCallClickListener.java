/*
 * Reuses CallClickListener's onClick and only swaps command to "startvideocall" after the parent
 * constructor runs.
 */
package com.elvalio.itelmobiledialer.ims;

// A member's video button: the dialer starts a video call to the number
final class VideoCallClickListener extends CallClickListener {

	VideoCallClickListener(GroupMembersFragment.MembersAdapter adapter, String number) {
		super(adapter, number);
		command = "startvideocall";
	}
}
