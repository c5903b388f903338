/*
 * Image view that holds one ImageCallback for the image loader to read through getImageCallBack.
 * Each set call replaces the stored callback, and null leaves none.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view carrying an ImageCallback, which ImageLoader tells whether the image loaded.
 */
public class ImageViewWithCallBack extends AppCompatImageView {

    private ImageCallback imageCallBack;

    public ImageViewWithCallBack(Context context) {
        super(context);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageCallBack(ImageCallback callback) {
        this.imageCallBack = callback;
    }

    public ImageCallback getImageCallBack() {
        return imageCallBack;
    }

    /**
     * Called by ImageLoader.clearImage once a pending load was cancelled: the image shown is
     * taken away.
     */
    public void onImageCleared() {
        // A null drawable leaves the view empty; the callback stays set for the next load.
        setImageDrawable(null);
    }
}
