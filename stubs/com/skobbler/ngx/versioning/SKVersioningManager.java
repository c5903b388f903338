/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.versioning.SKVersioningManager (the SDK is
 * not served). Written from the app's callers: it keeps the listener it is given. Nothing checks a
 * server for new map versions, so no callback is ever made.
 */
package com.skobbler.ngx.versioning;

public class SKVersioningManager {

    private static SKVersioningManager instance;

    private SKMapUpdateListener mapUpdateListener;

    public static synchronized SKVersioningManager getInstance() {
        if (instance == null) {
            instance = new SKVersioningManager();
        }
        return instance;
    }

    public synchronized void setMapUpdateListener(SKMapUpdateListener mapUpdateListener) {
        this.mapUpdateListener = mapUpdateListener;
    }

    public synchronized SKMapUpdateListener getMapUpdateListener() {
        return mapUpdateListener;
    }
}
