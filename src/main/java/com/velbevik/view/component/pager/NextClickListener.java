/*
 * Forwards a click on the next control, or one of its children, to the pager's moveNext.
 */
package com.velbevik.view.component.pager;

import android.view.View;

final class NextClickListener implements View.OnClickListener {

	private final NavigablePager<?> pager;

	NextClickListener(NavigablePager<?> pager) {
		this.pager = pager;
	}

	@Override
	public final void onClick(View v) {
		pager.moveNext();
	}

}
