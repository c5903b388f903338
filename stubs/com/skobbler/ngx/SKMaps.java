/*
 * Stand-in for the Skobbler SKMaps SDK entry point com.skobbler.ngx.SKMaps (the SDK is not served).
 * Written from the app's callers. Initialisation only records the settings; no engine is started and nothing is downloaded.
 */
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {

    /** Label languages the app asks for. */
    public enum SKLanguage {
        LANGUAGE_LOCAL,
        LANGUAGE_EN
    }

    private static SKMaps instance;

    private SKMapsInitSettings initSettings;

    private byte connectivityMode;

    public static synchronized SKMaps getInstance() {
        if (instance == null) {
            instance = new SKMaps();
        }
        return instance;
    }

    public synchronized void initializeSKMaps(Context context, SKMapsInitSettings initSettings) {
        this.initSettings = initSettings;
        if (initSettings != null) {
            connectivityMode = (byte) initSettings.getConnectivityMode();
        }
    }




    public synchronized void setConnectivityMode(byte connectivityMode) {
        this.connectivityMode = connectivityMode;
    }
}
