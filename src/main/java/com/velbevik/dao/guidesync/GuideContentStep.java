/*
 * Continuation that launches the content import on the GuideData instance it holds once the main
 * data step has finished. Every value is captured at construction and passed to loadGuideContent
 * unchanged. The returned task becomes the step's task, so the chain waits for the content to be
 * loaded. The boolean flags are not read here, so what each one switches is decided inside
 * loadGuideContent.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.SyncCallback;

import java.util.HashMap;

import bolts.Continuation;
import bolts.Task;

/**
 * After the main data: loads the guide's content (cities, guide POIs, preview, languages, currency,
 * articles, relations, street and station names) in the given languages.
 */
final class GuideContentStep implements Continuation<Object, Task<Object>> {
    private final GuideData guide;
    private final HashMap<String, DownloadRecord> previousDownloadRecords;
    /**
     * The array reference is fixed at construction; a different array produced later in the chain
     * is not seen by this step.
     */
    private final String[] languages;
    private final String sku;
    private final String serverUrl;
    private final DataSession session;
    private final boolean previewPois;
    private final boolean skipContentUpdates;
    private final boolean allData;
    private final boolean skipIcons;
    private final boolean skipImages;
    private final SyncCallback callback;
    private final DownloadRequest request;
    private final String requestUuid;
    /**
     * The same array instance as the other steps of one load, so writes made through it by any of
     * them are shared.
     */
    private final double[] counter;

    GuideContentStep(GuideData guide, HashMap<String, DownloadRecord> previousDownloadRecords, String[] languages, String sku,
                     String serverUrl, DataSession session, boolean previewPois, boolean skipContentUpdates, boolean allData,
                     boolean skipIcons, boolean skipImages, SyncCallback callback, DownloadRequest request, String requestUuid,
                     double[] counter) {
        this.guide = guide;
        this.previousDownloadRecords = previousDownloadRecords;
        this.languages = languages;
        this.sku = sku;
        this.serverUrl = serverUrl;
        this.session = session;
        this.previewPois = previewPois;
        this.skipContentUpdates = skipContentUpdates;
        this.allData = allData;
        this.skipIcons = skipIcons;
        this.skipImages = skipImages;
        this.callback = callback;
        this.request = request;
        this.requestUuid = requestUuid;
        this.counter = counter;
    }

    /**
     * The task argument is not read: the content load is started from the captured values alone.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        // loadGuideContent names its parameters the other way round: its "serverUrl" is the SKU the
        // records are stored under and its "sku" the folder the files are fetched into.
        return guide.loadGuideContent(previousDownloadRecords, languages, sku, serverUrl, session, previewPois, allData,
                skipContentUpdates, skipIcons, skipImages, callback, request, requestUuid, counter);
    }
}
