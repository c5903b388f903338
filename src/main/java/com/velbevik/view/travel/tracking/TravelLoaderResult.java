/*
 * Single callback through which loading code tells a voyage screen whether its timeline is loaded.
 * The screen decides what depends on that flag.
 */
package com.velbevik.view.travel.tracking;

/**
 * A voyage screen told whether its timeline is loaded (GuideVoyageActivity: while loaded, download
 * broadcasts are not forwarded to the rows).
 */
public interface TravelLoaderResult {

    void setHasLoaded(boolean hasLoaded);
}
