/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapViewHolder (the SDK is not
 * served). Written from the app's callers (its map view extends this class and is inflated from
 * layouts): an android FrameLayout holding the map surface view and its callout view. When the
 * holder is attached to a window and has a listener, it tells the listener once that the surface
 * was created (posted to the UI thread, as the engine does).
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {

    private SKMapSurfaceView mapSurfaceView;

    private SKCalloutView calloutView;

    private SKMapSurfaceListener mapSurfaceListener;

    private boolean surfaceCreatedSent;

    private boolean paused;

    public SKMapViewHolder(Context context) {
        super(context);
        init(context);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mapSurfaceView = new SKMapSurfaceView(context);
        addView(mapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        calloutView = new SKCalloutView(context);
        addView(calloutView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
        mapSurfaceView.setMapSurfaceListener(mapSurfaceListener);
        sendSurfaceCreatedWhenReady();
    }

    public SKMapSurfaceListener getMapSurfaceListener() {
        return mapSurfaceListener;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        sendSurfaceCreatedWhenReady();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendSurfaceCreatedWhenReady();
    }

    private void sendSurfaceCreatedWhenReady() {
        if (surfaceCreatedSent || paused || mapSurfaceListener == null || !isAttachedToWindow()) {
            return;
        }
        surfaceCreatedSent = true;
        post(new Runnable() {
            @Override
            public void run() {
                SKMapSurfaceListener listener = mapSurfaceListener;
                if (listener != null) {
                    listener.onSurfaceCreated(SKMapViewHolder.this);
                }
            }
        });
    }
}
