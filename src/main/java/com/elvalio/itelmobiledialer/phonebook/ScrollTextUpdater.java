/*
 * Holds one letter and, when run, writes it into the contacts fragment's scrollText view, so the
 * update can be posted to the view's thread.
 */
package com.elvalio.itelmobiledialer.phonebook;

// Shows the side index's letter in the floating scroll text.
final class ScrollTextUpdater implements Runnable {
	final ContactsListFragment fragment;
	final String text;

	ScrollTextUpdater(ContactsListFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}

	@Override
	public void run() {
		fragment.scrollText.setText(text);
	}
}
