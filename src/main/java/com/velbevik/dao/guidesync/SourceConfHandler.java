/*
 * Continuation that passes the finished task and its session to GuideData.importSourceConf and
 * returns the resulting task, so the next step starts only once the import ends.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the source configuration (source types and their configuration items).
 */
final class SourceConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    SourceConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importSourceConf(session, task);
    }
}
