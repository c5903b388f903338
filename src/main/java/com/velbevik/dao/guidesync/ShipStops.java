/*
 * Continuation that passes the finished task and the session to GuideData.importArticleTexts and
 * returns that call's task, so later steps wait for it.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the main file of the guide's articles: their localized texts.
 */
final class ShipStops implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    ShipStops(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importArticleTexts(session, task);
    }
}
