/*
 * Continuation holding the full state of one guide load: the GuideData instance, callback, earlier
 * download records, identifiers, option flags, request, request id and counter. Its then hands all
 * of it, plus the task it follows, to GuideData.loadMainData and returns that call's result as a
 * plain Object. The map, the array and the GuideData are references shared with the other steps of
 * the load, so changes made through one step are seen by the next.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.SyncCallback;

import java.util.HashMap;

import bolts.Continuation;
import bolts.Task;

/**
 * Last step of GuideData.loadGuide: fetches the guide's main data, then its content.
 */
final class GuideLoadStep implements Continuation<Object, Object> {
    private final GuideData guide;
    private final SyncCallback callback;
    private final HashMap<String, DownloadRecord> previousDownloadRecords;
    private final String sku;
    private final String serverUrl;
    private final DataSession session;
    private final boolean previewPois;
    private final boolean skipContentUpdates;
    private final boolean allData;
    /**
     * activateAll is not among the values the content step takes; it reaches loadMainData only.
     */
    private final boolean activateAll;
    private final boolean skipIcons;
    private final boolean skipImages;
    private final DownloadRequest request;
    private final String requestUuid;
    private final double[] counter;

    GuideLoadStep(GuideData guide, SyncCallback callback, HashMap<String, DownloadRecord> previousDownloadRecords, String sku,
                  String serverUrl, DataSession session, boolean previewPois, boolean skipContentUpdates, boolean allData,
                  boolean activateAll, boolean skipIcons, boolean skipImages, DownloadRequest request, String requestUuid,
                  double[] counter) {
        this.guide = guide;
        this.callback = callback;
        this.previousDownloadRecords = previousDownloadRecords;
        this.sku = sku;
        this.serverUrl = serverUrl;
        this.session = session;
        this.previewPois = previewPois;
        this.skipContentUpdates = skipContentUpdates;
        this.allData = allData;
        this.activateAll = activateAll;
        this.skipIcons = skipIcons;
        this.skipImages = skipImages;
        this.request = request;
        this.requestUuid = requestUuid;
        this.counter = counter;
    }

    /**
     * The previous task is passed on, so loadMainData receives that step's outcome along with the
     * captured values.
     */
    @Override
    public Object then(Task<Object> task) throws Exception {
        return GuideData.loadMainData(guide, callback, previousDownloadRecords, sku, serverUrl, session, previewPois,
                skipContentUpdates, allData, activateAll, skipIcons, skipImages, request, requestUuid, counter, task);
    }
}
