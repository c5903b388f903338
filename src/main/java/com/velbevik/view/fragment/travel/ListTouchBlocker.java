package com.velbevik.view.fragment.travel;

import android.view.MotionEvent;
import android.view.View;

final class ListTouchBlocker implements View.OnTouchListener {
	public static final ListTouchBlocker INSTANCE = new ListTouchBlocker();
	public ListTouchBlocker() {
	}
	@Override
	public final boolean onTouch(final View view, final MotionEvent motionEvent) {
		// Consumes every touch, for every view sharing this instance.
		return true;
	}
}
