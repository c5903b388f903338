/*
 * Click listener that sends every click on its view to the owning browse activity's back-button
 * handling.
 */
package com.velbevik.view.poi;

import android.view.View;

final class BrowsePoiClickListener implements View.OnClickListener {
	
	private final BaseBrowsePoiActivity activity;
	
	public BrowsePoiClickListener(BaseBrowsePoiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		this.activity.handleBackButton();
	}
}
