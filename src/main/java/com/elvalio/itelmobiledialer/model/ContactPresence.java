/*
 * Plain mutable holder pairing a contact id with its number, presence state and note.
 */
package com.elvalio.itelmobiledialer.model;

/** Presence of an on-net contact, keyed by its contact id in the phone book. */
public class ContactPresence {
	public int contactId;
	public String number;
	public int presenceState;
	public String presenceNote;
}
