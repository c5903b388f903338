/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.routing.SKRouteManager (the SDK is not
 * served). Written from the app's callers, which only clear routes. The stand-in never calculates a
 * route, so there is never a cached or current route to clear.
 */
package com.skobbler.ngx.routing;

public class SKRouteManager {

    private static SKRouteManager instance;

    public static synchronized SKRouteManager getInstance() {
        if (instance == null) {
            instance = new SKRouteManager();
        }
        return instance;
    }

    public void clearAllRoutesFromCache() {
    }

    public void clearCurrentRoute() {
    }
}
