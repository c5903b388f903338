/*
 * Continuation that starts the configuration import once the task holding the stored languages has
 * finished. Its then forwards every captured value and that task to GuideData.loadConfigurations
 * and returns the task it yields, so the chain waits for the configurations before the next step
 * runs.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.SyncCallback;

import java.util.HashMap;

import bolts.Continuation;
import bolts.Task;

/**
 * First step of GuideData.loadGuide once the stored languages are known (the task's String[]):
 * fetches and imports the guide's configurations, then hands on the same task.
 */
final class GuideContentLoader implements Continuation<Object, Task<Object>> {
    private final GuideData guide;
    /**
     * The caller's map itself, not a copy, so entries changed through it are visible to every step
     * holding it.
     */
    private final HashMap<String, DownloadRecord> previousDownloadRecords;
    private final String serverUrl;
    private final DataSession session;
    private final String sku;
    private final SyncCallback callback;
    private final DownloadRequest request;
    private final String requestUuid;
    /**
     * Shared by reference with the other steps of the load, so values written into it by one step
     * are read by the next.
     */
    private final double[] counter;

    GuideContentLoader(GuideData guide, HashMap<String, DownloadRecord> previousDownloadRecords, String serverUrl,
                       boolean skipContentUpdates, DataSession session, boolean allData, String sku, SyncCallback callback,
                       DownloadRequest request, String requestUuid, double[] counter) {
        this.guide = guide;
        this.previousDownloadRecords = previousDownloadRecords;
        this.serverUrl = serverUrl;
        this.session = session;
        this.sku = sku;
        this.callback = callback;
        this.request = request;
        this.requestUuid = requestUuid;
        this.counter = counter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.loadConfigurations(guide, previousDownloadRecords, serverUrl, session, sku, callback, request,
                requestUuid, counter, task);
    }
}
