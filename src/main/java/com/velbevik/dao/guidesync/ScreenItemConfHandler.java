/*
 * Continuation that hands the task it follows and its session to GuideData.importScreenItemConf
 * and returns the resulting task, which the chain waits on before the next step.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the guide home's screen items.
 */
final class ScreenItemConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    ScreenItemConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importScreenItemConf(session, task);
    }
}
