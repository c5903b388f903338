/*
 * Continuation whose then forwards the finished task and its session to GuideData.importSortKeys
 * and returns the task that call produces for the chain to wait on.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the main file of a sort key configuration.
 */
final class SortKeyConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    SortKeyConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importSortKeys(session, task);
    }
}
