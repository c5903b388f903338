/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.search.SKSearchResult (the SDK is not
 * served). Written from the app's callers: a search result holding its id and its location.
 */
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult {

    private long id;

    private SKCoordinate location;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }
}
