/*
 * Continuation that passes the finished task and the session to GuideData.storeGuideResult and
 * returns its task, which the chain waits on.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the guide's main data (GuideBundle).
 */
final class MainHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    MainHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.storeGuideResult(session, task);
    }
}
