/*
 * Carries one opening-hours rule for an attraction, read from JSON with custom deserializers, and
 * writes it as an 18-column row of ZOPERATIONHOURS. Weekday flags become 1 or 0, the three date
 * fields are bound as longs, and the hour and minute fields as ints. bindValues follows the column
 * order of getInsertSql, not the field order, so both lists must change together.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.databind.NumericBooleanDeserializer;
import com.velbevik.tools.databind.NumericIntegerDeserializer;
import com.velbevik.tools.databind.UpdateDateSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class OperationHoursEntity extends BaseEntity {

    @JsonProperty("attraction")
    public int attraction;

    /**
     * Converted by UpdateDateSerializer to a long and bound into ZENDDATE; onDate and startDate go
     * the same way into ZONDATE and ZSTARTDATE.
     */
    @JsonProperty("end_date")
    @JsonDeserialize(using = UpdateDateSerializer.class)
    public long endDate;

    /**
     * NumericIntegerDeserializer reads all four hour and minute fields, and they are bound
     * unchanged as ints.
     */
    @JsonProperty("end_time_hour")
    @JsonDeserialize(using = NumericIntegerDeserializer.class)
    public int endTimeHour;

    @JsonProperty("end_time_min")
    @JsonDeserialize(using = NumericIntegerDeserializer.class)
    public int endTimeMin;

    @JsonProperty("friday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean friday;

    @JsonProperty("id")
    public int id;

    @JsonProperty("monday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean monday;

    @JsonProperty("on_date")
    @JsonDeserialize(using = UpdateDateSerializer.class)
    public long onDate;

    /**
     * Free text bound as is into ZRANGETYPE; state goes the same way into ZSTATE.
     */
    @JsonProperty("range_type")
    public String rangeType;

    @JsonProperty("saturday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean saturday;

    @JsonProperty("start_date")
    @JsonDeserialize(using = UpdateDateSerializer.class)
    public long startDate;

    @JsonProperty("start_time_hour")
    @JsonDeserialize(using = NumericIntegerDeserializer.class)
    public int startTimeHour;

    @JsonProperty("start_time_min")
    @JsonDeserialize(using = NumericIntegerDeserializer.class)
    public int startTimeMin;

    @JsonProperty("state")
    public String state;

    @JsonProperty("sunday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean sunday;

    @JsonProperty("thursday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean thursday;

    @JsonProperty("tuesday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean tuesday;

    @JsonProperty("wednesday")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean wednesday;

    /**
     * Called with the cityId argument of SqliteDataStore.insertEntities, so that value replaces
     * the attraction id from the JSON and ends up in ZPOI.
     */
    @Override
    public void setPoi(int poi) {
        this.attraction = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Positions trace as 1 ZSATURDAY, 3 ZENDDATE, 10 ZPOI from attraction, 15 ZIDMTRIP from id
        // and 18 ZMONDAY. Moving one bind shifts every later value into the wrong column.
        int i = 1;
        batch.bindInt(i++, saturday ? 1 : 0);
        batch.bindString(i++, rangeType);
        batch.bindLong(i++, endDate);
        batch.bindInt(i++, startTimeMin);
        batch.bindInt(i++, thursday ? 1 : 0);
        batch.bindInt(i++, endTimeHour);
        batch.bindInt(i++, startTimeHour);
        batch.bindInt(i++, sunday ? 1 : 0);
        batch.bindInt(i++, tuesday ? 1 : 0);
        batch.bindInt(i++, attraction);
        batch.bindInt(i++, endTimeMin);
        batch.bindLong(i++, onDate);
        batch.bindInt(i++, friday ? 1 : 0);
        batch.bindInt(i++, wednesday ? 1 : 0);
        batch.bindInt(i++, id);
        batch.bindString(i++, state);
        batch.bindLong(i++, startDate);
        batch.bindInt(i++, monday ? 1 : 0);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZOPERATIONHOURS ( ZSATURDAY,ZRANGETYPE,ZENDDATE,ZSTARTTIMEMIN,ZTHURSDAY,ZENDTIMEHOUR,ZSTARTTIMEHOUR,ZSUNDAY,ZTUESDAY,ZPOI,ZENDTIMEMIN,ZONDATE,ZFRIDAY,ZWEDNESDAY,ZIDMTRIP,ZSTATE,ZSTARTDATE,ZMONDAY) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
