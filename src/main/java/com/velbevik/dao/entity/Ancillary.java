/*
 * Maps one ancillary object of the import JSON onto a ZANCILLARY row. Jackson fills the annotated
 * fields and skips unknown keys. bindValues then writes the fields, in a fixed order, into the
 * statement from getInsertSql, so the bind order and the column list must change together.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * A service offered with a voyage or a guide (ZANCILLARY): a link of a type (airport transfer,
 * accommodation, survey…) with its name and URL, both translated, imported from the voyage JSON
 * and read back by model.AncillaryInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Ancillary extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("url")
    public String url;

    @JsonProperty("affiliate_id")
    public String affiliateId;

    @JsonProperty("affiliate_sub_id")
    public String affiliateSubId;

    @JsonProperty("affiliate_field_label")
    public String affiliateFieldLabel;

    @JsonProperty("type")
    public String ancillary_type;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("color")
    public String colorCode;

    @JsonProperty("url_is_template")
    public boolean urlIsTemplate;

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("source_type")
    public int sourceType;

    @JsonProperty("is_custom")
    public boolean isCustom;

    /** Names by language code. */
    @JsonProperty("translations")
    public JsonNode translations;

    /** URLs by language code. */
    @JsonProperty("url_translations")
    public JsonNode urlTranslations;

    /** Imported with a voyage (kept active), rather than read back from the database. */
    public boolean bulkImport;

    public int ancillaryId;
    public int color;

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Parameters are 1-based, and i advances once per bind, so each bind fills the column at
        // the same place in the insert. id goes to ZIDMTRIP, the booleans become 0 or 1, and
        // bulkImport becomes ZISACTIVE. Adding or moving a bind needs the same change to the
        // column list and its placeholders.
        int i = 1;
        batch.bindInt(i++, id);
        batch.bindInt(i++, urlIsTemplate ? 1 : 0);
        batch.bindInt(i++, sourceType);
        batch.bindInt(i++, subject);
        batch.bindString(i++, affiliateId);
        batch.bindString(i++, affiliateSubId);
        batch.bindString(i++, colorCode);
        batch.bindString(i++, name);
        batch.bindString(i++, productSku);
        batch.bindString(i++, symbol);
        batch.bindString(i++, url);
        batch.bindInt(i++, isCustom ? 1 : 0);
        batch.bindString(i++, ancillary_type);
        // The translation maps are stored as their JSON text; a missing map is stored as an empty
        // string, not NULL.
        batch.bindString(i++, urlTranslations == null ? "" : urlTranslations.toString());
        batch.bindString(i++, translations == null ? "" : translations.toString());
        batch.bindString(i++, affiliateFieldLabel);
        batch.bindInt(i++, bulkImport ? 1 : 0);
    }

    @Override
    public String getInsertSql() {
        // Seventeen columns and seventeen placeholders match the seventeen binds. With insert or
        // replace, a row colliding on a unique constraint of ZANCILLARY is replaced instead of
        // failing the insert.
        return "insert or replace into ZANCILLARY ( ZIDMTRIP,ZURLISTEMPLATE,ZSOURCETYPE,ZSUBJECT,ZAFFILIATE_ID,ZAFFILIATE_SUB_ID,ZCOLOR,ZNAME,ZPRODUCT_SKU,"
                + "ZSYMBOL,ZURL,ZISCUSTOM,ZTYPE,ZURLTRANSLATIONS,ZTRANSLATIONS,ZAFFILIATEFIELDLABEL,ZISACTIVE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
