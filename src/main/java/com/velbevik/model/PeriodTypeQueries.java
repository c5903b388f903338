/*
 * Read-only SQLite lookups about period types, each scoped to the guide row flagged zisselected=1
 * and its period type configuration. Some methods return an open Cursor that the caller must
 * close; others read one value or a list and close their own cursor in a finally block. Localised
 * names pick a language through a CASE join and fall back to the untranslated zname when no
 * translation row exists. The previous/next pair walks the configuration by zposition. Every
 * failure is caught, logged through AppUtils.logError and turned into a neutral result: an empty
 * list, null, false, -1 or the input id.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields; each call receives the MtripDao or Database it queries,
 * so no state carries over between calls.
 */
public final class PeriodTypeQueries {
    /**
     * Returns period type ids linked to subjectId. This is an empty list, never null, for a
     * non-positive subjectId or on error.
     */
    public static ArrayList<Integer> getPeriodTypeIdsBySubject(MtripDao mtripDao, int subjectId) {
        // The list is created before the guard so the early return, the catch path and the normal
        // path all hand back a non-null list.
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (subjectId <= 0) {
            return arrayList;
        }
        Cursor cursor = null;
        try {
            // Because the joins are LEFT JOINs, a subject link whose period type has no item in
            // the selected guide's configuration is still returned, with a NULL zposition, and
            // SQLite sorts NULLs before numbers in ascending order.
            cursor = mtripDao.rawQuery(" SELECT zperiodtype.zidmtrip FROM ZPERIODTYPESUBJECT left join zguide on zguide.zisselected=1  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF AND ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPESUBJECT.zperiodtype LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype WHERE zsubject.zidmtrip=" + subjectId + " order by ZPERIODTYPECONFITEM.zposition asc ", null);
            while (cursor != null && cursor.moveToNext()) {
                // One entry per row, with no DISTINCT or GROUP BY, so duplicate rows produced by
                // the joins stay in the list.
                arrayList.add(Integer.valueOf(cursor.getInt(0)));
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            // Runs whether the loop finishes or throws; cursor is still null here if rawQuery
            // itself threw.
            AppUtils.closeQuietly(cursor);
        }
        return arrayList;
    }

    /**
     * Period type before periodTypeId in the selected guide's order, or periodTypeId itself when there is none.
     */
    public static int getPreviousPeriodType(MtripDao mtripDao, int periodTypeId) {
        return findAdjacentPeriodType(mtripDao, periodTypeId, true);
    }

    // Returns the period type placed right before or after the given one in the selected guide's configuration.
    private static int findAdjacentPeriodType(MtripDao mtripDao, int periodTypeId, boolean previous) {
        // A non-positive id skips the query and is returned unchanged, which is the same result
        // callers get for "no neighbour".
        if (periodTypeId <= 0) {
            return periodTypeId;
        }
        Cursor cursor = null;
        try {
            String delta = previous ? "-1" : "+1";
            // The delta is appended after the closing parenthesis, so the match is zposition =
            // (position of periodTypeId) - 1 or + 1; with periodTypeId at position 4, "previous" looks for position 3.
            // Only the selected guide's configuration is searched.
            cursor = mtripDao.rawQuery(" SELECT ZPERIODTYPECONFITEM.ZPERIODTYPE FROM ZPERIODTYPECONFITEM LEFT JOIN zguide ON zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf WHERE  zguide.zisselected=1 AND ZPERIODTYPECONFITEM.zposition=(  SELECT ZPERIODTYPECONFITEM.zposition  FROM ZPERIODTYPECONFITEM  WHERE  zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf  AND ZPERIODTYPECONFITEM.ZPERIODTYPE=" + periodTypeId + ")" + delta, null);
            // Only the first matching row is used; any further rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        // Returns periodTypeId itself when there is no neighbour (first or last position), when periodTypeId has no
        // position, or when the query fails, so callers can compare the result with periodTypeId to detect
        // the ends.
        return periodTypeId;
    }

    /**
     * Period type after periodTypeId in the selected guide's order, or periodTypeId itself when there is none.
     */
    public static int getNextPeriodType(MtripDao mtripDao, int periodTypeId) {
        return findAdjacentPeriodType(mtripDao, periodTypeId, false);
    }

    /**
     * Returns an open cursor that the caller owns and must close, or null for a non-positive
     * poiRowId or a failed query. The _id alias supplies the key column that Android's
     * CursorAdapter requires.
     */
    public static Cursor getPeriodTypeCursorForPoi(MtripDao mtripDao, int poiRowId) {
        if (poiRowId <= 0) {
            return null;
        }
        try {
            // The CASE join uses the user-language row when one of the guide's configured language
            // codes has ZUSERLANGUAGE=1; otherwise it uses the configuration's default language.
            // The 'period_type' translation in that language is coalesced with zname and
            // upper-cased. Only period types linked to the subject of the POI with z_pk = poiRowId
            // are kept, in configuration order.
            return mtripDao.rawQuery(" SELECT zperiodtype.zidmtrip AS _id , UPPER(coalesce( PERIODTYPETRANSLATION.zname ,zperiodtype.zname)) AS ZPERIODTYPE_ZNAME FROM ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE WHERE  zguide.zisselected=1  AND ZPERIODTYPESUBJECT.zsubject IN (select zpoi.zsubject FROM ZPOI WHERE ZPOI.z_pk=" + poiRowId + ")  order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Returns an open cursor for the caller to close, or null on failure; each column alias
     * carries a ZPERIODTYPE_ prefix so readers can look columns up by name.
     */
    public static Cursor getPeriodTypesCursor(MtripDao mtripDao) {
        try {
            // The WHERE test on ZPERIODTYPECONFITEM.ZPERIODTYPE drops rows where the left join
            // found no configuration item. As a result, only period types present in the selected
            // guide's configuration come back, each with its zposition.
            return mtripDao.rawQuery(" SELECT zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP,zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION,ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION ," + PoiQueries.coalesceColumns("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME FROM zperiodtype  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Returns an open cursor keyed by _id that the caller must close, or null on failure.
     */
    public static Cursor getNonAccommodationPeriodTypes(MtripDao mtripDao) {
        try {
            // A row survives only if its period type is in the selected guide's configuration and
            // ZISACCOMMODATION!=1 holds. A NULL flag fails that comparison in SQL, so those rows
            // are dropped as well. The period type also needs at least one subject link, since a
            // NULL from the left join fails zperiodtype>0. GROUP BY collapses rows multiplied by
            // several subject links into one per period type.
            return mtripDao.rawQuery(" SELECT zperiodtype.zidmtrip AS _id," + PoiQueries.coalesceColumns("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " FROM zperiodtype  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZPERIODTYPE=zperiodtype.zidmtrip  WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF  AND zperiodtype.ZISACCOMMODATION!=1  AND ZPERIODTYPESUBJECT.zperiodtype>0  GROUP BY zperiodtype.zidmtrip  order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Returns the localised name, or null for a non-positive id, an unknown id or a failed query.
     */
    public static String getPeriodTypeName(MtripDao mtripDao, int periodTypeId) {
        if (periodTypeId <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Uses the same language choice and translation fallback as getPeriodTypeCursorForPoi;
            // only the first row is read.
            cursor = mtripDao.rawQuery("SELECT " + PoiQueries.coalesceColumns("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " FROM ZPERIODTYPE  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE WHERE ZPERIODTYPE.zidmtrip=" + periodTypeId, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * True only when the stored flag is exactly 1; a different value, a missing row or a failed
     * query all yield false.
     */
    public static boolean isAccommodationPeriodType(MtripDao mtripDao, int periodTypeId) {
        if (periodTypeId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The id is appended as a number, so a single row is expected for a given zidmtrip.
            cursor = mtripDao.rawQuery("SELECT ZISACCOMMODATION FROM ZPERIODTYPE WHERE ZPERIODTYPE.zidmtrip=".concat(String.valueOf(periodTypeId)), null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) == 1;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Queries through a Database rather than an MtripDao, reading the flag from the selected
     * guide's configuration item for this period type.
     */
    public static boolean isCloseAddAfterSelection(Database database, int periodTypeId) {
        if (periodTypeId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT ZPERIODTYPECONFITEM.ZCLOSEADDAFTERSELECTION FROM zperiodtype LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE zguide.zisselected=1 AND zperiodtype.zidmtrip=".concat(String.valueOf(periodTypeId)), null);
            if (cursor != null && cursor.moveToFirst()) {
                // False also when the period type is absent from the selected guide's
                // configuration, because then no row is returned.
                return cursor.getInt(0) == 1;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Returns the id of an accommodation period type in the selected guide's configuration, or -1
     * when none exists or the query fails.
     */
    public static int getAccommodationPeriodTypeId(Database database) {
        Cursor cursor = null;
        try {
            // The query has no ORDER BY, so if the configuration holds several accommodation
            // period types, the one returned is whichever row SQLite yields first.
            cursor = database.rawQuery("SELECT zperiodtype.zidmtrip FROM zperiodtype LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE  zguide.zisselected=1 AND zperiodtype.ZISACCOMMODATION=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return -1;
    }
}
