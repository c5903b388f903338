/*
 * Holds one language-configuration entry, read nested inside a LanguageEntity, and writes it to
 * ZLANGUAGECONFITEM through four placeholders whose order matches getInsertSql.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LanguageConfItemEntity extends BaseEntity {

    @JsonProperty("id")
    public int id;

    /**
     * Boxed, so a missing value stays null; bindValues stores null and false alike as 0.
     */
    @JsonProperty("default_language")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean defaultLanguage;

    /**
     * Overwritten by LanguageEntity.bindValues with the enclosing language's id before the item is
     * inserted.
     */
    @JsonProperty("language")
    public int language;

    @JsonProperty("language_conf_id")
    public int languageConfId;

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        int i = 1;
        batch.bindInt(i++, Boolean.TRUE.equals(defaultLanguage) ? 1 : 0);
        batch.bindInt(i++, languageConfId);
        batch.bindInt(i++, language);
        // The item's own id fills ZIDMTRIP, the last column.
        batch.bindInt(i++, id);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZLANGUAGECONFITEM ( ZDEFAULTLANGUAGE,ZLANGUAGECONF,ZLANGUAGE,ZIDMTRIP) VALUES (?,?,?,?)";
    }
}
