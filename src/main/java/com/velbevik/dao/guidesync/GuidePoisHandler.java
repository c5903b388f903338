/*
 * Continuation that forwards the task it follows and its session to GuideData.importGuidePois,
 * returning the resulting task so the chain waits for the import to finish.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the guide-wide POIs (those of no city) from the main file of guide_pois.
 */
final class GuidePoisHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    GuidePoisHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importGuidePois(session, task);
    }
}
