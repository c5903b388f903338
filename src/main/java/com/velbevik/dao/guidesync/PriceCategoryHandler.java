/*
 * Continuation whose then passes the finished task and its session to
 * GuideData.importPriceCategoryJson and returns the task produced, which the next step waits for.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the price category names of one language.
 */
final class PriceCategoryHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    PriceCategoryHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importPriceCategoryJson(session, task);
    }
}
