/*
 * Stand-in for the Skobbler SKMaps SDK listener com.skobbler.ngx.versioning.SKMapUpdateListener (the
 * SDK is not served). Written from the app's implementation: the map-data version callbacks.
 */
package com.skobbler.ngx.versioning;

public interface SKMapUpdateListener {

    void onMapVersionSet(int version);

    void onNewVersionDetected(int version);

    void onNoNewVersionDetected();

    void onVersionFileDownloadTimeout();
}
