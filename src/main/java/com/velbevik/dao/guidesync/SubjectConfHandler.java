/*
 * Continuation that passes the task it follows and the session to GuideData.importSubjects and
 * returns the task that call produces, so later steps run once that import ends.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the main file of the subject configuration (subjects, their categories and configuration items).
 */
final class SubjectConfHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    SubjectConfHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importSubjects(session, task);
    }
}
