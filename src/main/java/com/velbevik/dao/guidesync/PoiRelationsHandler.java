/*
 * Continuation that passes the finished task and its session to GuideData.importPoiRelations and
 * returns the task it gets back for the chain to wait on.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the relations between POIs.
 */
final class PoiRelationsHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    PoiRelationsHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importPoiRelations(session, task);
    }
}
