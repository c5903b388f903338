package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.StringChecker;
import org.mapsforge.a.a.a_2;

public class Poi
extends a_2 {
    public int poiId;
    public int subjectId;
    public int cityAreaId;
    public String name;
    public float rating = 1.0f;
    public int color;
    public String symbol;
    public String homepage;
    public boolean active2;
    public boolean active3;

    public static String getPoiName(int poiId, Database db) {
        Cursor c = null;
        String string = null;
        try {
            c = db.rawQuery(" SELECT " + PoiQueries.localizedPoiNameColumn() + " FROM ZPOI "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslation("ZPOI.ZIDMTRIP") + " WHERE  ZPOI.zidmtrip= " + poiId, null);
            if (c != null && c.moveToFirst()) {
                string = c.getString(0);
            }
        }
        catch (Throwable throwable) {
            try {
                AppUtils.logException(throwable, false);
            }
            catch (Throwable throwable2) {
                AppUtils.closeCursor(c);
                throw throwable2;
            }
        }
        AppUtils.closeCursor(c);
        return string;
    }

    public static Poi loadPoi(int tripPoiId, MtripDao dao) {
        Cursor c = null;
        Poi poi = null;
        try {
            // Negative ids return null without querying; the cursor is still closed in the shared
            // path below.
            if (tripPoiId < 0) {
                return null;
            }
            c = dao.query("ZPOI", " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslation("ZPOI.ZIDMTRIP")
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ", new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip AS ZIDMTRIP", PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP", "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL"}, " ZPOI.z_pk=" + tripPoiId + " LIMIT 1", new String[0], null);
            if (c != null) {
                if (c.moveToFirst()) {
                    poi = new Poi(c.getInt(0));
                    poi.setLatitude(c.getDouble(1));
                    poi.setLongitude(c.getDouble(2));
                    poi.name = c.getString(4);
                    poi.rating = c.getFloat(5);
                    // Column 7 is the category id, used when the subject join yields no id.
                    poi.subjectId = Poi.resolveSubjectId(c, c.getInt(7), dao);
                    poi.color = AppUtils.parseColor(c.getString(9));
                    poi.symbol = c.getString(10);
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure while reading yields null rather than a partly filled Poi.
            poi = null;
            try {
                AppUtils.logException(throwable, false);
            }
            catch (Throwable throwable2) {
                AppUtils.closeCursor(c);
                throw throwable2;
            }
        }
        AppUtils.closeCursor(c);
        return poi;
    }

    public static int resolveSubjectId(Cursor c, int categoryId, MtripDao dao) {
        Poi.class.getName();
        new EmptyHolder();
        try {
            // Reads the subject id aliased as ZIDMTRIP in the query; a positive value is returned
            // as is.
            int subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
            if (subjectId > 0) return subjectId;
            int idGeniusFav = dao.findPrimaryKey(Category.getSubjectId(String.valueOf(categoryId), dao), "zsubject");
            subjectId = idGeniusFav;
            if (idGeniusFav > 0) {
                subjectId = c.getInt(c.getColumnIndex("ZA_ZSUBJECT"));
            }
            // Any positive id reached here becomes 900000; zero or negative results are returned
            // unchanged, and errors yield -1.
            if (subjectId > 0) {
                subjectId = 900000;
            }
            return subjectId;
        }
        catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return -1;
    }

    public static boolean deleteFromTrip(boolean bKeepVisits, int tripPoiId, boolean bExplicitelyDeletedFromTrip, int idTrip, Database db) {
        boolean ret = false;
        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            // The visit matches this POI by its server id when ZVISIT.ZPOI is set, else by its
            // share id when zpoiidshare is set, else by its local id; each id is looked up from
            // the z_pk passed in.
            String sqlVisitConditon = " case WHEN ZVISIT.ZPOI>0  then (select zidmtrip from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then (select zidshare from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.zpoiidshare  ELSE (select zidlocal from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.zpoiidlocal  END  END ";
            c = db.rawQuery(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit WHERE " + sqlVisitConditon + " LIMIT 1 ", null);
            if (c == null || !c.moveToFirst()) return ret;
            // ZUSEDINTRIP is recomputed from remaining visits, 1 if any match and 0 otherwise,
            // rather than being forced to 0.
            cv.put("ZUSEDINTRIP", c.getInt(0));
            if (bExplicitelyDeletedFromTrip) {
                cv.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            ret = db.update("ZPOI", "z_pk=" + tripPoiId, cv) > 0;
            // With bKeepVisits the flag is updated but visits stay; otherwise visits are deleted
            // after the update, so ZUSEDINTRIP may still read 1 from visits that are removed right
            // after.
            if (bKeepVisits) return ret;
            Visit.deleteVisitsForPoi(tripPoiId, idTrip, db);
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return ret;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return ret;
    }

    public static boolean markUsedInTrip(int tripPoiId, Database db) {
        boolean blnUpdated = false;
        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            // Unlike deleteFromTrip, tripPoiId here is compared straight against ZVISIT.ZPOI and
            // used as zidmtrip in the lookups, so callers pass the server id, not the row key.
            String sqlWhereTest = " case WHEN ZVISIT.ZPOI>0  then   " + tripPoiId + "  = ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then (select zidshare from zpoi where zidmtrip= " + tripPoiId + ") = ZVISIT.zpoiidshare  ELSE (select zidlocal from zpoi where zidmtrip= " + tripPoiId + ") = ZVISIT.zpoiidlocal  END  END ";
            String sqlVisitConditon = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit  WHERE " + sqlWhereTest + " LIMIT 1 ";
            c = db.rawQuery(sqlVisitConditon, null);
            if (c == null || !c.moveToFirst()) return blnUpdated;
            cv.put("ZUSEDINTRIP", c.getInt(0));
            if (db.update("ZPOI", "zidmtrip=" + tripPoiId, cv) > 0) {
                blnUpdated = true;
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return blnUpdated;
    }

    public static boolean processPeriods(int poiId, int startDate, int endDate, MtripDao db) {
        int days;
        if (endDate <= 0) {
            Trip.releaseCurrent();
            return false;
        }
        if (startDate <= 0) {
            Trip.releaseCurrent();
            return false;
        }
        if (poiId < 0) {
            Trip.releaseCurrent();
            return false;
        }
        boolean ret = true;
        // A span longer than one day drops its last day, so the period runs from startDate through
        // endDate - 1; for example 3..6 covers days 3, 4 and 5. A span of exactly one day keeps
        // both ends.
        if ((days = endDate - startDate) > 1) {
            --endDate;
        }
        try {
            int nCount;
            Trip t = Trip.getCurrent(db);
            int idTrip = t.id;
            int periodType = PeriodTypeQueries.getAccommodationPeriodTypeId((Database) db);
            // Periods longer than the trip are rejected before any visit is touched; the finally
            // block still releases the current trip.
            if (endDate - startDate > t.getDuration()) {
                return false;
            }
            // A single-day period replaces the accommodation visit on that day with this POI.
            if (startDate == endDate) {
                Poi.hasVisit(startDate, periodType, idTrip, (Database) db);
                ret = Visit.addVisitAtEnd(poiId, startDate, periodType, idTrip, null, db);
                return ret;
            }
            // The counter starts one below startDate and is incremented before use, so days
            // startDate..endDate are each cleared and refilled, and ret is false if any day fails.
            int nPeriodDay = startDate - 1;
            while (nPeriodDay <= (nCount = endDate - 1)) {
                Poi.hasVisit(++nPeriodDay, periodType, idTrip, (Database) db);
                ret &= Visit.addVisitAtEnd(poiId, nPeriodDay, periodType, idTrip, null, db);
            }
            return ret;
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return false;
        }
        finally {
            Trip.releaseCurrent();
        }
    }

    /**
     * Despite its name, this deletes every visit of the given period type on that day of the trip
     * and then refreshes the trip; it returns the result of the delete.
     */
    private static boolean hasVisit(int checkDay, int checkPeriod, int checkTrip, Database db) {
        boolean bIsDeleted = false;
        try {
            bIsDeleted = db.delete("zvisit", " zperiodType=" + checkPeriod + " AND zdaynumber=" + checkDay + " AND ztrip=" + checkTrip, null);
            Trip.refresh(db);
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
        }
        return bIsDeleted;
    }

    public static boolean processPeriodsWithView(int poiId, StringChecker stringChecker, MtripDao db) {
        boolean ret = true;
        try {
            Trip t = Trip.getCurrent(db);
            int idTrip = t.id;
            int periodType = PeriodTypeQueries.getAccommodationPeriodTypeId((Database) db);
            double nTripDuration = t.getDuration();
            // Every day of the trip, from 1 to its duration, is reassigned to this POI; a
            // fractional duration rounds up to include the partial day.
            for (int i = 0; i < nTripDuration; ++i) {
                Poi.hasVisit(i + 1, periodType, idTrip, (Database) db);
                ret &= Visit.addVisitAtEnd(poiId, i + 1, periodType, idTrip, stringChecker, db);
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return false;
        }
        finally {
            Trip.releaseCurrent();
        }
        return ret;
    }

    public static boolean hasFavorites(Database db) {
        boolean bHasFavorites = false;
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT ZPOI.Z_PK AS _id," + "ZPOI.ZFAVORITE AS ZA_ZFAVORITE," + "ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP," + "ZPOI.ZLATITUDE AS ZA_ZLATITUDE," + "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE," + "ZPOI.ZRATING AS ZA_ZRATING," + "ZPOI.ZDURATION AS ZA_ZDURATION," + " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + PoiQueries.coalesceColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME," + "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP," + "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES FROM zsubject " + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip " + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslation("ZPOI.ZCATEGORY") + " WHERE  " +
                    "zguide.zisselected=1" + " AND ZPOI.zfavorite=1 " + " AND zpoi.zsubject=zsubject.zidmtrip " + " AND ZPOI.ZISACTIVE=1 " + " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" + " AND (" + "ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1" + " OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1" + " ) LIMIT 1 ", null);
            if (c != null) {
                // The query has LIMIT 1, so one row is enough to report that a favorite exists. A
                // null cursor reports false.
                if (c.getCount() <= 0) return bHasFavorites;
                bHasFavorites = true;
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return bHasFavorites;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return bHasFavorites;
    }

    public static int getTripPoiId(int poiId, Database db) {
        int nPoiId = 0;
        Cursor c = null;
        try {
            c = db.query("ZPOI", new String[]{"ZPOI.zidmtrip"}, " ZPOI.z_pk=?", new String[]{String.valueOf(poiId)});
            // 0 is returned when the row is missing or the query fails.
            if (c == null || !c.moveToFirst()) return nPoiId;
            nPoiId = c.getInt(0);
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return nPoiId;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return nPoiId;
    }

    public static Poi loadDefault(MtripDao dao) {
        // The arguments -1, -1, true select the default POI.
        return Poi.findPoi(-1, -1, true, dao);
    }
}
