package com.velbevik.model;

import android.database.Cursor;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import java.util.List;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

    public int poiId;
    public boolean active2;


    /**
     * Queries the tracked, active POIs whose geofence has not been notified yet, ordered by distance
     * to the given point and then by subject position.
     */
    public static Cursor queryNearbyPois(a_2 geoPoint, Database mtripDatabase) {
        try {
            double latitude = geoPoint.getLatitude(), longitude = geoPoint.getLongitude();
            String[] columns = {" ZPOI.Z_PK AS _id", "ZPOI.zlatitude AS ZA_ZLATITUDE"
                    , " ZPOI.zlongitude AS ZA_ZLONGITUDE"};
            String poiDistanceExpr = GuideUtils.buildPoiDistanceExpression(latitude, longitude);
            // The trailing comma is required: the subject position is appended after it as the
            // second sort key. Sorting is DESC on the expression, so nearer POIs come first only
            // if the expression grows as distance shrinks.
            String orderBy = poiDistanceExpr + " DESC , ";
            String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip " +
                    " left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";
            // The selection string carries its own ORDER BY and LIMIT because the query helper
            // receives no separate ordering argument; anything appended after it would land after
            // LIMIT.
            String selection = "    ZPOI.ZISTRACKING=1  AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null ) AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    "order by " + orderBy + " ZSUBJECTCONFITEM.zposition LIMIT 99";
            return mtripDatabase.query("ZSUBJECT", join, columns, selection, null, null);
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        // Null is returned when the query throws, so callers must handle a null cursor.
        return null;
    }

    /**
     * Queries the POIs of the selected guides for a subject; for the header section types only the
     * per-section counts are queried.
     */
    public static Cursor queryPoiSection(String cityAreaTranslationNameColumnName, int idSubjectAccommodation
            , String subSectionType, List<Integer> idCategories, boolean useCategoryTranslationName
            , boolean showSelectedCategoryFirst, Database mtripDatabase) {
        try {
            String cityAreaNameSelection = PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ")
                    + " AS ZCITYAREA_ZNAME";
            // 900001 is compared as a literal subject id; only this value switches on the
            // accommodation availability filter and, for header queries, the price category join.
            boolean isAccommodation = idSubjectAccommodation == 900001;
            // A non-blank column name means the caller is searching; while searching no section
            // count column is added and the header branch is never taken, so the full row query
            // runs instead.
            boolean isSearching = !CommonUtils.isBlank(cityAreaTranslationNameColumnName);
            String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.poiIdMatch("ZPOI.ZIDMTRIP") + " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID "
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1 "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  AND ztrip.zcurrentdaynumber=zvisit.zdaynumber "
                    + " AND ztrip.zcurrentperiod=zvisit.zperiodtype "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + (useCategoryTranslationName
                    ? " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' "
                    : "");
            String poiIn = " zguide.zisselected=1" + SqlFragments.subjectFilter(idSubjectAccommodation, "zsubject.zidmtrip") + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.availabilityFilter(isAccommodation)
                    + ((isSearching) ? (" AND " + SqlFragments.searchFilter(cityAreaTranslationNameColumnName)) : "");

            String selection = "";
            // With translated category names the caller's category id list filters the rows;
            // otherwise only categories flagged as selected are kept.
            if (useCategoryTranslationName) {
                selection = SqlFragments.categoryFilter(idCategories) + "";
            } else {
                selection = " and zcategory.ZISSELECTED=1 ";
            }
            // The section ordering is appended last so it follows every filter; the localized
            // "Others" label is passed for rows with no section value.
            selection = poiIn + selection + PoiQueries.orderClause(subSectionType
                    , mtripDatabase.context.getString(R.string.Others));
            String selectionSectionCount = "";
            // The sub-select repeats the full join and selection, including the ORDER BY, so the
            // count covers exactly the rows of the main query, one per distinct section value.
            if (!isSearching && "cityArea.name".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " (SELECT count(distinct( " + PoiQueries.coalesceColumns("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
                        + " )) FROM ZSUBJECT " + join + " WHERE "
                        + selection
                        + " ) AS SECTION_COUNT";
            } else if (!isSearching && "municipality".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT " + join + " WHERE " + selection + " ) AS SECTION_COUNT";
            } else if (!isSearching && "cityArea.name_header".equalsIgnoreCase(subSectionType)) {
                // In the header variants the empty counter counts rows whose city area is null or
                // whose municipality is null or empty, so callers can size the "Others" section.
                selectionSectionCount = " count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'" + mtripDatabase.context.getString(R.string.Others) + "')) AS ITEM_NUMBER_OF_SECTION"
                        + " , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else if (!isSearching && "municipality_header".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION"
                        + " , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            }

            // Header section types return one aggregated row of counts over the whole selection
            // instead of POI rows, using a narrower join without visits, trips or travel tags.
            if ((!isSearching && "cityArea.name_header".equalsIgnoreCase(subSectionType))
                    || (!isSearching && "municipality_header".equalsIgnoreCase(subSectionType))) {
                return mtripDatabase.query("ZSUBJECT", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                        + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                        + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                        + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                        + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                        + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                        + SqlFragments.poiIdMatch("zpoi.zidmtrip")
                        + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                        + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                        + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                        + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                        + (isAccommodation ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : "")
                        , new String[]{selectionSectionCount, cityAreaNameSelection, " coalesce( ZPOI.ZMUNICIPALITY ,'" + mtripDatabase.context.getString(R.string.Others) + "')  AS ZA_ZMUNICIPALITY"}
                        , selection
                        , new String[0]
                        , null);
            }

            // The field order here is the cursor column order; readers look columns up by alias,
            // so renaming an alias breaks them. selectionSectionCount may be an empty string,
            // which only works if the query helper tolerates an empty column entry.
            return mtripDatabase.query("ZSUBJECT", join, new String[]{
                            "ZPOI.Z_PK AS _id"
                            , "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP"
                            , " CASE WHEN zvisit.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP"
                            , "ZPOI.ZLATITUDE AS ZA_ZLATITUDE"
                            , "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE"
                            , "ZPOI.ZRATING AS ZA_ZRATING"
                            , "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK"
                            , PoiQueries.coalesceColumns("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME"
                            , SqlFragments.pictureColumn() + " AS ZA_ZPICTURE"
                            , "ZPOI.ZCITYAREA AS ZA_ZCITYAREA"
                            , "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZNAME"
                            , " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + PoiQueries.coalesceColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME"
                            , "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES"
                            , "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE"
                            , "ZPOI.ZFAVORITE AS ZA_ZFAVORITE"
                            , "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP"
                            , "ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED"
                            , "ZPOIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP"
                            , "ZPOI.ZFEATURED AS ZA_ZFEATURED"
                            , "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL"
                            , "ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE"
                            , "ZSUBJECT.ZTYPE AS ZTYPE"
                            , "PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP"
                            , "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"
                            , " CASE WHEN zvisit.z_pk>0 AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD"
                            , " (select zsource.zurl FROM zsource "
                            + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.zidmtrip "
                            + " where  ZSOURCETYPE.zname='yelp' AND ZSOURCETYPE.zvisible=1 "
                            + "AND ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip "
                            + " LIMIT 1) AS ZA_HAS_YELP"
                            ,PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME"
                            , " ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY"
                            , selectionSectionCount
                    }, selection
                    , new String[0]
                    , null);
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        }
        // Null on any Throwable, including errors raised while building the SQL.
        return null;
    }

    /**
     * Check if there are any accommodation POIs in the selected guides.
     */
    public static boolean hasAccommodationPois(Database mtripDatabase) {
        Cursor cursor = null;
        try {
            // LIMIT 1 stops at the first matching row; only whether one exists is needed.
            String query = " SELECT ZPOI.z_pk FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + SqlFragments.cityAreaFilter("ZPOI.ZCITYAREA")
                    + " WHERE "
                    + " zsubject.ztype='accommodation' "
                    + " AND zguide.zisselected=1 "
                    + " AND zpoi.zsubject=zsubject.zidmtrip"
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.availabilityFilter(false)
                    + " LIMIT 1";
            cursor = mtripDatabase.rawQuery(query, (String[]) null);
            // z_pk is the row id, so a found row always has a positive first column; an empty
            // result or a SQL error yields false.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            // The cursor is closed on every path, including the early return from the try block.
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Check if there are any favorite POIs in the selected guides.
     */
    public static boolean hasFavoritePois(Database mtripDatabase) {
        Cursor cursor = null;
        try {
            // The guide is joined to POIs through the city directly, with no subject filter, so
            // favorites of any subject are counted.
            String query = " SELECT ZPOI.z_pk FROM zguide "
                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " WHERE "
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1"
                    + " LIMIT 1";
            cursor = mtripDatabase.rawQuery(query, (String[]) null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }

}
