/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.positioner.SKPositionerManager (the SDK
 * is not served). Written from the app's callers: it keeps the last GPS position reported to it.
 */
package com.skobbler.ngx.positioner;

public class SKPositionerManager {

    private static SKPositionerManager instance;

    private SKPosition currentGPSPosition;

    public static synchronized SKPositionerManager getInstance() {
        if (instance == null) {
            instance = new SKPositionerManager();
        }
        return instance;
    }

    public synchronized void reportNewGPSPosition(SKPosition position) {
        // Only stored here; the SDK passes it to the map engine.
        currentGPSPosition = position;
    }

}
