/*
 * Plain constants with no fields; ordinals follow the listed order.
 */
package com.elvalio.itelmobiledialer.util;

/** State of the SIP call; READY when no call is in progress. */
public enum CallState {
	READY, CALLING, RINGING, INCOMING, CONNECTED
}
