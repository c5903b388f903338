/*
 * Maps one translation object and writes it to ZTRANSLATION. The model type and model id are
 * derived from whichever of the three id fields is set, and the name is stored alongside a
 * normalized lowercase copy.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;

import java.text.Normalizer;

/**
 * The name of a model in one language (ZTRANSLATION). The importer tells the model by the key it
 * puts the model's id under: "Attraction" (poi), "OperationHour" (operation_hour) or
 * "PoiPriceCategory" (poi_price_category).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Translation extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("language")
    public String language;

    @JsonProperty("name")
    public String name;

    @JsonProperty("Attraction")
    @JsonAlias("attraction")
    public int poi;

    @JsonProperty("OperationHour")
    public int operationHour;

    @JsonProperty("PoiPriceCategory")
    public int poiPriceCategory;

    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    /**
     * Checked in a fixed order: a positive OperationHour wins, then PoiPriceCategory, else poi.
     * With {"OperationHour":7,"Attraction":3} the row gets operation_hour and 7, and the POI id is
     * not written.
     */
    private String modelType() {
        return operationHour > 0 ? "operation_hour" : poiPriceCategory > 0 ? "poi_price_category" : "poi";
    }

    /**
     * Must keep the same order as modelType, so that the type and the id come from the same field.
     */
    private int modelId() {
        return operationHour > 0 ? operationHour : poiPriceCategory > 0 ? poiPriceCategory : poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindString(2, modelType());
        batch.bindInt(3, modelId());
        // ZMODELIDSHARE is always 0.
        batch.bindInt(4, 0);
        batch.bindString(5, language);
        batch.bindString(6, name);
        // The NFD column drops accents, so searches match names typed without them.
        batch.bindString(7, CommonUtils.isBlank(name) ? name
                : Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase());
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZTRANSLATION ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZMODELIDSHARE,ZLANGUAGE,ZNAME,ZNAME_NFD) VALUES (?,?,?,?,?,?,?)";
    }
}
