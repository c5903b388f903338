/*
 * Continuation whose then gives the finished task and its session to GuideData.importSubjectJson
 * and returns the resulting task, so the chain waits for the names to be imported.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the subject and category names of one language.
 */
final class SubjectHandler implements Continuation<Object, Task<Object>> {
    private final String sku;
    private final DataSession session;

    SubjectHandler(String sku, DataSession session) {
        this.sku = sku;
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importSubjectJson(session, task);
    }
}
