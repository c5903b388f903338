/*
 * Adapts GuideData.importCurrency to a Bolts continuation, passing the session and the task that
 * holds the fetched text.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the currencies and their rates.
 */
final class CurrencyHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;

    CurrencyHandler(DataSession session) {
        this.session = session;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importCurrency(session, task);
    }
}
