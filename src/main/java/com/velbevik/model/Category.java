/*
 * Builds and runs SQLite queries over the Z-prefixed guide tables (categories, subjects, POIs,
 * cities, languages, pictures) to list, count and select categories for the currently selected
 * guide, the zguide row with zisselected=1. The query methods return open Cursors that the caller
 * must close. The yes/no and summary methods read the first row and close their own cursor in
 * finally. Most queries splice in LANGUAGE_JOINS and SqlFragments joins so the category name can
 * come from CATEGORYTRANSLATION. cityFilter chooses a city-area, city or default condition from
 * the guide's two filter flags. Apart from queryCategoriesForSubject, which has no try block,
 * failures go to AppUtils.logException and end as null, false, -1, "" or true, or are only logged
 * by the update methods.
 */
package com.velbevik.model;

import com.velbevik.dao.SqlFragments;
import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Calendar;

/**
 * Holds a category's public fields plus static data-access helpers; none of the static methods
 * reads or writes an instance. Only hasMultipleCategories passes bind arguments; every other
 * method puts its ids into the SQL text itself.
 */
public final class Category {
    // Joins the default and the user language of the selected guide
    private static final String LANGUAGE_JOINS = " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

    /**
     * These instance fields are public and mutable; equals compares only categoryId, name and
     * selectionState, so location, zoom, timeout and page-size values never affect equality.
     */
    public double latitude;
    public double longitude;
    public int categoryId;
    public String name;
    /**
     * Starts at -2, so a fresh instance never equals one with the same id and name whose state was
     * set to 0 or 1.
     */
    public int selectionState = -2;
    public double minZoom = 0.0;
    public double zoomScale = 1.0;
    public double timeoutSeconds = 30.0;
    public int pageSize = 100;

