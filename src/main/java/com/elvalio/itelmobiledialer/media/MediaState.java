/*
 * Holds the call's audio state as one volatile flag that any thread can read.
 */
package com.elvalio.itelmobiledialer.media;

// State of the call's audio: IDLE, or RUNNING while MediaControl streams
public class MediaState
{
	public static final int IDLE = 0;
	public static final int RUNNING = 1;

	public static volatile int status = IDLE;
}
