/*
 * Holds one price of a POI, read by Jackson from "attraction", "price_category", "price" and
 * "price_sentence". It writes the price into ZPOIPRICECATEGORY, with bindValues filling the five
 * placeholders of getInsertSql in column order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * A price of a POI in one price category (ZPOIPRICECATEGORY), imported with its POI.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiPriceCategory extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("price_category")
    public int priceCategory;

    @JsonProperty("price")
    public double price;

    @JsonProperty("price_sentence")
    public String priceSentence;

    /**
     * Lets the caller that imports the POI overwrite the POI id read from "attraction".
     */
    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindInt(2, poi);
        batch.bindInt(3, priceCategory);
        // The price is bound as a double, so it keeps its fractional part.
        batch.bindDouble(4, price);
        batch.bindString(5, priceSentence);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZPOIPRICECATEGORY ( ZIDMTRIP,ZPOI,ZPRICECATEGORY,ZPRICE,ZPRICESENTENCE) VALUES (?,?,?,?,?)";
    }
}
