/*
 * Adapts GuideData.importArticles to a Bolts continuation, passing the guide SKU, the session and
 * the task that holds the fetched text.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the guide's articles of one language.
 */
final class ArticlesHandler implements Continuation<Object, Task<Object>> {
    private final String sku;
    private final DataSession session;

    ArticlesHandler(String sku, DataSession session) {
        this.sku = sku;
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importArticles(sku, session, task);
    }
}
