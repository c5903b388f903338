/*
 * Maps one configuration item of a period type into ZPERIODTYPECONFITEM; bind fills the five
 * parameters in the column order of getInsertSql.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PeriodTypeConfItem extends BaseEntity {

    @JsonProperty("id")
    public int      id;

    @JsonProperty("max_items")
    public int       maxItems;

    @JsonProperty("period_type_conf_id")
    public int periodTypeConfId;

    /**
     * PeriodType.bind sets this to the owning type's id, overriding any value read from JSON.
     */
    @JsonProperty("periodType")
    public int periodType;

    @JsonProperty("position")
    public int       position;

    @Override
    public final String getInsertSql() {
        return "insert or replace into ZPERIODTYPECONFITEM ( ZCLOSEADDAFTERSELECTION,ZPERIODTYPE,ZPERIODTYPECONF,ZIDMTRIP,ZPOSITION) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bind(Batch b, int rank, DataSession session) throws Exception {
        // Only a maximum of exactly one item sets ZCLOSEADDAFTERSELECTION: maxItems 1 binds 1,
        // while 0 or 3 bind 0.
        b.bind(1, maxItems==1?1:0);
        b.bind(2, periodType);
        b.bind(3, periodTypeConfId);
        b.bind(4, id);
        b.bind(5, position);
    }
}
