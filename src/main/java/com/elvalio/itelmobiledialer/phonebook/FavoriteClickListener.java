/*
 * Row click handler for the favourites list. It reuses select from ContactRowClickListener with
 * the favourites fragment, its list and its listeners.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

// A favourite was tapped: the same as a row of the contacts page, on the favourites list.
final class FavoriteClickListener extends ContactRowClickListener {
	final ShowFavoriteFragment.FavoriteAdapter favorites;

	FavoriteClickListener(ShowFavoriteFragment.FavoriteAdapter adapter, String name, long contactId, int position) {
		// The base adapter is left null, because onClick is overridden and uses only the
		// favourites adapter.
		super(null, name, contactId, position);
		favorites = adapter;
	}

	@Override
	public void onClick(View v) {
		ShowFavoriteFragment fragment = favorites.fragment;
		select(fragment, fragment.favoriteList, fragment.contactClickedListener, fragment.contactSelectedListener);
	}
}
