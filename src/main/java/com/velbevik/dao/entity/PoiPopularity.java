/*
 * Applies popularity, vote count and rating updates to POI rows already in ZPOI, matched by
 * ZIDMTRIP. insertSql builds an UPDATE holding only the fields whose values pass their range
 * checks, bindValues binds exactly those fields in the same order followed by the id, and
 * variantKey appends one digit per included field so each distinct statement text gets its own
 * key.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Module entity PoiPopularity
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PoiPopularity  extends BaseEntity {


    /**
     * Updates rating, vote count and popularity of existing POIs from the
     * "poi_popularities" array.
     */
    public static void importPopularities(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json))
            return;

        // Pending session writes are flushed before any of these updates are queued.
        session.flush();
        JSONObject jsonPoiService = new JSONObject(json);

        JSONArray pois = jsonPoiService.optJSONArray("poi_popularities");
        if (pois == null)
            return;
        new StringBuilder("ZPOI.update poi_popularities count= ").append(pois.length());
        new EmptyHolder('\0');

        for (int i = 0; i < pois.length(); i++) {
            String popularityJson = pois.optString(i);
            if (!CommonUtils.isBlank(popularityJson)) {

                PoiPopularity entity = JsonMapper.getMapper().readValue(popularityJson, PoiPopularity.class);

                session.insert(entity, -1);

            }
        }
    }

    @JsonProperty("id")
    public int id;

    @JsonProperty("popularity")
    public int popularity;

    @JsonProperty("number_of_votes")
    public int numberOfVotes;

    @JsonProperty("rating")
    public double rating;


    @Override
    public final String insertSql() {
        // A field absent from the JSON keeps its Java default of 0 and so still passes its check;
        // only negative values drop it. Example: votes 10, rating -1, popularity 5 give "update
        // ZPOI set  ZNUMBEROFVOTES = ? , ZPOPULARITYRANK = ?  where ZIDMTRIP = ?".
        String sb = "update ZPOI set ";
        if (numberOfVotes >= 0)
            sb =(sb+" ZNUMBEROFVOTES = ? ");

        if (rating > -1) {
            if (numberOfVotes >= 0)
                sb =(sb+ ",");
            sb =(sb+" ZRATING = ? ");
        }
        // Popularity is included from -1 upward, and bindValues binds it over the same range.
        if (popularity > -2) {
            if (numberOfVotes >= 0 || rating > -1)
                sb =(sb+ ",");
            sb =(sb+" ZPOPULARITYRANK = ? ");
        }

        sb =(sb+ " where ZIDMTRIP = ?");

        return sb;
    }

    @Override
    public final void bindValues(Batch statement, int state, DataSession session) throws Exception {
        if (numberOfVotes < 0 &&
            rating < 0 && popularity < -1)
            return;

        // Placeholders are numbered from 1; for the example above votes binds at 1, popularity at
        // 2 and the id at 3.
        int poussBind = 1;

        if (numberOfVotes >= 0)
            statement.bindLong(poussBind++, numberOfVotes);

        if (rating > -1)
            statement.bindDouble(poussBind++, rating);

        if (popularity > -2)
            statement.bindLong(poussBind++, popularity);

        // The id is bound right after the fields that are present, at the WHERE placeholder.
        statement.bindLong(poussBind, id);


    }
    @Override
    public final String variantKey() {
        // The digits mirror insertSql's three conditions, so the example gives the class name
        // followed by "013".
        StringBuilder key = new StringBuilder(getClass().getName()).append(0);

        if (numberOfVotes >= 0)
            key.append(1);
        if (rating > -1)
            key.append(2);
        if (popularity > -2)
            key.append(3);

        return key.toString();
    }
}
