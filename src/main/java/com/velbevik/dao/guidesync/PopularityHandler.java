/*
 * Continuation that imports popularities through PoiPopularity from the String result of the task
 * it follows, then commits the session.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.PoiPopularity;
import com.velbevik.tools.EmptyHolder;

import bolts.Continuation;
import bolts.Task;

/**
 * The popularity file of one city and subject: rating, votes and rank of its stored POIs.
 */
final class PopularityHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    PopularityHandler(EmptyHolder holder, DataSession session) {
        this.session = session;
    }

    @Override
    public Task<Object> then(Task<Object> task) throws Exception {
        // A result that is not a String makes the cast throw, which fails this step.
        PoiPopularity.importPopularities((String) task.getResult(), session);
        session.commit();
        return null;
    }
}