    /**
     * Returns the selected guide's subject-configuration categories that have at least one active,
     * non-hidden POI in the guide's city, sorted by display name. The columns are
     * ZCATEGORY_ZIDMTRIP, ZCATEGORYTRANSLATION_zname, ZCATEGORY_ZNAME and ZCATEGORY_ZISSELECTED.
     * There is no try block, so SQL errors reach the caller.
     */
    public static Cursor queryCategoriesForSubject(Database db, int subjectId) {
        String selectionPart4 = "";
        // Three ids swap the plain subject match for another filter: 900011 keeps subjects with
        // ZISSELECTEDBYUSER=1, 900000 keeps subjects of type 'accommodation', and 900001 adds no
        // subject restriction. Any other id, e.g. 42, appends " AND zcategory.zsubject = 42".
        if (subjectId == 900011) {
            selectionPart4 = " AND zsubject.ZISSELECTEDBYUSER=1 ";
        } else if (subjectId == 900000) {
            selectionPart4 = " AND zsubject.ztype='accommodation'";
        } else if (subjectId != 900001) {
            selectionPart4 = " AND zcategory.zsubject = " + subjectId;
        }
        // By default the POI check ties the POI to the row's subject and category. 900001 replaces
        // this with favorite POIs only, and 900011 with POIs whose ZGEOFENCE_POSITION is above 0.
        String subjectJoinCondition = " AND ZPOI.zsubject =zcategory.zsubject AND zpoi.zcategory=zcategory.zidmtrip ";
        if (subjectId == 900001) {
            subjectJoinCondition = " AND ZPOI.zfavorite=1 ";
        } else if (subjectId == 900011) {
            subjectJoinCondition = " AND ZPOI.ZGEOFENCE_POSITION>0 ";
        }

        StringBuilder query = new StringBuilder();
        query.append(" SELECT distinct zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP,");
        query.append(PoiQueries.coalesceVarargColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname"));
        query.append(" AS ZCATEGORYTRANSLATION_zname, zcategory.zname AS ZCATEGORY_ZNAME , ZCATEGORY.ZISSELECTED as ZCATEGORY_ZISSELECTED ");
        query.append(" FROM ZSUBJECTCONFCATEGORYITEM ");
        query.append(" left join zguide on zguide.zisselected=1 ");
        query.append(" left join zcity city on city.zguide=zguide.zidmtrip");
        query.append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZSUBJECTCONFCATEGORYITEM.ZCATEGORY ");
        query.append(" LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZIDMTRIP=ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM ");
        query.append(LANGUAGE_JOINS);
        query.append(SqlFragments.categoryJoin("ZCATEGORY.zidmtrip")).append(" LEFT JOIN zsubject ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip ");
        // The appended "(SELECT zpoi.z_pk ... limit 1)>0" works as an existence test: when no POI
        // matches, the subquery yields NULL, and NULL>0 is not true in a WHERE clause.
        query.append(" WHERE  ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF ").append(selectionPart4).append(" AND (  SELECT zpoi.z_pk");
        query.append(" FROM zpoi  WHERE  ZPOI.ZISACTIVE=1 ").append(subjectJoinCondition).append(" AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zcity=city.zidmtrip ");
        // With the guide's city-area filter on, a POI of this category must also exist in a main
        // city area; with only the city filter on, it must exist in a city flagged main; otherwise
        // "1==1" lets every row through.
        query.append(" AND ").append(cityFilter(
                " (SELECT zpoi.z_pk  FROM zpoi  left join zcity cityarea on cityarea.zidmtrip=zpoi.zcityarea  WHERE ZPOI.ZISACTIVE=1  AND zpoi.zcity=city.zidmtrip AND cityarea.zismain=1  AND ZPOI.zsubject =zcategory.zsubject  AND zpoi.zcategory=zcategory.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  limit 1)>0 ",
                "(  SELECT zpoi.z_pk  FROM zpoi  LEFT JOIN zcity city ON city.zidmtrip = zpoi.zcity  WHERE ZPOI.ZISACTIVE = 1   AND zpoi.zcity = city.zidmtrip   AND city.zismain = 1   AND ZPOI.zsubject = zcategory.zsubject   AND zpoi.zcategory = zcategory.zidmtrip AND  ifnull(zpoi.ZHIDDEN, 0) != 1  LIMIT 1  )  > 0 ",
                "1==1"));
        // Closes the POI subquery opened on the WHERE line, so the parentheses balance only when
        // all these appends run in this order.
        query.append(" limit 1 )>0 ORDER BY ZCATEGORYTRANSLATION_zname asc ");

        return db.rawQuery(query.toString(), (String[]) null);
    }

    // Picks a condition depending on the city area and city filters of the selected guide
    private static String cityFilter(String cityAreaCondition, String cityCondition, String defaultCondition) {
        // Example: with ZHASCITYAREAFILTER=0 and ZHASCITYFILTER=1 the expression evaluates
        // cityCondition; with both at 0 it evaluates defaultCondition. The text refers to ZGUIDE,
        // so the enclosing query must have zguide in scope.
        return " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1  THEN " + cityAreaCondition
                + " ELSE CASE WHEN  ZGUIDE.ZHASCITYFILTER ==1  THEN " + cityCondition + " ELSE " + defaultCondition + " END  END ";
    }

    /**
     * Lists categories that have an active, non-hidden POI of the subject in a city of the
     * selected guide, sorted by display name. The _id alias is the column Android's CursorAdapter
     * requires. Returns null after logging any Throwable, and the caller closes the returned
     * cursor.
     */
    public static Cursor queryCategoriesForCity(Database db, int subjectId) {
        try {
            // Categories that have POIs in the selected guide
            String query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject";
            query += " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf";
            query += " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            // Each city row is repeated once per child area. The area is not matched to the POI's
            // own area, so with the area filter on, a row passes when the city has any main child
            // area.
            query += " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion ";
            query += " left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip ";
            query += LANGUAGE_JOINS;
            query += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            query += SqlFragments.categoryJoin("ZPOI.ZCATEGORY");

            String[] projection = {"zcategory.zidmtrip AS _id", "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP", PoiQueries.coalesceVarargColumns("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME", "zcategory.ZISSELECTED as ZCATEGORY_ZISSELECTED"};
            String predicate = "zguide.zisselected=1 ";
            predicate += " AND ZPOI.ZISACTIVE=1";
            predicate += " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            // Only the city-area flag narrows rows here, because the city-filter branch and the
            // default branch are both "1=1".
            predicate += " AND " + cityFilter("cityarea.zismain=1", "1=1", "1=1");
            predicate += SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip");

            // zsubject is the base table; the query string carries only the joins that follow it.
            Cursor cursor = db.queryJoined("zsubject", query, projection, predicate, null, "ZCATEGORY_ZNAME asc ", true);

            // Fall back to all categories of the subject
            if (cursor != null && cursor.getCount() <= 0) {
                // Closes the empty cursor before it is replaced. A null cursor skips the fallback
                // and is returned as null.
                AppUtils.closeCursor(cursor);
                // The fallback keeps every category of the subject with zidmtrip above 0 and does
                // not require active or visible POIs. It has no ZCATEGORY_ZISSELECTED column, so
                // callers reading that column must allow for its absence.
                String fallbackQuery = "SELECT zcategory.zidmtrip AS _id  , zcategory.zidmtrip as ZCATEGORY_ZIDMTRIP , "
                    + PoiQueries.coalesceVarargColumns("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME FROM zcategory left join zguide on zguide.zisselected=1 " + LANGUAGE_JOINS
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip "
                    + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
                    + SqlFragments.categoryJoin("zcategory.zidmtrip")
                    + " WHERE zcategory.zidmtrip>0 "
                    + " AND " + cityFilter("cityarea.zismain=1", "1=1", "1=1");

                fallbackQuery += SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip");
                fallbackQuery += " order by ZCATEGORY_ZNAME asc ";
                cursor = db.rawQuery(fallbackQuery, (String[]) null);
            }

            return cursor;
        } catch (Throwable t) {
            AppUtils.logException(t, false);
            return null;
        }
    }

    /**
     * Returns categories flagged ZIS_IN_GENIUS in the selected guide's subject configuration that
     * have at least one active, non-hidden POI of that category in the guide's city, sorted by
     * name. Only Exception is caught, so an Error still propagates.
     */
    public static Cursor queryGeniusCategories(Database db) {
        try {
            String query = " SELECT ( ";
            query += PoiQueries.coalesceVarargColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname");
            query += " ) AS ZCATEGORY_ZNAME ,zcategory.zidmtrip AS _id ,zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP ";
            query += " FROM zguide ";
            query += " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF ";
            query += " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZSUBJECTCONFCATEGORYITEM.zcategory ";
            query += " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            query += LANGUAGE_JOINS;
            query += SqlFragments.categoryJoin("zcategory.zidmtrip");
            query += " WHERE ";
            query += " zguide.zisselected=1 ";
            query += " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ";
            query += " AND ( select ZPOI.z_pk FROM ZPOI WHERE zpoi.zcity=city.zidmtrip AND ZPOI.ZCATEGORY =ZCATEGORY.ZIDMTRIP AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1) >0 ";
            query += " ORDER BY ZCATEGORY_ZNAME asc ";

            return db.rawQuery(query, (String[]) null);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    public static void updateSelectedForSubject(int subjectId, int selected, Database db) {
        // Ids of 0 or below leave every row untouched.
        if (subjectId <= 0) return;
        try {
            ContentValues values = new ContentValues();
            values.put("ZISSELECTED", selected);
            // The ZISSELECTED!= clause limits the write to rows whose value changes; e.g.
            // selected=1 touches only rows holding another value. Rows with NULL ZISSELECTED fail
            // the != test and stay NULL.
            db.update("zcategory", "zsubject=" + subjectId + " and ZISSELECTED!=" + selected, values);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Stores true as 1 and false as 0 on the single row with that id; an unknown id updates
     * nothing.
     */
    public static void setCategorySelected(boolean selected, int categoryId, Database db) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZISSELECTED", selected ? 1 : 0);
            db.update("zcategory", "zidmtrip=" + categoryId, values);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
    
    /**
     * Returns {count, ZNAME, zidmtrip} over active, non-hidden, not-yet-ended POIs of the subject
     * in the selected guide; it is null only when the query fails or yields no row.
     */
    public static Object[] getCategorySummary(int subjectId, Database db) {
        Cursor cursor = null;
        try {
            // A date bound obtained through CommonUtils, compared with ZOPERATIONHOURS.zendDate.
            // POIs with no hours row, or with a NULL end date, still pass.
            long nowEpoch = CommonUtils.toTimestamp(
                CommonUtils.normalizeDate(Calendar.getInstance().getTime()).getTime()
            );

            // The count is taken over join rows, so a POI with two passing ZOPERATIONHOURS rows
            // adds 2. Without GROUP BY the aggregate yields exactly one row, with count 0 when
            // nothing matches. SQLite fills the bare ZNAME and zidmtrip from one of the counted
            // rows. The bare zguide.zisselected passes for any non-zero value.
            String query = " SELECT count( zcategory.zidmtrip ),ZCATEGORY.ZNAME,ZCATEGORY.zidmtrip FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip "
                + LANGUAGE_JOINS
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                + " WHERE  zguide.zisselected  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >="
                + nowEpoch + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zsubject=" + subjectId
                + " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ";

            cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Object[]{cursor.getInt(0), cursor.getString(1),cursor.getInt(2)};
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }
    
    /**
     * The banner of a subject's list: {shown, photo file, photo id}. It is shown when the subject
     * has an article (the page the banner opens, Article.loadArticleText); no table of the guide
     * links a picture to a subject, so there is no photo.
     */
    public static Object[] getBannerDetails(MtripDao db, int subjectId) {
        return new Object[]{!CommonUtils.isBlank(Article.loadArticleText(db, subjectId)), null, -1};
    }

    /**
     * True when the subject has no category whose ZISSELECTED differs from 1. A NULL ZISSELECTED
     * does not match "!=1", so such a row counts as selected.
     */
    public static boolean allCategoriesSelected(int subjectId, Database db) {
        Cursor cursor = null;
        try {
            String query = "select ZCATEGORY.zidmtrip from ZCATEGORY  where  ZISSELECTED!=1  and zsubject="+subjectId+" limit 1";
            cursor = db.rawQuery(query,(String[])null);
            // Also true when the cursor is null or the first id found is 0 or below; e.g. an
            // unselected row with zidmtrip 0 still reports all selected.
            return(cursor==null||!cursor.moveToFirst()||cursor.getInt(0)<=0);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            // Errors resolve to true, the same answer as "everything selected".
            return(true);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Yields one row per category (GROUP BY zcategory.zidmtrip) of the subject that has an active,
     * non-hidden, not-ended POI with a picture file, with picture file and id columns. limit=true
     * keeps only the first group. Returns null after logging on failure, and the caller closes the
     * cursor.
     */
    public static Cursor queryPois(int subjectId, boolean limit, Database db) {
        Cursor cursor = null;
        try {
            long nowEpoch = CommonUtils.toTimestamp(
                CommonUtils.normalizeDate(Calendar.getInstance().getTime()).getTime()
            );

            String table = "ZPOI";
            // The zpicture join takes a picture in the LANGUAGE row chosen by LANGUAGE_JOINS,
            // matched by any of four links: the POI's zpicture id, mtrip id, share id or local id.
            // Each of the next three aliases tries one link alone, and ZPICTUREDEFAULT takes the
            // POI's zpicture with no language check.
            String query = " left join zguide on zguide.zisselected=1 " + LANGUAGE_JOINS
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                + " LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip"
                + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip"
                + " LEFT JOIN zpicture ON zpicture.ZLANGUAGE=LANGUAGE.ZCODE"
                + " AND ( ZPOI.zpicture>0  AND ZPOI.zpicture=zpicture.zidmtrip"
                + " OR zpoi.zidmtrip>0  AND zpoi.zidmtrip=zpicture.zpoi"
                + " OR ZPOI.zidshare>0 AND ZPOI.zidshare=zpicture.zpoiidshare "
                + " OR ifnull(ZPOI.zidlocal,'')!=''  AND ZPOI.zidlocal=zpicture.zpoiidlocal)"
                + "  left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi"
                + "  left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL"
                + "  left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE "
                + " LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   "
                + SqlFragments.cityJoin("ZPOI.zcity")
                + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA");

            // Picture file and picture id each pass their candidates in the order mtrip, local,
            // share, then default.
            String[] projection = {"zcategory.zidmtrip AS _id", "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
                PoiQueries.coalesceVarargColumns("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME",
                PoiQueries.coalesceVarargColumns("PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename") + " AS ZA_ZPICTURE",
                PoiQueries.coalesceVarargColumns("PICTUREMTRIP.ZIDMTRIP", "PICTURELOCAL.ZIDMTRIP", "PICTURESHARE.ZIDMTRIP", "ZPICTUREDEFAULT.ZIDMTRIP") + " AS ZA_ZPICTURE_IDMTRIP",
                "  zpicture.ZIDMTRIP AS ZA_ZPICTURE_IDMTRIP"
            };

            // A POI passes if its city belongs to the selected guide or it has no city (zcity
            // below 1 or NULL). The picture CASE keeps a row when the four-way zpicture join found
            // a non-empty file name, or else when ZPICTUREDEFAULT has one; a POI with neither is
            // dropped.
            String predicate = "  (zguide.zidmtrip = city.zguide "
                + " or  zpoi.zcity<1  or zpoi.zcity is null"
                + " ) "
                + "   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND (ZOPERATIONHOURS.zendDate >=" + nowEpoch + " OR ZOPERATIONHOURS.zendDate is null)"
                + " AND zsubject.zidmtrip=" + subjectId + " AND case when ifnull(zpicture.ZIMAGEFILENAME, '') != '' "
                + " then  ifnull(zpicture.ZIMAGEFILENAME, '') != ''  else  ifnull(ZPICTUREDEFAULT.ZIMAGEFILENAME, '') != '' "
                + " end   AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) "
                + " else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) " +
                " else 1==1 " +
                " END " +
                " END) ";

            String groupBy = " GROUP BY zcategory.zidmtrip ";

            // GROUP BY and the optional " LIMIT 1" travel inside the selection text rather than as
            // separate arguments.
            cursor = db.queryJoined(table, query, projection, predicate + groupBy + (limit ? " LIMIT 1" : ""), null, null, true);
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
        return cursor;
    }

    /**
     * True when the selected guide has more than one matching row for this subject and category: a
     * count of 2 gives true, 1 or 0 gives false. Rows come from the LEFT JOINs, so one POI with
     * two unexpired hours rows also counts as 2.
     */
    public static boolean hasMultiplePois(int subjectId, int categoryId, Database db) {
        Cursor cursor = null;
        try {
            long nowEpoch = CommonUtils.toTimestamp(
                CommonUtils.normalizeDate(Calendar.getInstance().getTime()).getTime()
            );
            String query = " SELECT count(*) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip "
                + LANGUAGE_JOINS
                + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ZPOI.zsubject="
                + subjectId + " AND ZPOI.ZCATEGORY =" + categoryId
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + nowEpoch
                + " OR ZOPERATIONHOURS.zendDate is null)";
            cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null) {
                if (cursor.moveToFirst() && (cursor.getInt(0) > 1)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }
    
    /**
     * True when the subject's active, non-hidden POIs in the selected guide's city carry more than
     * one distinct tag or fall into more than one distinct category.
     */
    public static boolean hasMultipleCategories(Database db, int subjectId) {
        Cursor cursor = null;
        try {
            // A POI's tag is found through either its mtrip id or its share id. The bare
            // MODELTAGTOIDSHARE.ztag counts as true for any non-zero value.
            String query = " SELECT"
                // distinct tag count
                + cityFilter(
                    " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  WHERE  zpoi.zcity=city.zidmtrip AND zpoi.zcityarea=cityarea.zidmtrip AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )",
                    " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  WHERE  zpoi.zcity=city.zidmtrip  AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )",
                    " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  WHERE  zpoi.zcity=city.zidmtrip  AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )")
                + " as tagcount_default "
                + " ,"
                // distinct category count
                + cityFilter(
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  where  zpoi.zcity=city.zidmtrip  AND cityarea.zidmtrip=zpoi.zcityarea  AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject= ?  ) ",
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  where  zpoi.zcity=city.zidmtrip  AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject= ?  ) ",
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  where  zpoi.zcity=city.zidmtrip  AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject= ?  ) ")
                + " as tagcount ";

            query += " FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  where zguide.zisselected=1";

            // Each of the six "?" placeholders (one per cityFilter branch, three branches per
            // column) is bound to subjectId, so adding or removing a branch placeholder means
            // changing the length of this array.
            cursor = db.rawQuery(query,  new String[]{String.valueOf(subjectId), String.valueOf(subjectId),String.valueOf(subjectId),String.valueOf(subjectId),String.valueOf(subjectId),String.valueOf(subjectId)});
            if (cursor != null && cursor.moveToFirst()) {
                // Column 1 is the category count and column 0 the tag count; when the guide has
                // several cities, only the first city row is read.
                int categoryCount = cursor.getInt(1);
                int tagCount = cursor.getInt(0);
                // E.g. 1 category with 3 tags gives true; 1 category with 1 tag gives false.
                return(categoryCount>1||tagCount>1);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Counts distinct categories, not tags, of the subject's active, non-hidden, not-ended POIs in
     * the selected guide, using the same city-area or city rule as getCategorySummary. Returns
     * true only for counts above 1.
     */
    public static boolean hasMultipleTags(int subjectId, Database db) {
        Cursor cursor = null;
        try {
            long poiEpoch = CommonUtils.toTimestamp(
                CommonUtils.normalizeDate(Calendar.getInstance().getTime()).getTime()
            );
            String query = " SELECT count(distinct(ZPOI.zcategory)) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip ";
            query += LANGUAGE_JOINS;
            query += " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip ";
            query += SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA");
            query += " WHERE zguide.zisselected=1";
            query += " AND ZPOI.ZISACTIVE=1";
            query += " AND zpoi.zsubject=" + subjectId;
            query += " AND ifnull(zpoi.ZHIDDEN,0) !=1";
            query += " AND (ZOPERATIONHOURS.zendDate >=" + poiEpoch + " OR ZOPERATIONHOURS.zendDate is null)";
            query += " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ";
            cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null) {
                if (cursor.moveToFirst() && (cursor.getInt(0) > 1)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Returns the subject of a category given as text, or -1 when the id is empty, zero, negative,
     * unknown or unparseable.
     */
    public static int getSubjectId(String categoryId, Database db) {
        int subjectId = -1;
        Cursor cursor = null;
        try {
            // Integer.valueOf throws NumberFormatException for text such as "abc", and the catch
            // turns that into -1. The parsed value is only checked; the original string is what
            // goes into the SQL.
            if (!CommonUtils.isEmpty(categoryId) && Integer.valueOf(categoryId) > 0) {
                cursor = db.query("zcategory", new String[]{"zcategory.zsubject"}, "zcategory.zidmtrip=" + categoryId, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    subjectId = cursor.getInt(0);
                }
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return subjectId;
    }

    /**
     * Returns the raw ZCATEGORY.ZNAME, not the translated name the query methods prefer, or ""
     * when the id is unknown or the query fails.
     */
    public static String getCategoryName(int categoryId, Database db) {
        Cursor cursor = null;

        String query = " ZCATEGORY.zidmtrip=" + categoryId;

        try {
            cursor = db.query("ZCATEGORY", new String[]{"ZCATEGORY.ZNAME"}, query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Equal when ids and selection states match and names match ignoring case. The receiver's name
     * must be non-null, or equalsIgnoreCase throws NullPointerException; a null name in the
     * argument just gives false.
     */
    @Override
    public final boolean equals(Object object) {
        if (object instanceof Category) {
            Category category = (Category) object;
            return (this.categoryId == category.categoryId && this.name.equalsIgnoreCase(category.name) && this.selectionState == category.selectionState);
        }
        // A non-Category argument reaches Object identity, which cannot match a Category, so the
        // result is false.
        return super.equals(object);
    }
}
