/*
 * Contract for a row writer: it supplies its insert SQL, a cache-key name and the values to bind.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.sqlite.Batch;

public interface Persistable {
    void setPoi(int cityId);

    void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception;

    String getInsertSql();

    String getEntityName();
}
