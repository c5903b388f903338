/*
 * Carries the state of one guide download through the download service and the screens: the SKU,
 * how it was asked for, the per-part done and ready flags, and the outcome. The query methods only
 * read these fields, and several of them are aliases that return the same flag. guideReady alone
 * decides isDownloaded, isReady and hasFiles, and status alone decides isDownloading and isQueued.
 * setAllDone sets every part flag at once and leaves status and the outcome flags untouched.
 */
package com.velbevik.dao.entity;

import com.velbevik.tools.CommonUtils;

/**
 * One guide download or import: the guide SKU, how it was asked for, which of its parts are
 * already stored (the *Done flags the download service skips, the *Ready flags the screens show)
 * and the outcome of loading it. Built by cursors.DataLoader from the guide's row in ZGUIDE.
 *
 * The SKU is known to callers under five names (sku, id, guideId, tripId, url) and the silent flag
 * under two (silent, userRequested: the service hands userRequested back to DataLoader.buildRequest
 * as its silent argument); the constructors keep each set equal.
 */
public class DownloadRequest {
    /** ZGUIDE.ZDOWNLOADSTATUS of a guide being downloaded. */
    public static final int STATUS_DOWNLOADING = 2;
    /** ZGUIDE.ZDOWNLOADSTATUS of a guide whose database part is stored, the rest not yet. */
    public static final int STATUS_DATABASE = 4;
    /** ZGUIDE.ZDOWNLOADSTATUS of a guide stored in full. */
    public static final int STATUS_DONE = 10;

    public final String sku;
    public final String id;
    public final String guideId;
    public final String tripId;
    public final String url;

    public final boolean silent;
    public final boolean userRequested;

    /** The database id the request was queued with (-1: none), echoed in progress broadcasts. */
    public int requestId = -1;
    /**
     * Left at -1 by the first constructor; only the import constructor sets it.
     */
    public int flags = -1;
    /**
     * Compared against the STATUS_ constants by isDownloading and isFullyDownloaded.
     */
    public int status = 1;

    public boolean offlineOnly;
    public boolean preview;
    public boolean force;
    public boolean fullSync;
    public boolean withExtras;
    public boolean readOnly;

    /** Parts the download service has nothing more to do for. */
    public boolean databaseDone;
    public boolean documentsDone;
    public boolean wallpaperDone;
    public boolean voyageDone;
    public boolean guideLoaded;
    public boolean tilesDone;
    public boolean streetViewDone;
    public boolean metroDone;
    public boolean wikiDone;
    public boolean weatherDone;
    public boolean picturesDone;
    public boolean pictureSyncDone;

    /** Parts the screens can show. */
    public boolean guideReady;
    public boolean mapReady;
    public boolean poisReady;
    public boolean audioReady;
    public boolean toursReady;
    public boolean imagesReady;
    public boolean eventsReady;
    public boolean transportReady;
    public boolean offlineMapReady;
    public boolean routesReady;
    public boolean videosReady;
    public boolean documentsReady;

    /** Size text of the expansion file shown by the download notification; blank when none. */
    public String expansionInfo = "";

    public boolean cached;
    public boolean success;
    public boolean retryable;
    public boolean updateAvailable;

    /**
     * Copies the SKU into all five aliases so any of them can be read.
     */
    public DownloadRequest(String sku, boolean silent) {
        this.sku = sku;
        this.id = sku;
        this.guideId = sku;
        this.tripId = sku;
        this.url = sku;
        this.silent = silent;
        // Both flags get the same value; the import constructor passes false, so imports are never
        // silent.
        this.userRequested = silent;
    }

    /** A guide import (background sync action 3): fullSync imports the cities, withExtras the related kits. */
    public DownloadRequest(String sku, boolean fullSync, boolean withExtras, int flags) {
        // Delegates first so the five SKU aliases and both silent flags are set before the import
        // options.
        this(sku, false);
        this.fullSync = fullSync;
        this.withExtras = withExtras;
        this.flags = flags;
    }

    public final boolean isSilent() {
        return silent;
    }

    /** The guide is already stored and is not to be fetched again. */
    public final boolean isCached() {
        return cached;
    }

    public final boolean hasExpansionSize() {
        return !CommonUtils.isBlank(expansionInfo);
    }

    public final boolean isSuccess() {
        return success;
    }

    /** A failure that may pass on a new try (no network), rather than a guide that can't be had. */
    public final boolean isRetryable() {
        return retryable;
    }

    /** Nothing to download: no guide, or the placeholder "ghost_city". */
    public final boolean isEmptyRequest() {
        // The comparison ignores case, so "Ghost_City" also counts as empty, as do null and blank
        // SKUs.
        return CommonUtils.isBlank(sku) || "ghost_city".equalsIgnoreCase(sku);
    }

    public final boolean isDownloaded() {
        return guideReady;
    }

    public final boolean isDownloading() {
        return status == STATUS_DOWNLOADING;
    }

    /** The guide's content can be shown. */
    public final boolean isReady() {
        return guideReady;
    }

    public final boolean isQueued() {
        // Same as isDownloading: a queued request is not told apart from a running one.
        return isDownloading();
    }

    public final boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public final boolean hasFiles() {
        return guideReady;
    }

    /** The guide's content and its offline map are stored. */
    public final boolean hasMissingContent() {
        // True when either guideReady or offlineMapReady is false; for example, a ready guide
        // without an offline map gives true.
        return !(guideReady && offlineMapReady);
    }

    public final boolean isFullyDownloaded() {
        // Needs status 10 and five ready flags; the done flags, audio, tours and the other ready
        // flags are not checked.
        return status == STATUS_DONE && guideReady && mapReady && poisReady && imagesReady && offlineMapReady;
    }

    /** Marks every part ready and done: a guide stored in full. */
    public final void setAllDone(boolean done) {
        // Chained assignments give the argument to all twelve done flags and twelve ready flags,
        // so passing false clears them; status, cached, success and the other fields stay as they
        // were.
        databaseDone = documentsDone = wallpaperDone = voyageDone = guideLoaded = tilesDone = done;
        streetViewDone = metroDone = wikiDone = weatherDone = picturesDone = pictureSyncDone = done;
        guideReady = mapReady = poisReady = audioReady = toursReady = imagesReady = done;
        eventsReady = transportReady = offlineMapReady = routesReady = videosReady = documentsReady = done;
    }

    @Override
    public String toString() {
        // Lists only some fields; the part flags are left out.
        return "DownloadRequest{" + sku + ", silent=" + silent + ", status=" + status + ", cached=" + cached
                + ", offlineOnly=" + offlineOnly + ", requestId=" + requestId + "}";
    }
}
