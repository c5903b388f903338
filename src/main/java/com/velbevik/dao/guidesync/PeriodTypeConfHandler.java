/*
 * Continuation that forwards the task it follows and its session to GuideData.importPeriodTypes
 * and returns the resulting task for the chain to wait on.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the main file of the period type configuration.
 */
final class PeriodTypeConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    PeriodTypeConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importPeriodTypes(session, task);
    }
}
