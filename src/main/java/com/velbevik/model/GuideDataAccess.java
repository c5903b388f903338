/*
 * Static helpers read and write guide-related rows in the app's SQLite database through the
 * Database wrapper. They cover which guide is selected, its names and languages, its timestamps
 * and download status, and deletion of a guide's data. Selection is the zisselected flag on
 * zguide, and many readers filter on zisselected=1, so their results follow whatever
 * applySelectedGuide last set. Most readers open a Cursor, log any failure through
 * AppUtils.logException, close the cursor in finally and return a fixed default when no row comes
 * back. The advertising lookup rotates through pictures with a position stored in AppSettings
 * under KEY_PUB_ITEM, falling back through three queries that are less and less strict.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.entity.query.QueryBuilder;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no state; every method is static and runs against the Database passed in.
 */
public class GuideDataAccess {
   /**
    * Collects the distinct sku of every guide row. If reading fails partway, the list still holds
    * the skus read before the failure, so it may be empty or partial.
    */
   public static ArrayList<String> getGuideSkus(Database db) {
      ArrayList<String> skus = new ArrayList<>();
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("select distinct zguide.zsku from zguide ", (String[]) null);
         while (cursor != null && cursor.moveToNext()) {
            skus.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return skus;
   }

   /**
    * With translated set, delegates to the translated lookup; otherwise reads the raw zname of the
    * selected guide. Returns "" when no guide is selected or the query fails.
    */
   public static String getSelectedGuideName(boolean translated, Database db) {
      Cursor cursor = null;
      try {
         if (translated) {
            return getSelectedGuideTranslatedName(db);
         }
         cursor = db.rawQuery(" SELECT zname FROM zguide where zisselected=1 ", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
         }
         return "";
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return "";
   }

   /**
    * Returns the name of the selected guide in a resolved language, or "" when no guide is
    * selected or the query fails.
    */
   public static String getSelectedGuideTranslatedName(Database db) {
      GuideDataAccess.class.getName();
      new EmptyHolder();
      Cursor cursor = null;
      try {
         // The language is resolved in two steps. If a language marked ZUSERLANGUAGE=1 has a code
         // in the guide's language configuration, that user language is joined; otherwise the
         // configuration item flagged ZDEFAULTLANGUAGE=1 supplies it. The translation row of model
         // type 'guide' in that code is the first column given to coalesceColumns, and the
         // untranslated zguide.zname is the second.
         cursor = db.rawQuery(" SELECT "
               + PoiQueries.coalesceColumns("GUIDETRANSLATION.zname", "zguide.zname")
               + " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP  AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE  WHERE zguide.zisselected=1 ",
               (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
         }
         return "";
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return "";
   }

   /**
    * Returns the sku of the selected guide, or "" when none is selected or the query fails.
    */
   public static String getSelectedGuideSku(Database db) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT ZSKU FROM zguide WHERE zguide.zisselected=1 ", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
         }
         return "";
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return "";
   }

   /**
    * Returns null when the sku matches no row or reading fails. The travel type is always taken
    * from the voyage marked zismain=1, whatever guide is asked for.
    */
   public static Object[] getGuideInfoBySku(String guideSku, Database db) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT zguide.zname, zguide.ZSKU,zguide.zidmtrip, (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1) FROM zguide WHERE zguide.ZSKU= ? ",
               new String[]{guideSku});
         if (cursor == null || !cursor.moveToFirst()) {
            return null;
         }
         // The array is {normalized name, sku, zidmtrip as Integer, travel type}. The name is
         // lowercased with the device's default locale and its spaces become underscores, e.g.
         // "Old Town" gives "old_town". A null name throws here, which is caught and turns the
         // result into null.
         return new Object[]{cursor.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_"),
               cursor.getString(1), cursor.getInt(2), cursor.getString(3)};
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return null;
   }

   /**
    * Lists the language codes of the selected guide's language configuration in zposition order.
    * Because of the left joins, a configuration item with no matching language adds a null entry,
    * and no selected guide gives an empty list.
    */
   public static ArrayList<String> getSelectedLanguageCodes(Database db) {
      ArrayList<String> codes = new ArrayList<>();
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" select zlanguage.zcode from zguide left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where zguide.zisselected=1 order by zlanguage.zposition  ",
               (String[]) null);
         while (cursor != null && cursor.moveToNext()) {
            codes.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return codes;
   }

