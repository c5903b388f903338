/*
 * Sends the back button's click to CouponPagerFragment.dismissOrFinish, which closes the hosting
 * dialog or lets the activity handle back.
 */
package com.velbevik.view.fragment.poi;

import android.view.View;

final class BackClickListener implements View.OnClickListener{

	private final CouponPagerFragment fragment;
	
	public BackClickListener(CouponPagerFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {

		fragment.dismissOrFinish();
	}

}
