/*
 * Carries a prebuilt insert statement and its values, so an importer can write rows without a
 * mapped entity class. The batch writer reads the SQL and then asks the row to bind itself.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * A row written by an importer from values it has read itself (a configuration item nested in a
 * model's JSON): the insert SQL and the values bound to its parameters in order (Integer, Long,
 * Double, String or null). Statements are cached by their SQL.
 */
final class TableRow extends BaseEntity {
    private final String sql;
    private final Object[] values;

    TableRow(String sql, Object... values) {
        this.sql = sql;
        this.values = values;
    }

    @Override
    public String getTypeKey() {
        return sql;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Parameters are 1-based, so values[0] binds to ?1. For ("x", 2, true, 5L, 1.5f) this
        // binds string x, int 2, int 1, long 5 and double 1.5. A Float falls to the Number branch,
        // and any other object goes in as its toString.
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Integer || value instanceof Boolean) {
                batch.bindInt(i + 1, value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : (Integer) value);
            } else if (value instanceof Long) {
                batch.bindLong(i + 1, (Long) value);
            } else if (value instanceof Number) {
                batch.bindDouble(i + 1, ((Number) value).doubleValue());
            } else {
                batch.bindString(i + 1, value == null ? null : value.toString());
            }
        }
    }

    @Override
    public String getInsertSql() {
        return sql;
    }
}
