/*
 * Continuation whose then hands the finished task and the session to
 * GuideData.importPeriodTypeItems and returns that call's task, so later steps run after it.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the period type names of one language.
 */
final class PeriodTypeHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    PeriodTypeHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importPeriodTypeItems(session, task);
    }
}
