package com.velbevik.view.fragment.travel;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {
	public static final TouchBlocker INSTANCE = new TouchBlocker();

	public TouchBlocker() {
	}

	/**
	 * Consumes every touch, for every view using this shared instance.
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}
}
