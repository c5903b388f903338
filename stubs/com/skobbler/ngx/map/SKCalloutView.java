/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKCalloutView (the SDK is not
 * served). Written from the app's callers: the callout bubble of a map view holder, an android
 * view that starts hidden; the app only hides it.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.widget.FrameLayout;

public class SKCalloutView extends FrameLayout {

    public SKCalloutView(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
