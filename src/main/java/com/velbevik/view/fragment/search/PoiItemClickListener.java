/*
 * Turns a tap on a place row into a call to the search callbacks of the owning PoiSearchFragment.
 */
package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

final class PoiItemClickListener implements AdapterView.OnItemClickListener {
	
	private final PoiSearchFragment owner;

	public PoiItemClickListener(final PoiSearchFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Object tag = view.getTag();
		// Rows whose tag is not a PoiViewHolder are ignored; the instanceof test also excludes
		// null.
		if(tag == null
				|| !(tag instanceof PoiSearchFragment.PoiViewHolder)) return;
		final PoiSearchFragment.PoiViewHolder v = (PoiSearchFragment.PoiViewHolder) tag;
		// Passes the holder's poiId, the tapped list position, the holder's mtripId and the
		// owner's current search text.
		owner.getSearchListener().onSearchFilterChanged(v.poiId, position, v.mtripId, owner.searchText);
	}

}
