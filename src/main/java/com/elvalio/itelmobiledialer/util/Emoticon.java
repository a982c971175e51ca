/*
 * Immutable value; the pad label is always the code itself.
 */
package com.elvalio.itelmobiledialer.util;

/** An emoticon: the code typed in text, the label shown under it in the pad, and its icon. */
public class Emoticon {
	public final String code;
	public final CharSequence shortcut;
	public final int iconResId;

	public Emoticon(String code, int iconResId) {
		this.code = code;
		this.shortcut = code;
		this.iconResId = iconResId;
	}
}
