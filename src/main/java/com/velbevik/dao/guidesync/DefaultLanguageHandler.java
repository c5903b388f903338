/*
 * Runs as a chain step that ignores the previous result and returns the task
 * GuideData.setDefaultLanguage gives for the guide's SKU.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * After the main data: marks the guide's first language as its default when it has none.
 */
final class DefaultLanguageHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;
    private final String sku;

    DefaultLanguageHandler(DataSession session, String sku) {
        this.session = session;
        this.sku = sku;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.setDefaultLanguage(session, sku);
    }
}
