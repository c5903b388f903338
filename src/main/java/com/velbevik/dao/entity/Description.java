/*
 * Holds one ZDESCRIPTION row, mapped from JSON and written or replaced by its id. The row is
 * linked to an article or a POI, and the other id stays 0 when its key is absent.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * The text of a POI or an article in one language (ZDESCRIPTION); the importer puts the POI id
 * under "Attraction".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Description extends BaseEntity {

    @JsonProperty("id")
    public int id;

    /**
     * Accepts both "attraction" and "Attraction", so the POI id is read whichever key the importer
     * uses.
     */
    @JsonProperty("attraction")
    @JsonAlias("Attraction")
    public int poi;

    @JsonProperty("article")
    public int article;

    @JsonProperty("language")
    public String language;

    @JsonProperty("subject")
    public String subject;

    @JsonProperty("text_html")
    public String textHtml;

    @JsonProperty("external_link")
    public String externalLink;

    /**
     * Lets the caller set the POI id after mapping, overriding whatever the JSON held.
     */
    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Bind order follows the column list in getInsertSql; adding a column means changing both.
        batch.bindInt(1, id);
        batch.bindInt(2, article);
        batch.bindInt(3, poi);
        batch.bindString(4, language);
        batch.bindString(5, subject);
        batch.bindString(6, textHtml);
        batch.bindString(7, externalLink);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZDESCRIPTION ( ZIDMTRIP,ZARTICLE,ZPOI,ZLANGUAGE,ZSUBJECT,ZTEXTHTML,ZEXTERNALLINK) VALUES (?,?,?,?,?,?,?)";
    }
}
