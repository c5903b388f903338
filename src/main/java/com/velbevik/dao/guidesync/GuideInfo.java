/*
 * Continuation that hands its sku, session and previewPois flag, together with the task it
 * follows, to GuideData.importPreviewPois and returns that task, so the next step waits for the
 * preview import.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * The preview POI file of the guide: the ids shown before the guide is downloaded in full.
 */
final class GuideInfo implements Continuation<Object, Task<Object>> {
    private final String sku;
    private final DataSession session;
    private final boolean previewPois;

    GuideInfo(String sku, DataSession session, boolean previewPois) {
        this.sku = sku;
        this.session = session;
        this.previewPois = previewPois;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importPreviewPois(sku, session, previewPois, task);
    }
}
