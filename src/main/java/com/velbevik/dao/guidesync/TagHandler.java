/*
 * Continuation whose then forwards the finished task and the session to GuideData.importTagItems
 * and returns that call's task to the chain.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the tag names of one language.
 */
final class TagHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    TagHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importTagItems(session, task);
    }
}
