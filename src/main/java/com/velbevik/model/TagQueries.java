/*
 * Reads and changes the selection state of the tags reached from a subject's or POI's active,
 * visible POIs in the selected guide. updateTagSelection first decides the target state, either
 * from forceSelect or by calling hasNoUnselectedTag. It then sets ztag.ZISSELECTED for the ids
 * found by one of two subqueries. hasNoUnselectedTag runs one of three probe queries with limit 1
 * and reports whether any matching tag is still unselected. queryTagNames returns an open cursor
 * for a tour's tags with their names and states, which the caller then reads and must close.
 */
package com.velbevik.model;

import com.velbevik.dao.PoiQueries;
import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;

/**
 * Tag selection query helpers.
 */
public final class TagQueries {

  /**
   * Toggles or sets the selection status of the tags linked to a subject or a POI.
   *
   * @param subjectId   subject identifier (used only when toPoiId is not positive)
   * @param isTourGuide passed on to the check for unselected tags
   * @param toPoiId     POI identifier (not positive to use the subjectId instead)
   * @param database    database instance
   * @param forceSelect if not null, use this status instead of checking for
   *                    unselected tags
   */
  public static void updateTagSelection(int subjectId, boolean isTourGuide, int toPoiId, Database database, Boolean forceSelect) {
    try {
      ContentValues values = new ContentValues();
      // When forceSelect is given, TRUE gives 1 and FALSE gives 0. When it is null, the call acts
      // as a toggle: if some tag is still unselected the result is 1, so all get selected; if none
      // is, the result is 0, so all get deselected. A failed check reports true and so also gives
      // 0.
      int selected = ((forceSelect != null) ? !forceSelect : hasNoUnselectedTag(subjectId, isTourGuide, toPoiId, database)) ? 0 : 1;
      // The same values object serves whichever update branch runs.
      values.put("ZISSELECTED", selected);
      // This branch matches tags of POIs whose ZPOIRELATION points to toPoiId, with zmodeltag.ztag
      // fixed at 202, and requires each tag to be in the guide's ZTAGCONFITEM set.
      // TAGTO.ZISSELECTED != selected leaves tags that are already in the target state untouched.
      // The GROUP BY collapses the duplicate rows that the joins through both model-tag links
      // produce.
      if (toPoiId > 0) {
        database.update("ztag",
                "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject        LEFT JOIN        ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        LEFT JOIN        zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf        LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip   LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE  zguide.zisselected = 1   AND TAGTO. ZISSELECTED != "
                + selected
                + "     AND  ZTAGCONFITEM.ztag > 0    AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    AND ZPOIRELATION.ztopoi ="
                + toPoiId
                + " AND zmodeltag.ztag =202 GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)", values);
      } else {
        // This branch restricts the match to subjectId. It requires the tag to be linked to the
        // POI either by zmodelid or by ZMODELIDSHARE, and to be in the guide's tag configuration.
        // Only rows that differ from the target state are changed.
        database.update("ztag",
                "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip       LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != "
                + selected
                + "     AND  ZTAGCONFITEM.ztag > 0        AND  TAGTO.zidmtrip > 0        AND zsubject.zidmtrip = "
                + subjectId
                + "         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1        AND  ifnull(zpoi.ZHIDDEN, 0) != 1         AND (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)", values);
      }
    } catch (Exception e) {
      // Errors are logged and swallowed, so the caller cannot tell whether the update ran.
      AppUtils.logException(e, false);
    }
  }

  /**
   * Returns true if no unselected tag is found for the subject or POI, or if the query fails.
   */
  public static boolean hasNoUnselectedTag(int subjectId, boolean isTourGuide, int toPoiId, Database database) {
    // The default is true, so a probe that returns no row reports "no unselected tag".
    boolean noUnselected = true;
    Cursor cursor = null;
    try {
      // This uses the same joins and filters as the POI branch of updateTagSelection, but with the
      // state fixed at != 1. Limit 1 stops at the first hit.
      if (toPoiId > 0) {
        cursor = database.rawQuery("  SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != 1  AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    AND ZPOIRELATION.ztopoi ="
                + toPoiId + " AND zmodeltag.ztag =202 limit 1 ", null);
      } else if (isTourGuide) {
        // The tour case needs an active subject of type 'tour'. The tag must equal the value that
        // the CASE picks from the first active zancillary row with id 4 or 55, or -1 if neither
        // matches. The related POI must be in the same city, belong to subjectId, and be active
        // and not hidden. This branch does not join ZTAGCONFITEM, so the guide's tag configuration
        // is not checked.
        cursor = database.rawQuery(" SELECT  TAGTO.zidmtrip FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip  WHERE  zsubject.ztype='tour' AND TAGTO. ZISSELECTED != 1 AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                + subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  ) limit 1 ", null);
      } else {
        // This matches the subject branch of updateTagSelection with the state fixed at != 1.
        cursor = database.rawQuery("  SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip       LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != 1     AND  ZTAGCONFITEM.ztag > 0 AND        TAGTO.zidmtrip > 0 AND        zsubject.zidmtrip = "
                + subjectId
                + " AND        zpoi.zsubject = zsubject.zidmtrip AND        ZPOI.ZISACTIVE = 1 AND        ifnull(zpoi.ZHIDDEN, 0) != 1 AND        (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  limit 1 ", null);
      }

      // An empty result leaves the default true. A row only counts when its tag id is positive.
      if (cursor != null && cursor.moveToFirst()) {
        if (cursor.getInt(0) > 0) {
          noUnselected = false;
        }
      }
    } catch (Exception e) {
      AppUtils.logException(e, false);
      // A failure is treated like "all selected", so a toggle in updateTagSelection then
      // deselects.
      return true;
    } finally {
      // This also closes the cursor after the early return from the catch.
      AppUtils.closeCursor(cursor);
    }
    return noUnselected;
  }

  /**
   * Builds the cursor listing the translated names and selection state of a tour's tags.
   *
   * @param subjectId subject identifier of the related POIs
   * @param database  database instance
   */
  public static Cursor queryTagNames(int subjectId, Database database) {
    // Column 0 is built by PoiQueries.coalesceColumns from the share-id translation, the
    // translation and TAGTO.zname. Columns 1 and 2 are the tag id and ZISSELECTED. The filters
    // match the tour branch of hasNoUnselectedTag but leave out the state test, so selected and
    // unselected tags are both listed once per tag. Names sort case-insensitively. There is no try
    // block, so anything rawQuery throws reaches the caller, who owns the cursor and must close
    // it.
    return database.rawQuery(" SELECT "
            + PoiQueries.coalesceColumns("TAGTRANSLATIONIDSHARE.zname", "(" + PoiQueries.coalesceColumns("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
            + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
            + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag") + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag")
            + " WHERE  zsubject.ztype='tour' AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
            + subjectId
            + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  ) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc", null);

  }

}