   /**
    * Unlike the method above, this ignores the selection and reads every guide of zguidetype
    * 'app'. Codes are deduplicated, null or empty codes are filtered out, and the result is
    * ordered by zposition.
    */
   public static ArrayList<String> getAppLanguageCodes(Database db) {
      ArrayList<String> codes = new ArrayList<>();
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" select distinct zlanguage.zcode from zguide left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where  zguide.zguidetype='app'  and ifnull(zlanguage.zcode,'')!='' order by zlanguage.zposition  ",
               (String[]) null);
         while (cursor != null && cursor.moveToNext()) {
            codes.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return codes;
   }

   /**
    * Kept as an entry point; all the work happens in applySelectedGuide.
    */
   public static void setSelectedGuide(String guideSku, Database db) {
      applySelectedGuide(guideSku, db);
   }

   /**
    * Switches the selected guide and the state that depends on it. Trip's cache is cleared first
    * so later trip reads do not reuse data from the old guide. The selection flag is set before
    * the main city is updated. With an empty sku, updateMainCity filters on zisselected=1, which
    * the flag update has just cleared, so no city changes.
    */
   public static void applySelectedGuide(String guideSku, Database db) {
      Trip.clearCache();
      updateSelectedGuideFlag(guideSku, db);
      updateMainCity(guideSku, db);
      // Clearing every main trip first means at most the one row picked by the next statement ends
      // up main. If the guide has no eligible trip, the subquery yields null, z_pk=null matches
      // nothing, and no trip stays main.
      db.execSQL(" update ztrip set zismain=0 WHERE zismain=1 ");
      new ContentValues();
      // Picks the guide's trip with the highest z_pk that is not a template. A null or empty
      // zistemplate counts as not a template, because zistemplate!=1 alone is null for a null
      // value.
      db.execSQL("update ztrip set zismain=1  WHERE  z_pk=  (select z_pk from ztrip  WHERE (zistemplate!=1 or ifnull(zistemplate,'')='')  and  zguide=  (select zidmtrip from zguide where  zsku =? limit 1 )  order by z_pk desc limit 1) ",
            new String[]{guideSku});
      // Asks BoundingBox to mark a city of region type "city_area" as main only when
      // findSelectedBox finds nothing selected.
      if (BoundingBox.findSelectedBox(db) == null) {
         BoundingBox.markCityMain(guideSku, "city_area", db);
      }
   }

   /**
    * Every selected guide is unflagged first, so the old selection never survives. An empty sku or
    * "ghost_city" (compared ignoring case) leaves no guide selected.
    */
   public static void updateSelectedGuideFlag(String guideSku, Database db) {
      db.execSQL(" update zguide set zisselected=0 WHERE zisselected=1 ");
      if (!CommonUtils.isEmpty(guideSku) && !"ghost_city".equalsIgnoreCase(guideSku)) {
         db.execSQL(" update zguide set zisselected=1 WHERE zsku= ? ", new String[]{guideSku});
      }
   }

   /**
    * The guide is given by sku, or by the selection flag when the sku is empty.
    */
   public static void updateMainCity(String guideSku, Database db) {
      String guideCondition;
      // The SQL picks candidate cities per guide in one of two ways. With ZHASCITYAREAFILTER=1,
      // candidates are 'city_area' cities whose parent is the guide's 'city' region. Otherwise,
      // with ZHASCITYFILTER=1, candidates are the guide's own 'city' cities. The same test is
      // repeated in the existence check, the candidate join and the min(zposition) subquery.
      if (CommonUtils.isEmpty(guideSku)) {
         guideCondition = " zguide.zisselected=1 ";
      } else {
         guideCondition = " zguide.zsku = ? ";
      }
      // The sku is bound twice because guideCondition is formatted into two %s slots, each holding
      // one placeholder. With an empty sku, the condition has no placeholder and args is null.
      String[] args = CommonUtils.isEmpty(guideSku) ? null : new String[]{guideSku, guideSku};
      // Marks the first city of the guide as main unless one of its cities already is
      db.execSQL(String.format(" UPDATE zcity  SET zismain = 1  WHERE  ifnull((select zismain from zcity where zismain=1 and zidmtrip in (SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip  AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   WHERE %s ) ),'0') !=1  and zidmtrip = (  SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip    AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   WHERE %s AND  zcity.zposition = (  SELECT min(zcity.zposition)  FROM zcity  WHERE zcity.zregiontype = zregiontype.zidmtrip    AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   )  ) ",
            guideCondition, guideCondition), args);
   }

