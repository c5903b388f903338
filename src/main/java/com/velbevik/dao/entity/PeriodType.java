/*
 * Maps a period type record from JSON into the ZPERIODTYPE table. replaceFromJson parses a payload
 * and clears the configuration items tied to the payload's id. It then passes each array element,
 * together with this class, to session.insertFromJson. bind writes any nested configuration item
 * through the session before it fills the three row parameters.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeriodType extends BaseEntity {
    @JsonProperty("id")
    public int        id;

    @JsonProperty("is_accommodation")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean  isAccommodation;

    @JsonProperty("name")
    public String   name;

    @JsonProperty("PeriodTypeConfItem")
    public PeriodTypeConfItem periodTypeConfItem;

    // Does nothing on a blank string or on a payload without a "PeriodType" array.
    public static void replaceFromJson(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json)) return;
        JSONObject pt = new JSONObject(json);
        JSONArray periodTypeArray = pt.optJSONArray("PeriodType");
        if (periodTypeArray == null) return;
        // A missing or non-positive id skips the delete, so the old ZPERIODTYPECONFITEM rows stay;
        // for id 12, the rows with ZPERIODTYPECONF 12 are removed before the new types are
        // inserted.
        int provider_id = pt.optInt("id");
        if (provider_id>0)
            session.execSQL("delete from ZPERIODTYPECONFITEM where ZPERIODTYPECONF="+provider_id);
        for (int j = 0; j < periodTypeArray.length(); j++) {
            // Array entries that are not objects are skipped rather than failing the whole
            // payload.
            JSONObject ptt = periodTypeArray.optJSONObject(j);
            if (ptt != null)
                session.insertFromJson(ptt.toString(), PeriodType.class);
        }
    }

    @Override
    public final String getInsertSql() {
        return "insert or replace into ZPERIODTYPE ( ZISACCOMMODATION,ZNAME,ZIDMTRIP) VALUES (?,?,?)";
    }

    @Override
    public final void bind(Batch bindings, int rank, DataSession session) throws Exception {
        // The nested item takes this type's id as its periodType before it is inserted, so its
        // ZPERIODTYPE column points at this row.
        if (periodTypeConfItem!=null) {
            periodTypeConfItem.periodType = id;
            session.insert(periodTypeConfItem, periodTypeConfItem.periodType);
        }
        bindings.bind(1, isAccommodation ? 1 : 0);
        bindings.bind(2, name);
        bindings.bind(3, id);
    }
}
