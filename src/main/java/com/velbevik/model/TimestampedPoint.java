/*
 * Extends a point type with an optional timestamp stored as a Date. The setters fill it from
 * millis, from a Date, or from a local value converted by CommonUtils. The getters read it back
 * raw, shifted through CommonUtils, or with a fallback to the current time when it is unset.
 */
package com.velbevik.model;

import com.velbevik.tools.CommonUtils;

import org.mapsforge.a.a.a_2;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public abstract class TimestampedPoint extends a_2 {
    private Date time;

    public TimestampedPoint() {
        super();
    }

    public TimestampedPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public final void setTimeMillis(long millis) {
        this.time = new Date(millis);
    }

    public final void setTime(Date time) {
        this.time = time;
    }

    /**
     * The stored time as a Date, or null when none was set (journal entries and pictures).
     */
    public final Date getDate() {
        return time;
    }

    public final void setDate(long millis) {
        setTimeMillis(millis);
    }

    public final void setDateMillis(long millis) {
        setTimeMillis(millis);
    }

    public final long getDateMillis() {
        return getTimeMillis();
    }

    public final long getTimeMillis() {
        if (time == null) {
            // With no time set, this returns the current local time from CommonUtils, not zero.
            return new Date(CommonUtils.localTimeNow()).getTime();
        }
        return time.getTime();
    }

    public final Date getLocalTime() {
        if (time == null)
            return null;
        // The stored value is passed through localToGmt and returned as a new Date, leaving the
        // field unchanged.
        return new Date(CommonUtils.localToGmt(time.getTime()));
    }

    public final void setTimeFromLocal(long localTimeMillis) {
        // Zero or negative input is ignored and keeps the previous time, including null.
        if (localTimeMillis > 0)
            this.time = new Date(CommonUtils.gmtToLocal(localTimeMillis));
    }

    public final Date getTimeOrNow() {
        Date localTime = getLocalTime();
        if (localTime == null) {
            // Unlike getTimeMillis, the fallback here is plain new Date(), with no CommonUtils
            // conversion.
            return new Date();
        }
        return localTime;
    }

}