   /**
    * True only when the selected guide's ZHASCITYAREAFILTER is 1. No selected guide or a failed
    * query gives false.
    */
   public static boolean hasCityAreaFilter(Database db) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT  zguide.ZHASCITYAREAFILTER  from zguide  where zguide.zisselected=1 ", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(0) == 1;
         }
         return false;
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   /**
    * An empty sku returns false without querying. Otherwise the sku is lowercased before binding,
    * and the article category id "41" is bound as text.
    */
   public static boolean hasAdvertisingCategory(String guideSku, Database db) {
      Cursor cursor = null;
      try {
         if (CommonUtils.isEmpty(guideSku)) {
            return false;
         }
         cursor = db.rawQuery(" select  ZGUIDE.ZIDMTRIP  , ZARTICLECATEGORY.ZIDMTRIP  from zguide  left join zarticle on zarticle.zguide=zguide.zidmtrip  left join ZARTICLECATEGORY on zarticle.ZARTICLECATEGORY=ZARTICLECATEGORY.zidmtrip where ZGUIDE.ZSKU=?  and ZARTICLECATEGORY.ZIDMTRIP=? ",
               new String[]{guideSku.toLowerCase(), "41"});
         if (cursor != null && cursor.moveToFirst()) {
            // Both ids must be positive. A row existing at all is not enough.
            return cursor.getInt(0) > 0 && cursor.getInt(1) > 0;
         }
         return false;
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   /**
    * Passing a null sku makes the reader below use the selected guide.
    */
   public static long getSelectedUpdateTime(Database db) {
      return getGuideUpdateTime(db, null);
   }

   /**
    * A null or empty sku reads the selected guide; otherwise the row with that sku. The stored
    * seconds are scaled to milliseconds, e.g. 1500 becomes 1500000. Returns -1 when no row matches
    * or the query fails.
    */
   public static long getGuideUpdateTime(Database db, String guideSku) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("select ZUPDATETIMESTAMP  from zguide  where "
               + (CommonUtils.isEmpty(guideSku) ? " zguide.zisselected=1 " : "zsku=?"),
               CommonUtils.isEmpty(guideSku) ? null : new String[]{guideSku});
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getLong(0) * 1000L;
         }
         return -1L;
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return -1L;
   }

   /**
    * Takes the larger of ZUSERUPDATE and ZUPDATETIMESTAMP, reading null as 1, then multiplies by
    * 1000. For example, 200 and 150 give 200000, and two nulls give 1000. No row or a failure
    * returns the current time instead of a sentinel.
    */
   public static long getLastModifiedTime(Database db, String guideSku) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("select  max(COALESCE(ZUSERUPDATE,1),COALESCE(ZUPDATETIMESTAMP,1))  from zguide  where "
               + (CommonUtils.isEmpty(guideSku) ? " zguide.zisselected=1 " : "zsku=?"),
               CommonUtils.isEmpty(guideSku) ? null : new String[]{guideSku});
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getLong(0) * 1000L;
         }
         return System.currentTimeMillis();
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return System.currentTimeMillis();
   }

   /**
    * Deletes one guide and its dependent rows. It returns true once every step has run. Any
    * failure stops at that step and returns false, after logging.
    */
   public static boolean deleteGuide(Database db, String guideSku) {
      try {
         // Picture files go first, while the rows that locate them still exist.
         Picture.deletePictureFiles(guideSku, db);
         db.execute(" delete FROM ZDATADOWNLOAD WHERE zsku = ? ", new String[]{guideSku});
         // The city subqueries use limit 1, so pictures, POIs, station names and street names are
         // removed only for the first city found for the guide.
         db.execute(" delete FROM zpicture WHERE zpoi in (  select zidmtrip  from zpoi  where zcity = ( SELECT zcity.zidmtrip FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku=? limit 1 ))",
               new String[]{guideSku});
         db.execute(" delete FROM zpoi  WHERE zcity = (  SELECT  zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE  zguide.zsku=?  limit 1  ) ",
               new String[]{guideSku});
         db.execute(" delete FROM ZSTATIONNAME  WHERE zcity = (  SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku=?  limit 1  ) ",
               new String[]{guideSku});
         db.execute(" delete FROM ZSTREETNAME  WHERE zcity = ( SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku=?  limit 1  ) ",
               new String[]{guideSku});
         db.execute(" delete FROM ZARTICLE  WHERE zguide = ( SELECT zguide.zidmtrip  FROM zguide  WHERE zguide.zsku=?  limit 1  ) ",
               new String[]{guideSku});
         // Runs after the POI delete so that rows which pointed at the removed POIs now count as
         // orphans.
         deleteOrphanedPoiData(db);
         db.execute(" delete FROM zguide  WHERE zsku=? ", new String[]{guideSku});
         // After the guide row is gone, download rows with a non-empty sku matching no remaining
         // guide are removed, not only those of this sku.
         db.execute(" delete FROM ZDATADOWNLOAD  WHERE  ZDATADOWNLOAD.zsku not null  AND ZDATADOWNLOAD.zsku not like ''  AND ZDATADOWNLOAD.zsku not in (SELECT zguide.zsku FROM zguide  )",
               (String[]) null);
         // Trips shared through this guide's destinations are kept, but zcreatedat and zupdatedat
         // are set to -1.
         db.execute("update ztrip set zcreatedat=-1,zupdatedat=-1  WHERE  zidshare in ( SELECT zidmtrip FROM zdestinations WHERE zguidesku=?  )",
               new String[]{guideSku});
         // Cities go last, so the earlier statements could still find the guide's city through
         // zguide.
         db.execute(" delete from zcity  where zguide>0  and zguide not in (select zidmtrip from zguide) ",
               (String[]) null);
         // Removes cities whose positive parent region id names no remaining city, including
         // children of cities removed by the statement above.
         db.execute(" delete from zcity  where  zparentregion >0 and zparentregion not in (select zidmtrip from zcity) ",
               (String[]) null);
         return true;
      } catch (Throwable e) {
         AppUtils.logException(e, false);
         return false;
      }
   }

   /**
    * Each statement deletes rows whose positive reference finds no row in the target table, using
    * a LEFT JOIN and a null z_pk test. POI-linked tables are cleaned first. The ZSOURCE rows for
    * pictures, descriptions and reviews come after those tables, so sources of rows just removed
    * are caught too.
    */
   private static boolean deleteOrphanedPoiData(Database db) {
      try {
         db.execute(" DELETE FROM ZDESCRIPTION  WHERE zpoi>0 AND z_pk in (SELECT ZDESCRIPTION.z_pk  FROM ZDESCRIPTION  LEFT JOIN zpoi ON zpoi.zidmtrip=zdescription.zpoi  WHERE zdescription.zpoi>0 AND zpoi.z_pk is null) ",
               (String[]) null);
         db.execute(" DELETE FROM ZMODELTAG  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZMODELTAG.ZIDMTRIP FROM ZMODELTAG  LEFT JOIN zpoi ON zpoi.zidmtrip=ZMODELTAG.zmodelid  WHERE ZMODELTAG.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZOPERATIONHOURS  WHERE zpoi>0 AND zidmtrip in (SELECT ZOPERATIONHOURS.zidmtrip FROM ZOPERATIONHOURS  LEFT JOIN zpoi ON zpoi.zidmtrip=ZOPERATIONHOURS.zpoi  WHERE ZOPERATIONHOURS.zpoi>0 AND zpoi.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZPICTURE  WHERE zpoi>0 AND zidmtrip in (SELECT ZPICTURE.zidmtrip FROM ZPICTURE  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPICTURE.zpoi  WHERE ZPICTURE.zpoi>0 AND zpoi.z_pk is null) ",
               (String[]) null);
         db.execute(" DELETE FROM ZPOIPRICECATEGORY  WHERE zpoi>0 AND zidmtrip in (SELECT ZPOIPRICECATEGORY.zidmtrip FROM ZPOIPRICECATEGORY  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIPRICECATEGORY.zpoi  WHERE ZPOIPRICECATEGORY.zpoi>0 AND zpoi.z_pk is null) ",
               (String[]) null);
         db.execute(" DELETE FROM ZPOIRELATION  WHERE ZFROMPOI>0 AND zidmtrip in (SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ZFROMPOI  WHERE ZPOIRELATION.ZFROMPOI>0 AND zpoi.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZPOIRELATION  WHERE ztopoi>0 AND zidmtrip in ( SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ztopoi  WHERE ZPOIRELATION.ztopoi>0 AND zpoi.z_pk is null) ",
               (String[]) null);
         db.execute(" DELETE FROM ZREVIEW  WHERE zpoi>0 AND zidmtrip in ( SELECT ZREVIEW.zidmtrip FROM ZREVIEW  LEFT JOIN zpoi ON zpoi.zidmtrip=ZREVIEW.zpoi WHERE ZREVIEW.zpoi>0 AND zpoi.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  LEFT JOIN zpoi ON zpoi.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ",
               (String[]) null);
         db.execute("DELETE FROM ZSOURCE WHERE  zmodelid>0 AND zmodeltype ='picture' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zpicture ON zpicture.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='picture' AND zpicture.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='description' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  LEFT JOIN zdescription ON zdescription.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='description' AND zdescription.z_pk is null)",
               (String[]) null);
         db.execute(" DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='review' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zreview ON zreview.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='review' AND zreview.z_pk is null) ",
               (String[]) null);
         db.execute(" DELETE FROM ZTRANSLATION  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in ( SELECT ZTRANSLATION.ZIDMTRIP FROM ZTRANSLATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZTRANSLATION.zmodelid  WHERE ZTRANSLATION.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ",
               (String[]) null);
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      }
      // Returns true even when a statement failed, since the exception is only logged; deleteGuide
      // ignores the value.
      return true;
   }

   /**
    * Runs the query built by QueryBuilder and reads only its first row. Returns false when there
    * is no row or the query throws an Exception. Only Exception is caught here, not Throwable like
    * the other readers.
    */
   public static boolean checkAllFlagsSet(Database db, String guideSku, boolean advertisingOnly, boolean check, boolean check2) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(QueryBuilder.buildQuery(guideSku, advertisingOnly, check, check2), (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            String[] columnNames = cursor.getColumnNames();
            boolean allSet = true;
            // Every column of the single result row must hold 1
            for (int i = 0; i < columnNames.length; i++) {
               // For example, a row of (1, 1, 0) stops at the third column with false. A result
               // with zero columns returns true.
               allSet &= cursor.getInt(cursor.getColumnIndex(columnNames[i])) == 1;
               if (!allSet) {
                  break;
               }
            }
            return allSet;
         }
         return false;
      } catch (Exception e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   /**
    * True when at least one active, non-hidden POI of an 'advertising' subject has a picture with
    * a non-empty file name. The POI must either have no city (null or below 1), or a 'city' city
    * of the selected guide. When the guide has ZHASCITYFILTER=1, that city must also be marked
    * main.
    */
   public static boolean hasAdvertisingPictures(Database db) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT zpicture.zimagefilename FROM zsubject left join zguide on zguide.zisselected=1  LEFT JOIN ZPOI ON ZPOI.zsubject=zsubject.zidmtrip LEFT JOIN zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city'  LEFT JOIN ZCITY CITY on zpoi.zcity=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP "
               + " LEFT JOIN zpicture ON zpicture.ZPOI=ZPOI.zidmtrip WHERE  ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1    and (  (  case when zguide.ZHASCITYFILTER=1  then   CITY.zismain=1 "
               + " else  1==1  end  and zguide.zidmtrip=city.zguide  )  or zpoi.zcity is null  or zpoi.zcity<1 ) "
               + " AND zpicture.zidmtrip>0 AND zsubject.ztype = 'advertising' AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''",
               (String[]) null);
         return cursor != null && cursor.moveToFirst();
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   /**
    * Returns {image file, homepage, POI name, picture id} for the next advertising picture. The
    * first query keeps pictures in the resolved language whose subject belongs to the selected
    * guide's subject configuration, ordered by popularity rank and then id.
    */
   public static String[] getPublishedItem(Database db) {
      Cursor cursor = null;
      try {
         int lastItem = AppSettings.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
         cursor = db.query("zpicture",
               " left join zguide on zguide.zisselected=1 " + Picture.getLeftJoinPoiClause()
               + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
               + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
               + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
               new String[]{"zpicture.zimagefilename,ZPOI.ZHOMEPAGE,ZPOI.zname,zpicture.zidmtrip"},
               "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE",
               null, "ZPOI.zpopularityrank asc, zpicture.zidmtrip asc");
         // Show the item after the last shown one, starting over at the end of the list
         int index;
         // With 3 rows, a stored 1 gives index 2, while a stored 2 or -1 gives index 0. The stored
         // value is shared with both fallbacks, so it may refer to a different list than this one.
         if (lastItem != -1 && lastItem + 1 < cursor.getCount()) {
            index = lastItem + 1;
         } else {
            index = 0;
         }
         String imageFileName = null;
         String homepage = null;
         String name = null;
         String pictureId = null;
         int position = 0;
         // The loop stops on the row at index. The index is always below the row count, so that
         // row is reached whenever the cursor has rows.
         while (cursor != null && cursor.moveToNext()) {
            imageFileName = cursor.getString(0);
            homepage = cursor.getString(1);
            name = cursor.getString(2);
            pictureId = "" + cursor.getInt(3);
            if (position == index) {
               break;
            }
            position++;
         }
         // An empty cursor leaves both values null, so no result and a row lacking both file and
         // homepage fall back the same way.
         if (CommonUtils.isEmpty(imageFileName) && CommonUtils.isEmpty(homepage)) {
            return getPublishedItemInLanguage(db);
         }
         // The position is saved only when an item is returned, so the next call moves one row
         // further.
         AppSettings.getInstance(db.context).setInt("KEY_PUB_ITEM", index);
         return new String[]{imageFileName, homepage, name, pictureId};
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return getPublishedItemInLanguage(db);
   }

   /**
    * Same language and subject filters as the first query, ordered only by picture id. An unusable
    * result or a failure falls through to the query with no language filter.
    */
   private static String[] getPublishedItemInLanguage(Database db) {
      Cursor cursor = null;
      try {
         int lastItem = AppSettings.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
         cursor = db.query("zpicture",
               " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
               + Picture.getLeftJoinPoiClause() + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
               + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"),
               new String[]{"zpicture.zimagefilename,ZPOI.ZHOMEPAGE,ZPOI.zname,zpicture.zidmtrip"},
               "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE ",
               null, "zpicture.zidmtrip asc");
         int index;
         if (lastItem != -1 && lastItem + 1 < cursor.getCount()) {
            index = lastItem + 1;
         } else {
            index = 0;
         }
         String imageFileName = null;
         String homepage = null;
         String name = null;
         String pictureId = null;
         int position = 0;
         while (cursor != null && cursor.moveToNext()) {
            imageFileName = cursor.getString(0);
            homepage = cursor.getString(1);
            name = cursor.getString(2);
            pictureId = "" + cursor.getInt(3);
            if (position == index) {
               break;
            }
            position++;
         }
         if (CommonUtils.isEmpty(imageFileName) && CommonUtils.isEmpty(homepage)) {
            return getPublishedItemAnyLanguage(db);
         }
         AppSettings.getInstance(db.context).setInt("KEY_PUB_ITEM", index);
         return new String[]{imageFileName, homepage, name, pictureId};
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return getPublishedItemAnyLanguage(db);
   }

   /**
    * Last fallback: no language filter; null when nothing is published (the ad screen then moves
    * on at once) or the query fails.
    */
   private static String[] getPublishedItemAnyLanguage(Database db) {
      // Unlike the two earlier levels, only a missing row gives null here. A row with an empty
      // file name and homepage is still returned, and its position is saved.
      Cursor cursor = null;
      try {
         int lastItem = AppSettings.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
         cursor = db.query("zpicture",
               " left join zguide on zguide.zisselected=1 " + Picture.getLeftJoinPoiClause()
               + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
               + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"),
               new String[]{"zpicture.zimagefilename", "ZPOI.ZHOMEPAGE", "ZPOI.zname", "zpicture.zidmtrip"},
               "ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.ztype= 'advertising'",
               null, "zpicture.zidmtrip asc");
         int index;
         if (lastItem != -1 && lastItem + 1 < cursor.getCount()) {
            index = lastItem + 1;
         } else {
            index = 0;
         }
         String imageFileName = null;
         String homepage = null;
         String name = null;
         String pictureId = null;
         int position = 0;
         while (cursor != null && cursor.moveToNext()) {
            imageFileName = cursor.getString(0);
            homepage = cursor.getString(1);
            name = cursor.getString(2);
            pictureId = "" + cursor.getInt(3);
            if (position == index) {
               break;
            }
            position++;
         }
         if (pictureId == null) {
            return null;
         }
         AppSettings.getInstance(db.context).setInt("KEY_PUB_ITEM", index);
         return new String[]{imageFileName, homepage, name, pictureId};
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return null;
   }

   /**
    * Same array shape and normalization as getGuideInfoBySku, but for the selected guide. Returns
    * null when no guide is selected or reading fails.
    */
   public static Object[] getSelectedGuideInfo(Database db) {
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT  zguide.zname  , zguide.ZSKU  ,zguide.zidmtrip , (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1)  FROM zguide  WHERE zguide.zisselected=1 ",
               (String[]) null);
         if (cursor == null || !cursor.moveToFirst()) {
            return null;
         }
         return new Object[]{cursor.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_"),
               cursor.getString(1), cursor.getInt(2), cursor.getString(3)};
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return null;
   }

   /**
    * Uses the same language resolution as getSelectedGuideTranslatedName, for the guide given by
    * sku. The sku is inlined with single quotes doubled, and a null sku becomes the text "null"
    * through String.valueOf. Returns "" when no row is found.
    */
   public static String getTranslatedGuideName(Database db, String guideSku) {
      db.getClass().getName();
      new EmptyHolder();
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" SELECT "
               + PoiQueries.coalesceColumns("GUIDETRANSLATION.zname", "zguide.zname")
               + " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE  WHERE zguide.zsku='"
               + String.valueOf(guideSku).replace("'", "''") + "'", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
         }
         return "";
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return "";
   }

   /**
    * Stores the value exactly as passed. getLastModifiedTime multiplies this column by 1000 when
    * it reads it.
    */
   public static void setGuideUserUpdate(long timestamp, String guideSku, Database db) {
      db.execSQL(" update zguide set ZUSERUPDATE=" + timestamp + " WHERE zsku='"
            + String.valueOf(guideSku).replace("'", "''") + "'");
   }

   /**
    * Updates ZTRAVELUPDATE only on the row whose sku equals the literal in the statement; neither
    * the selection flag nor any argument plays a part.
    */
   public static void setGuideTravelUpdate(Database db, long timestamp) {
      db.execSQL(" update zguide set ZTRAVELUPDATE=" + timestamp + " WHERE zsku='libya_guide_libyan_spider'");
   }

   /**
    * An empty sku or "ghost_city" changes nothing. A row whose ZDOWNLOADSTATUS is already 10 is
    * left as it is.
    */
   public static void setGuideDownloadStatus(int status, String guideSku, Database db) {
      if (!CommonUtils.isEmpty(guideSku) && !"ghost_city".equalsIgnoreCase(guideSku)) {
         ContentValues values = new ContentValues();
         values.put("ZDOWNLOADSTATUS", Integer.valueOf(status));
         db.update("ZGUIDE", " ZDOWNLOADSTATUS!= 10 and ZGUIDE.zsku='" + guideSku.replace("'", "''") + "'", values);
         values.clear();
      }
   }

   /**
    * Moves every guide whose status is 2 to status 1, whatever its sku.
    */
   public static void resetDownloadingStatus(Database db) {
      ContentValues values = new ContentValues();
      values.put("ZDOWNLOADSTATUS", Integer.valueOf(1));
      db.update("ZGUIDE", " ZDOWNLOADSTATUS==2", values);
      values.clear();
   }

   /**
    * Returns the stored status when it is positive. A stored 0 or negative value, a missing row or
    * a failed query all give 1, e.g. a stored 0 yields 1.
    */
   public static int getGuideDownloadStatus(String guideSku, Database db) {
      db.getClass().getName();
      new EmptyHolder();
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(" select zguide.ZDOWNLOADSTATUS from zguide where zguide.zsku='"
               + String.valueOf(guideSku).replace("'", "''") + "' limit 1", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(0);
            if (status > 0) {
               return status;
            }
         }
         return 1;
      } catch (Throwable e) {
         AppUtils.logException(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return 1;
   }
}
