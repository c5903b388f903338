package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadRequest;

/**
 * Progress callback for background sync and download work.
 */
public interface SyncCallback {
    /** Reports progress values together with a status message. */
    void onProgress(double[] percent, String message, DownloadRequest downloadRequest);

    /**
     * Lets long-running work ask whether it should stop before continuing.
     */
    boolean isCancelled();

    /**
     * The work goes on while it is active: by the project's convention isCancelled() answers true
     * while the work runs (AutoSyncManadgerIntentService, DownloadManadgerCTIntentService).
     */
    default boolean isActive() {
        return isCancelled();
    }
}
