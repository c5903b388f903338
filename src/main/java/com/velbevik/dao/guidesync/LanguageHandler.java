/*
 * Continuation that forwards the task it follows, the session and the sync callback to
 * GuideData.importLanguage, and returns that call's task so the next step starts only after it.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.services.SyncCallback;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the texts of one language of the guide.
 */
final class LanguageHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;
    private final SyncCallback callback;

    LanguageHandler(DataSession session, SyncCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importLanguage(session, callback, task);
    }
}
