/*
 * Continuation that forwards its sku, session and resource, with the task it follows, to
 * GuideData.importStationNames and returns that call's task.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the station names of the guide; the resource's timestamp is set once they are stored.
 */
final class StationNamesHandler implements Continuation<Object, Task<Object>> {
    private final String sku;
    private final DataSession session;
    /**
     * Held by reference, so a timestamp set on it is seen by its other holders.
     */
    private final Resource resource;

    StationNamesHandler(String sku, DataSession session, Resource resource) {
        this.sku = sku;
        this.session = session;
        this.resource = resource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Task<Object> then(Task<Object> task) throws Exception {
        return GuideData.importStationNames(sku, session, resource, task);
    }
}
