/*
 * PinchPdfImageView under another name, adding nothing; with only the attribute constructor, it is
 * created from a layout or with an explicit AttributeSet.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Full-screen photo view that zooms with pinch and double tap and pans when zoomed; the gesture
 * handling is PinchPdfImageView's.
 */
public class ZoomableImageView extends PinchPdfImageView {

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
