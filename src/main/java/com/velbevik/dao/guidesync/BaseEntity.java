/*
 * Gives each Persistable method a default, so a subclass overrides only the names it uses and
 * inherits the forwarding for the rest.
 */
package com.velbevik.dao.guidesync;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.Persistable;
import com.velbevik.dao.sqlite.Batch;

/**
 * Base of the dao.entity rows written by a DataStore. An entity gives its insert SQL either as
 * getInsertSql or insertSql, binds its row either in bindValues or bind, and names its cached
 * statement either as getEntityName, variantKey or getTypeKey (a variant with other SQL needs
 * another key); each default hands on to the other name, down to the class name.
 */
public abstract class BaseEntity implements Persistable {

    /** Sets the id of the parent row; entities that have one override it. */
    @Override
    public void setPoi(int parentId) {
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        bind(batch, cityId, dataFactory);
    }

    /**
     * Binds nothing by default.
     */
    public void bind(Batch batch, int cityId, DataSession session) throws Exception {
    }

    @Override
    public String getInsertSql() {
        return insertSql();
    }

    /**
     * Returns null, so a subclass must override getInsertSql or insertSql to supply any SQL.
     */
    public String insertSql() {
        return null;
    }

    @Override
    public String getEntityName() {
        return variantKey();
    }

    public String variantKey() {
        return getTypeKey();
    }

    /**
     * The class name is the same for every instance, so all rows of a class share one cached
     * statement. TableRow overrides this because its rows differ in SQL.
     */
    public String getTypeKey() {
        return getClass().getName();
    }
}
