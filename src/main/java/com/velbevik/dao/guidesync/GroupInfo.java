/*
 * Continuation that passes its session and sku, together with the task it follows, to
 * GuideData.completeConfigurations and returns that call's result unchanged, typed only as Object.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;

import bolts.Continuation;
import bolts.Task;

/**
 * After the configurations: reloads the guide's services and gives the configuration task itself as
 * its result, so the next step reaches the languages through it.
 */
final class GroupInfo implements Continuation<Object, Object> {
    private final DataSession session;
    private final String sku;

    GroupInfo(DataSession session, String sku) {
        this.session = session;
        this.sku = sku;
    }

    @Override
    public Object then(Task<Object> task) throws Exception {
        return GuideData.completeConfigurations(session, sku, task);
    }
}
