/*
 * Runs the import of one city and subject's main file as a chain step. The fetched text goes to
 * Poi.importPois with the city and subject, and the session is committed at once.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.EmptyHolder;

import bolts.Continuation;
import bolts.Task;

/**
 * The main file of one city and subject: its POIs (with pictures, hours, prices, tags, sources)
 * replace the ones stored before; a cancelled callback stops the import.
 */
final class CaptionDialog implements Continuation<Object, Task<Object>> {
    private final int cityId;
    private final int subject;
    private final DataSession session;
    private final SyncCallback callback;

    CaptionDialog(EmptyHolder holder, String cityKey, int cityId, int subject, DataSession session, SyncCallback callback) {
        this.cityId = cityId;
        this.subject = subject;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public Task<Object> then(Task<Object> task) throws Exception {
        // The result is the fetched text; it is null when the file was skipped as current or has
        // no URL.
        Poi.importPois(cityId, subject, (String) task.getResult(), session, callback);
        // Committing here makes the POIs permanent before any later step runs.
        session.commit();
        // Returns no follow-up task, so this step ends with a null result.
        return null;
    }
}
