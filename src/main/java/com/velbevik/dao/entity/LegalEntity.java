/*
 * Describes a ZLEGAL row built through its constructor rather than from JSON, binding language,
 * model type, model id and link in insert-column order.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

public class LegalEntity extends BaseEntity {
    public String language;
    public int modelId;
    public String modelType;
    public String link;

    public LegalEntity(int modelId, String language, String modelType, String link) {
        this.modelId = modelId;
        this.language = language;
        this.modelType = modelType;
        this.link = link;
    }

    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        int i = 1;
        batch.bindString(i++, language);
        batch.bindString(i++, modelType);
        batch.bindInt(i++, modelId);
        batch.bindString(i++, link);

    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZLEGAL ( ZLANGUAGE,ZMODELTYPE,ZMODELID,ZLINK) VALUES (?,?,?,?)";
    }

    /**
     * The class name serves as the key under which SqliteDataStore caches this entity's compiled
     * insert statement.
     */
    @Override
    public String getEntityName() {
        return this.getClass().getName();
    }

}
