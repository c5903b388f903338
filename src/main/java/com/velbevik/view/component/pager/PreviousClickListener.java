/*
 * Forwards a click on the previous control, or one of its children, to the pager's movePrevious.
 */
package com.velbevik.view.component.pager;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {

	private final NavigablePager<?> pager;

	PreviousClickListener(NavigablePager<?> pager) {
		this.pager = pager;
	}

	@Override
	public final void onClick(View v) {
		pager.movePrevious();
	}

}
