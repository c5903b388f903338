/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKAnnotationView (the SDK is not
 * served). Written from the app's callers: holds the android View an annotation is drawn with.
 */
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {

    private View view;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
