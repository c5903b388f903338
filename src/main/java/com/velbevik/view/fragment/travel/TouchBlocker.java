package com.velbevik.view.fragment.travel;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {
	public static final TouchBlocker INSTANCE = new TouchBlocker();

	public TouchBlocker() {
	}

	/**
	 * The return value of TravelTouchHandler.handleTouch decides whether the touch is consumed for
	 * every view using this shared instance.
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return TravelTouchHandler.handleTouch();
	}
}
