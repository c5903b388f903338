/*
 * Adapts GuideData.importGuidePoiArray to a Bolts continuation, passing the session and the task
 * that carries one language's fetched text.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the language content (reviews, descriptions, translations) of the guide-wide POIs of one language.
 */
final class CategoryIcons implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    CategoryIcons(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importGuidePoiArray(session, task);
    }
}
