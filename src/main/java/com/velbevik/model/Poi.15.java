package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.ComparisonResult;
import com.velbevik.types.DayRecurrence;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

    /**
     * Per-date answers of isOpenOn. Never cleared, so changes to the rules after a lookup are not
     * seen for an already cached date.
     */
    private final HashMap<Date, Boolean> availabilityCache = new HashMap<>();
    
    public boolean active2;
    public boolean active3;
    public String categoryName;
    public String code;
    public int categoryId;
    public String comments;
    /**
     * Filled by loadRules in isOpenOn and read by its loop.
     */
    private ArrayList<OperationHour> dayRules;
    public String description;
    public String email;
    public String iphonePoiId;
    public String houseNo;
    public String kind;
    public int maxGuests;
    public int color;
    public int poiId;
    public int remoteId;
    public String name;
    public String shortDescription;
    public String municipality;
    public int pictureId;
    public String picture;
    public String phone;
    public String reservationCode;
    /**
     * Starts at 1 until loaded from the database.
     */
    public float rating = 1;
    
    /**
     * The id of the subject the poi belongs to
     */
    public int subjectId;
    /**
     * Shown unless the subject configuration says otherwise.
     */
    public boolean showRating = true;
    public String symbol;    
    public String street;
    public String roomType;    
    public String zip;
    public String yelpUrl;
    public int tripId;

    /**
     * Finds the poi which is the accommodation of the given day in the given trip,
     * or of the current day in the main trip when {@code isMPOI} is set.
     * @return the poi or null
     */
    public static Poi findVisitOnDay(int dayNumber, int tripId, boolean isMPOI, DatabaseHelper dao) {
        Cursor cursor = null;
        // A negative trip id has nothing to look up unless the main trip is asked for, since
        // isMPOI ignores tripId.
        if (tripId < 0 && !isMPOI) {
            return null;
        }
        try {
            cursor = dao.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip" +
                    " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                    " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else " +
                        "case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else " +
                            "ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
                    " left join zcity city on city.zidmtrip=zpoi.zcity " +
                    " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  " +
                        "( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  " +
                            "SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  " +
                        "then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"), PoiQueries.POI_COLUMNS,
                    new StringBuilder().append(isMPOI ? " ztrip.zismain=1 " : "ztrip.z_pk=".concat(String.valueOf(tripId)))
                            .append(" AND zperiodtype.ZISACCOMMODATION=1 AND zvisit.zdaynumber=")
                            .append(isMPOI ? "ztrip.ZCURRENTDAYNUMBER" : String.valueOf(dayNumber))
                            .toString(),
                    new String[0], "zvisit.zdaynumber LIMIT 1");
            // No matching row gives null; an exception is logged and also gives null. The cursor
            // is closed on every path.
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            // The local primary key is aliased _id by the column list.
            Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
            poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
            poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
            poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
            poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
            poi.remoteId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
            poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            // Subject is resolved from the row together with the category's remote id.
            poi.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), dao);
            poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
            poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
            poi.kind = cursor.getString(cursor.getColumnIndex("ZTYPE"));
            poi.municipality = cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
            poi.shortDescription = cursor.getString(cursor.getColumnIndex("ZVISIT_ZSTART_TIME"));
            poi.comments = cursor.getString(cursor.getColumnIndex("ZVISIT_ZCOMMENTS"));
            poi.reservationCode = cursor.getString(cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE"));
            poi.roomType = cursor.getString(cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM"));
            poi.pictureId = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
            poi.yelpUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
            return poi;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Finds the poi which is the accommodation of the current day in the main trip.
     * @return the poi or null
     */
    public static Poi findCurrentAccommodation(DatabaseHelper dao) {
        Cursor cursor = null;
        String str = new StringBuilder()
                .append(" SELECT ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ,ZPOI.Z_PK AS _id,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ,ZPOI.ZRATING AS ZA_ZRATING , ")
                .append(PoiQueries.localized("POITRANSLATION.ZNAME","ZPOI.zname") + " AS ZA_ZNAME ,")
                .append(SqlFragments.pictureColumn())
                .append(" AS ZA_ZPICTURE,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE,ZSUBJECT.ZIDMTRIP AS ZIDMTRIP ")
                .append(",ZPOI.ZSUBJECT AS ZA_ZSUBJECT,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP,ZSUBJECT.ZSYMBOL AS ZSYMBOL,ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ")
                .append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ")
                .append(" FROM ztrip ")
                .append(" left join zguide on zguide.zisselected=1 ")
                .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                .append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
                .append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                .append(" left join zcity city on city.zguide=zguide.zidmtrip ")
                .append(" LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip ")
                .append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype ")
                .append(" LEFT JOIN ZPOI ON ").append(" ZVISIT.ztrip = ztrip.z_pk ").append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ").append(" and ").append(" case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ").append(" else ").append(" case when ZVISIT.zpoiidshare>0 ").append(" then ZPOI.zidshare=ZVISIT.zpoiidshare ").append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal ").append(" end ").append(" end ").append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ")
                .append(SqlFragments.subjectConfJoin("zsubject.zidmtrip") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
                .append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
            	.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                .append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zperiodtype.ZISACCOMMODATION=1 AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY zvisit.zdaynumber LIMIT 1 ")
                .toString();
        try {
            boolean z;
            cursor = dao.rawQuery(str, null);
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
            poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
            poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
            poi.remoteId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
            poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            poi.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), dao);
            poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
            poi.color = AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
            poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
            poi.yelpUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
            // The rating is shown only when the column holds exactly 1; null reads as 0 and hides
            // it.
            if (cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1) {
                z = true;
            } else {
                z = false;
            }
            poi.showRating = z;
            return poi;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Serialises the editable fields. A null field is left out by JSONObject. Returns null after
     * logging if building fails.
     */
    public final String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("iphone_poi_id", iphonePoiId);
            json.put("subject_id", subjectId);
            json.put("category_id", categoryId);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("name", name);
            json.put("description", description);
            json.put("phone", phone);
            json.put("zip", zip);
            json.put("street", street);
            json.put("email", email);
            json.put("house_no", houseNo);
            return json.toString();
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * @return distance between this and the other point
     */
    public final double distanceTo(Poi other) {
        return MapUtils.distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    /**
     * @return distance between this and the other point, 0 if other is null
     */
    public final double distanceTo(a_2 other) {
        if (other == null) {
            return 0.0d;
        }
        return MapUtils.distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    
    /**
     * Checks whether the poi is open on given day; results are cached per date.
     */
    public final boolean isOpenOn(Date date, Database dbAdapter)
    {
        // The cache key is the exact Date, so two times on the same day are cached apart.
        if (availabilityCache.containsKey(date)) {
            return availabilityCache.get(date).booleanValue();
        }
        // Also fills dayRules for the loop below. No rules at all means open.
        if (loadRules(dbAdapter, date, date).isEmpty()) {
            availabilityCache.put(date, Boolean.TRUE);
            return true;
        }
        // f: a rule matching the date decided the result; d: some rule has state 1 (open)
        boolean f = false, d = false;
        // Set only by matching rules; a later matching open rule in a recurring range can
        // overwrite an earlier one, while a break ends the scan at once.
        boolean result = false;
        Calendar date1 = Calendar.getInstance();
        date1.setTime(date);
        // Day, weekday and month are read before the loop because the same Calendar instance is
        // later reset to each rule's dates.
        int day = date1.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = date1.get(Calendar.DAY_OF_WEEK);
        int month = date1.get(Calendar.MONTH);
        for (OperationHour o : dayRules) {
            Calendar c;
            if (o.rangeType == DayRecurrence.ON_DATE) {
                if (o.onDate == null) {
                    continue;
                }
                c = date1;
                c.setTime(o.onDate);
                int d2 = c.get(Calendar.DAY_OF_MONTH);
                int m2 = c.get(Calendar.MONTH);
                // A one-off date matches on day and month only, so it repeats in every year.
                if (day == d2 && month == m2) {
                    if (o.state == 0) {
                        // A closed rule with all times zero closes the whole day and ends the
                        // scan; a matching open rule ends it as open.
                        if (o.endHour == 0 && o.startHour == 0 && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    } else if (o.state == 1) {
                        result = true;
                        f = true;
                        break;
                    }
                }
                // if state == 1 (open)
                if (o.state == 1) {
                    d = true;
                }
            } else if (o.rangeType == DayRecurrence.ALL_YEAR) {
                // Weekday flags are stored as 1 for selected; any other value leaves the rule
                // unmatched for that day.
                boolean n = false;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        n = o.monday == 1;
                        break;

                    case Calendar.TUESDAY:
                        n = o.tuesday == 1;
                        break;

                    case Calendar.WEDNESDAY:
                        n = o.wednesday == 1;
                        break;

                    case Calendar.THURSDAY:
                        n = o.thursday == 1;
                        break;

                    case Calendar.FRIDAY:
                        n = o.friday == 1;
                        break;

                    case Calendar.SATURDAY:
                        n = o.saturday == 1;
                        break;

                    case Calendar.SUNDAY:
                        n = o.sunday == 1;
                        break;

                    default:
                        break;
                }

                // A matching open rule sets the result but does not break, so later rules can
                // still close the day.
                if (n) {
                    if (o.state == 1) {
                        result = true;
                        d = true;
                    } else if (o.state == 0) {
                        if (o.endHour == 0 && o.startHour == 0
                                && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    }
                }
                if (o.state == 1) {
                    d = true;
                }
            } else if (o.rangeType == DayRecurrence.FOR_PERIOD) {
                int start_day = 0, start_month = 0;
                int end_day = 0, end_month = 0;
                boolean ok = false;
                boolean dateOk = false;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        ok = o.monday == 1;
                        break;

                    case Calendar.TUESDAY:
                        ok = o.tuesday == 1;
                        break;

                    case Calendar.WEDNESDAY:
                        ok = o.wednesday == 1;
                        break;

                    case Calendar.THURSDAY:
                        ok = o.thursday == 1;
                        break;

                    case Calendar.FRIDAY:
                        ok = o.friday == 1;
                        break;

                    case Calendar.SATURDAY:
                        ok = o.saturday == 1;
                        break;

                    case Calendar.SUNDAY:
                        ok = o.sunday == 1;
                        break;

                    default:
                        break;
                }
                if (o.startDate != null && o.endDate != null) {
                    c = date1;
                    c.setTime(o.startDate);
                    start_day = c.get(Calendar.DAY_OF_MONTH);
                    start_month = c.get(Calendar.MONTH);
                    c.setTime(o.endDate);
                    end_day = c.get(Calendar.DAY_OF_MONTH);
                    end_month = c.get(Calendar.MONTH);
                    // Wrapping period: when the end date sorts before the start date, the period
                    // runs across the year end, so a day matches if it falls on or before the
                    // start's day and month, or on or after the end's day and month. Example:
                    // start 1 Nov, end 31 Mar gives 15 Jan a match through the second test.
                    if (o.endDate.compareTo(o.startDate) != ComparisonResult.NSOrderedAscending.value) {
                        boolean b1 = false;
                        boolean b2 = false;
                        // Only day and month are compared, so the period repeats every year
                        // whatever year the stored dates carry. Example: start 10 Jun, end 20 Aug
                        // matches 15 Jul of any year.
                        if (month > start_month
                                || (month == start_month
                                        && day >= start_day)) {
                            b1 = true;
                        }
                        if (month < end_month
                                || (end_month == month && day <= end_day)) {
                            b2 = true;
                        }
                        if (b1 && b2) {
                            dateOk = true;
                        }
                        // Second chance for dates outside the yearly day/month window: full
                        // timestamps strictly between start and end also count.
                        if (!dateOk) {
                            if (date.after(o.startDate)
                                    && date.before(o.endDate)) {
                                dateOk = true;
                            } else {
                                dateOk = false;
                            }
                        }
                    } else {
                        boolean b1 = false;
                        boolean b2 = false;
                        if (month < start_month
                                || (month == start_month
                                        && day <= start_day)) {
                            b1 = true;
                        }
                        if (month > end_month
                                || (end_month == month && day >= end_day)) {
                            b2 = true;
                        }
                        dateOk = b1 || b2;
                    }
                } else if (o.startDate != null && o.endDate == null) {
                    c = date1;
                    c.setTime(o.startDate);
                    start_day = c.get(Calendar.DAY_OF_MONTH);
                    start_month = c.get(Calendar.MONTH);
                    if (month > start_month
                            || (month == start_month && day >= start_day)) {
                        dateOk = true;
                    }
                } else if (o.startDate == null && o.endDate != null) {
                    c = date1;
                    c.setTime(o.endDate);
                    end_day = c.get(Calendar.DAY_OF_MONTH);
                    end_month = c.get(Calendar.MONTH);
                    if (month < end_month
                            || (end_month == month && day <= end_day)) {
                        dateOk = true;
                    }
                } else {
                    dateOk = true;
                }
                // The rule applies only when both the weekday flag and the date window match.
                if (ok && dateOk) {
                    if (o.state == 1) {
                        result = true;
                        d = true;
                    } else if (o.state == 0) {
                        if (o.endHour == 0 && o.startHour == 0
                                && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    }
                }
                // Any open rule marks the poi as having opening data, even when it does not match
                // this date, so the fallback to open after the loop is skipped.
                if (o.state == 1) {
                    d = true;
                }
            }
        }
        
        // without any opening rule the poi counts as open
        if (!f && !d) {
            result = true;
        }
        availabilityCache.put(date, result);
        return result;
    }
}
