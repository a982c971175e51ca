/*
 * A plain mutable holder whose public fields are set by its constructor.
 */
package com.elvalio.itelmobiledialer.data;

/** One phone number of a contact: the number, its type's label and the numeric Phone.TYPE. */
public class PhoneNumberItem {
	public String number;
	public String type;
	public int numberType;

	public PhoneNumberItem(String number, String type, int numberType) {
		this.number = number;
		this.type = type;
		this.numberType = numberType;
	}
}
