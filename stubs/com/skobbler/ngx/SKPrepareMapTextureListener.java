/*
 * Stand-in for the Skobbler SKMaps SDK listener com.skobbler.ngx.SKPrepareMapTextureListener (the SDK
 * is not served). Written from the app's callers: told whether the map resources were prepared.
 */
package com.skobbler.ngx;

public interface SKPrepareMapTextureListener {

    void onMapTexturesPrepared(boolean prepared);
}
