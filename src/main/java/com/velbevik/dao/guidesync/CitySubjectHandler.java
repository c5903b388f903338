/*
 * Runs as a chain step for one city, subject and language. It clears that language's stored POI
 * content, then imports the fetched text through Poi.importCategories.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.Poi;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import bolts.Continuation;
import bolts.Task;

/**
 * The language file of one city and subject: its POIs' content in that language (reviews,
 * descriptions, translations) replaces the one stored before.
 */
final class CitySubjectHandler implements Continuation<Object, Task<Object>> {
    private final int cityId;
    private final int subject;
    private final String language;
    private final DataSession session;

    CitySubjectHandler(EmptyHolder holder, String cityKey, int cityId, int subject, String language, DataSession session) {
        this.cityId = cityId;
        this.subject = subject;
        this.language = language;
        this.session = session;
    }

    @Override
    public Task<Object> then(Task<Object> task) throws Exception {
        String result = (String) task.getResult();
        // A null or blank result, as for a file skipped as current, leaves the stored content
        // untouched.
        if (!CommonUtils.isBlank(result)) {
            // Deleting first keeps the old and new content of this language from mixing.
            Poi.deleteLocalizedContent(cityId, subject, language, session);
            Poi.importCategories(result, session);
        }
        return null;
    }
}
