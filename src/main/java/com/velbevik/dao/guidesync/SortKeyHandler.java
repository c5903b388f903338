/*
 * Continuation that gives the task it follows and the session to GuideData.importSortKeyItems and
 * returns its task, so the chain goes on after it.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the sort key names of one language.
 */
final class SortKeyHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    SortKeyHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importSortKeyItems(session, task);
    }
}
