/*
 * Continuation whose then passes the finished task and the session to GuideData.importLanguageConf
 * and returns the task that call produces, which the chain waits on before going on.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the guide's language configuration (languages and their configuration items).
 */
final class LanguageConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    LanguageConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importLanguageConf(session, task);
    }
}
