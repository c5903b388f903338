/*
 * Runs as a step of the import chain after the main data. It ignores the previous task's result
 * and returns the task that GuideData.updateActiveItems gives for its settings.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * After the main data: recomputes the active subjects and ancillaries and hides the POIs of
 * categories the guide does not configure.
 */
final class ActiveItemsHandler implements Continuation<Object, Task<Object>> {
    private final DataSession session;
    /**
     * The flags and the SKU are passed unchanged to GuideData.updateActiveItems.
     */
    private final boolean activateAll;
    private final boolean byGuide;
    private final String sku;

    ActiveItemsHandler(DataSession session, boolean activateAll, boolean byGuide, String sku) {
        this.session = session;
        this.activateAll = activateAll;
        this.byGuide = byGuide;
        this.sku = sku;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.updateActiveItems(session, activateAll, byGuide, sku);
    }
}
