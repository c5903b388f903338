/*
 * Maps JSON active-item records onto rows of ZACTIVEITEM. importActiveItems parses each array
 * element with the shared Jackson mapper. It stamps the caller's voyage id over any voyage_id in
 * the JSON, hands the item to the DataSession and commits once at the end. bindValues later fills
 * the ten insert placeholders in the column order of getInsertSql.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveItemEntity extends BaseEntity {
    public static String ancillaryTypeName = "Ancillary";
    public static String subjectTypeName = "Subject";
    public static String articleCategoryTypeName = "ArticleCategory";
    public static String specificTypeName = "Specific";
    @JsonProperty("active_item_id")
    public String active_item_id;

    @JsonProperty("is_active")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_active;

    @JsonProperty("affiliate_id")
    public String affiliate_id;

    @JsonProperty("ancillary_type")
    public String ancillary_type;

    @JsonProperty("provider_name")
    public String provider_name;

    @JsonProperty("affiliate_sub_id")
    public String affiliate_sub_id;

    @JsonProperty("active_item_name")
    public String active_item_name;

    @JsonProperty("active_item_type")
    public String active_item_type;

    /**
     * Whatever the JSON holds here is overwritten by importActiveItems, and bindValues skips the
     * item when this is zero or negative.
     */
    @JsonProperty("voyage_id")
    public int voyageId;

    /**
     * Stored in ZDATA as the text produced by CommonUtils.intArrayToCsv.
     */
    @JsonProperty("subject_ids")
    public int[] subject_ids;


    /**
     * A null array inserts nothing but still commits and returns true. A parse or insert failure
     * throws before the commit, so the method never returns false.
     */
    public static boolean importActiveItems(DataSession dataFactory, JSONArray activeItems, int voyageId) throws Exception {
        int i;
        for (i = 0; activeItems != null && i < activeItems.length(); i++) {
            String data = activeItems.optString(i);
            ActiveItemEntity activeItem = JsonMapper.getObjectMapper().readValue(data, ActiveItemEntity.class);
            activeItem.voyageId = voyageId;
            dataFactory.insert(activeItem, -1);
        }
        dataFactory.commit();
        return true;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {

        // A blank id, a non-positive voyage id or a non-positive numeric id returns before any
        // value is bound.
        if (CommonUtils.isBlank(active_item_id)) {
            return;
        }

        if (voyageId <= 0) {
            return;
        }
        // A non-numeric id throws NumberFormatException out of bindValues; "42", for example,
        // becomes 42 and is bound into ZIDMTRIP.
        Integer activeItemId = Integer.valueOf(active_item_id);

        if (activeItemId == null || activeItemId <= 0) {
            return;
        }

        int i = 1;
        batch.bindInt(i++, activeItemId); // id mtrip
        batch.bindInt(i++, voyageId);
        batch.bindString(i++, active_item_name); // active_item_name
        batch.bindString(i++, active_item_type); // type
        batch.bindString(i++, affiliate_id); // affiliate_id
        batch.bindString(i++, affiliate_sub_id); // affiliate_sub_id
        batch.bindString(i++, ancillary_type); // ancillary_type
        batch.bindInt(i++, is_active ? 1 : 0); // is_active
        batch.bindString(i++, provider_name); // provider_name
        // The tenth placeholder is ZDATA, so the subject id array lands in that column as text
        // rather than in a column of its own.
        batch.bindString(i++, CommonUtils.intArrayToCsv(subject_ids)); // subject_ids


    }

    @Override
    public String getInsertSql() {
        String query = " insert or replace into ZACTIVEITEM ( ZIDMTRIP   , ZVOYAGEID  , ZACTIVEITEMNAME   ,  ZACTIVEITEMTYPE   , ZAFFILIATEID  " +
                ", ZAFFILIATESUBID  ,  ZANCILLARYTYPE   , ZISACTIVE   , ZPROVIDERNAME   ,ZDATA    ) VALUES (?,?,?,?,?,?,?,?,?,?) ";
        return query;
    }
}
