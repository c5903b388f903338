/*
 * Imports the currency list and writes or replaces each currency's ZCURRENCY row with its rate and
 * names. importConf maps every item onto a CurrencyRate and inserts it. The insert keeps the
 * stored active flag by reading it from the row being replaced.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A currency and its rate (ZCURRENCY). The currency file holds {"Currency": [{"id", "name",
 * "long_name", "symbol", "rate"}]}; the rates are updated, the user's active flag is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CurrencyRate extends BaseEntity {

    @JsonProperty("id")
    public int id;

    /**
     * A rate missing from the JSON reads as 0.0.
     */
    @JsonProperty("rate")
    public double rate;

    @JsonProperty("long_name")
    public String longName;

    @JsonProperty("name")
    public String name;

    @JsonProperty("symbol")
    public String symbol;

    public static void importConf(String json, DataSession session) throws Exception {
        // A blank file leaves the stored currencies as they are.
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONArray currencies = new JSONObject(json).optJSONArray("Currency");
        for (int i = 0; currencies != null && i < currencies.length(); i++) {
            JSONObject currency = currencies.optJSONObject(i);
            if (currency != null) {
                // Items that are not objects are skipped; unknown keys are ignored by the mapping.
                session.insert(JsonMapper.getMapper().readValue(currency.toString(), CurrencyRate.class), -1);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        // The id is bound again for the subquery: an existing currency keeps its ZISACTIVE and a
        // new one gets 0 through coalesce.
        batch.bindInt(2, id);
        batch.bindDouble(3, rate);
        batch.bindString(4, longName);
        batch.bindString(5, name);
        batch.bindString(6, symbol);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZCURRENCY ( ZIDMTRIP,ZISACTIVE,ZRATE,ZLONGNAME,ZNAME,ZSYMBOL) VALUES (?,"
                + "coalesce((SELECT ZISACTIVE FROM ZCURRENCY WHERE ZIDMTRIP = ?),0),?,?,?,?)";
    }
}
