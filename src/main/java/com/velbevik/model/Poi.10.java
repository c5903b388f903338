package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.dao.DataManager;
import com.velbevik.dao.Database;
import com.velbevik.dao.Queries;
import com.velbevik.dao.SqlJoins;
import com.velbevik.tools.Chrono;
import com.velbevik.tools.StringTools;
import com.velbevik.tools.Utils;
import java.util.ArrayList;
import java.util.Iterator;

public class Poi extends org.mapsforge.a.a.a_2 {

  public int id;
  public int poiId;
  public int shareId;
  public String localId;
  public String name;
  public String zip;
  public String municipality;
  public int cityId;
  public int categoryId;
  public int subjectId;
  public String imageFileName;
  public com.velbevik.dao.entity.Picture[] pictures;
  public float rating = 1F;
  public String description;
  public int priceRange;
  public String phone;
  public String email;
  public String street;
  public int numberOfVotes;
  public int position;
  public boolean favorite;
  public String info;
  public String label;
  public String categoryName;
  public int userId;
  public boolean isPrivate;
  public boolean isActive;
  public int cityAreaId;
  public boolean usedInTrip;
  public String houseNo;
  public boolean hidden;

  private boolean isCruise;
  public boolean reviewable;
  public double duration;
  public boolean selected;

  public static boolean save(Poi poi, boolean favorite, boolean resetGeo, Context ctx) {
    try {
      com.velbevik.dao.entity.Poi poi2 = new com.velbevik.dao.entity.Poi();
      poi2.isCruise = poi.isCruise;
      poi2.reviewable = poi.reviewable;

      if (poi.id > 0) {
        poi2.id = poi.id;
      }
      if (poi.poiId > 0) {
        poi2.sortOrder = poi.poiId;
      }
      if (poi.shareId > 0) {
        poi2.shareId = poi.shareId;
      }

      poi2.isPrivate = poi.isPrivate;

      // Ohne jede ID bekommt der Poi eine neue lokale ID
      if (poi.id <= 0 && poi.poiId <= 0 && poi.shareId <= 0 && Utils.isEmpty(poi.localId)) {
        poi2.localId = StringTools.generateId();
      } else {
        poi2.localId = poi.localId;
      }

      if (poi.userId > 0) {
        poi2.userId = poi.userId;
      }

      double latitude = poi.getLatitude();
      double longitude = poi.getLongitude();
      poi2.name = poi.name;
      // Maps the numeric price range 1 to 5 onto the stored labels; 0 or any other value is stored
      // as an empty string.
      poi2.priceRange = poi.priceRange == 1 ? "low" : poi.priceRange == 2 ? "middle": poi.priceRange == 3 ? "high" : poi.priceRange == 4 ? "very_high" : poi.priceRange == 5 ? "luxury" : "";
      poi2.numberOfVotes = poi.numberOfVotes;
      poi2.categoryId = poi.categoryId;
      poi2.latitude = latitude;
      poi2.longitude = longitude;
      poi2.phone = poi.phone;
      poi2.municipality = poi.municipality;
      poi2.zip = poi.zip;
      // Given pictures take precedence; only without them is a single picture built from
      // imageFileName, linked to the poi through its server, local and share ids.
      if (poi.pictures != null) {
        poi2.pictures = poi.pictures;
      } else {
        if (!StringTools.isEmpty(poi.imageFileName)) {
          com.velbevik.dao.entity.Picture img = new com.velbevik.dao.entity.Picture();
          img.imageFileName = poi.imageFileName;
          // For a new poi this copies the incoming localId, not the one generated above, so the
          // picture can carry an empty local id while the poi gets a new one.
          img.poi = poi.poiId;
          img.poiIdLocal = poi.localId;
          img.poiIdShare = poi.shareId;
          poi2.pictures = new com.velbevik.dao.entity.Picture[] { img };
        }
      }
      poi2.street = poi.street;
      poi2.email = poi.email;
      poi2.houseNo = poi.houseNo;
      poi2.favorite = favorite;
      poi2.isPrivate = poi.isPrivate;
      poi2.hidden = poi.hidden;
      poi2.isActive = poi.isActive;

      poi2.subject = poi.subjectId;

      poi2.categoryId = poi.categoryId;

      poi2.city = poi.cityId;
      poi2.cityAreaId = poi.cityAreaId;
      poi2.street = poi.street;
      // Returns the result of the data manager save; any Throwable raised while building or saving
      // is logged and turns into false.
      return DataManager.getInstance(ctx).save(poi2, resetGeo);
    } catch (Throwable e) {
    Utils.logError(e, false);
    }
    // Reached only after an exception, so false means the save failed or threw.
    return false;
  }

  /**
   * Lade alle gemerkten Pois.
   *
   * @return Liste von Pois
   */
  public static ArrayList<Poi> loadFavorites(Database database) {

    ArrayList<Poi> result = new ArrayList<Poi>();

    Cursor cursor = null;

    try {

      String from = " left join zcity city on city.zguide=zguide.zidmtrip " +
              " left join zpoi on zpoi.zcity=city.zidmtrip " +
              " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
              " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              " left join ZLANGUAGE LANGUAGE on case when " +
              " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
              " ul.ZUSERLANGUAGE = 1 " +
              " AND ul. zcode == ( " +
              " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
              " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
              " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
              " ) ==1 " +
              " then LANGUAGE.ZUSERLANGUAGE =1 " +
              " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
              " left join ztrip on ztrip.zismain=1 " +
              " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
              " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
              SqlJoins.subjectJoin("zsubject.zidmtrip") +
              " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
              SqlJoins.categoryJoin("ZPOI.ZCATEGORY");

      String select = "zguide.zisselected=1" +
              " AND ZPOI.ZISACTIVE=1" +
              " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
              " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND " +
              "( " +
              "( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 )" +
              " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  )" +
              ")" +
              "  AND zvisit.z_pk is null ";

      cursor = database.query("zguide", from, Queries.poiFavoriteColumns, select, new String[0], null);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      Utils.logError(e, false);
    } finally {
      Utils.closeQuietly(cursor);
    }

    return result;
  }

  /**
   * Reads only the aliased columns of Queries.poiFavoriteColumns; any query feeding this must
   * select those aliases, or getColumnIndex returns -1 and the read fails.
   */
  private static Poi fromCursor(Cursor cursor) {

    Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));

    poi.duration = cursor.getDouble(cursor.getColumnIndex("ZA_ZDURATION"));
    poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
    poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
    // Stored flags are treated as set only when exactly 1; null or other values read as false.
    poi.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
    poi.favorite = cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
    poi.numberOfVotes = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
    poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));

    return poi;
  }

  /**
   * Lade alle gemerkten Pois.
   *
   * @return Liste von Pois
   */
  public static ArrayList<Poi> loadGeniusFavorites(Database database) {

    ArrayList<Poi> result = new ArrayList<Poi>();

    Cursor cursor = null;

    try {

      String from = " left join zcity city on city.zguide=zguide.zidmtrip " +
             " left join zpoi on zpoi.zcity=city.zidmtrip " +
             " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
             " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
             " left join ZLANGUAGE LANGUAGE on case when " +
             " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
             " ul.ZUSERLANGUAGE = 1 " +
             " AND ul. zcode == ( " +
             " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
             " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
             " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
             " ) ==1 " +
             " then LANGUAGE.ZUSERLANGUAGE =1 " +
             " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
             " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
             " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip " +
             " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
             SqlJoins.categoryJoin("ZPOI.ZCATEGORY") +
             " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";
      String select = "zguide.zisselected=1 " +

              " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +

              " AND ZPOI.ZISACTIVE=1 " +

              " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 " +

              " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))"+

              " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";

      cursor = database.query("zguide", from, Queries.poiFavoriteColumns, select, new String[0], null);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      Utils.logError(e, false);
    } finally {
      Utils.closeQuietly(cursor);
    }

    return result;
  }

  /**
   * Returns active, non-hidden, non-favorite pois of the given categories with rating at least 3
   * and a vote count in [minVotes, maxVotes], highest rating first. On error the rows read so far
   * are returned.
   */
  public static ArrayList<Poi> loadRatedInCategories(ArrayList<Integer> catIds, double minVotes, double maxVotes, Database database) {

    Cursor cursor = null;

    String logTag = Poi.class.getName();
    Chrono chrono = new Chrono();

    ArrayList<Poi> result = new ArrayList<Poi>();

    try {

      // Kategorien mit OR verknuepfen, das letzte OR wird abgeschnitten
      String catFilter = " zguide.zisselected=1 " +
          " AND ZPOI.ZISACTIVE=1 " +
          " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
          " AND ( ";
      Iterator<Integer> iterator = catIds.iterator();
      while (iterator.hasNext()) {
        catFilter = catFilter + " ZCATEGORY.zidmtrip = " + iterator.next().intValue() + " OR ";
      }
      // With an empty catIds the filter ends in "AND ( " and the select appends ")", leaving "AND
      // ( )", which is invalid SQL; the query then throws, the error is logged and an empty list
      // is returned.
      if (catIds.size() > 0) {
        // Cuts the trailing " OR " left by the loop, so for ids 3 and 7 the filter ends in
        // "zidmtrip = 3  OR  ZCATEGORY.zidmtrip = 7"; the open parenthesis is closed by the select
        // string.
        catFilter = catFilter.substring(0, catFilter.lastIndexOf(" OR "));
      }

      String from = " left join zcity city on city.zguide=zguide.zidmtrip " +
          " left join zpoi on zpoi.zcity=city.zidmtrip " +
          " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
          " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
          " left join ZLANGUAGE LANGUAGE on case when " +
          " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
          " ul.ZUSERLANGUAGE = 1 " +
          " AND ul. zcode == ( " +
          " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
          " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
          " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
          " ) ==1 " +
          " then LANGUAGE.ZUSERLANGUAGE =1 " +
          " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
          SqlJoins.categoryJoin("ZPOI.ZCATEGORY") +
          " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
          " left join ztrip on ztrip.zismain=1 " +
          " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
      // The ZVISIT join matches only visits of the main trip, by server id, else share id, else
      // local id; "zvisit.z_pk is null" therefore keeps only pois not yet planned in that trip.
      String select = catFilter + ") AND zvisit.z_pk is null" +

          " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
          " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" +
          " AND ZA_ZRATING >= 3" +
          " AND ZA_ZNUMBEROFVOTES>= "+ minVotes + " AND ZA_ZNUMBEROFVOTES <= " + maxVotes;

      String order = " ZPOI.ZRATING DESC";

      cursor = database.query("zguide", from, Queries.poiFavoriteColumns, select, new String[0], order);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      Utils.logError(e, false);
    } finally {
      Utils.closeQuietly(cursor);
    }
    return result;
  }
  /**
   * Like loadRatedInCategories, but orders by popularity rank and accepts two vote bands instead
   * of one closed range.
   */
  public static ArrayList<Poi> loadPopularInCategories(ArrayList<Integer> catIds, double minVotes,
                                                      double middleVotes,
                                                      double maxVotes, Database database) {
    Cursor cursor = null;

    ArrayList<Poi> result = new ArrayList<Poi>();

    try {

      // Kategorien mit OR verknuepfen, das letzte OR wird abgeschnitten
      String catFilter = " zguide.zisselected=1 " +
              " AND ZPOI.ZISACTIVE=1 " +
              " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
              " AND ( ";
      Iterator<Integer> iterator = catIds.iterator();
      while (iterator.hasNext()) {
        catFilter = catFilter + " ZCATEGORY.zidmtrip = " + iterator.next().intValue() + " OR ";
      }
      // With an empty catIds the filter ends in "AND ( " and the select appends ")", leaving "AND
      // ( )", which is invalid SQL; the query then throws and an empty list is returned.
      if (catIds.size() > 0) {
        catFilter = catFilter.substring(0, catFilter.lastIndexOf(" OR "));
      }

      String from = " left join zcity city on city.zguide=zguide.zidmtrip " +
              " left join zpoi on zpoi.zcity=city.zidmtrip " +
              " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
              " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              " left join ZLANGUAGE LANGUAGE on case when " +
              " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
              " ul.ZUSERLANGUAGE = 1 " +
              " AND ul. zcode == ( " +
              " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
              " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
              " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
              " ) ==1 " +
              " then LANGUAGE.ZUSERLANGUAGE =1 " +
              " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
              " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
              " left join ztrip on ztrip.zismain=1 " +
              " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
              SqlJoins.categoryJoin("ZPOI.ZCATEGORY");
      String select = catFilter + ") AND zvisit.z_pk is null" +

              " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
              " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" +
              " AND ZA_ZRATING >= 3" +
              " AND ((ZA_ZNUMBEROFVOTES> "+minVotes+" AND ZA_ZNUMBEROFVOTES < "+middleVotes+")" +
              " OR ZA_ZNUMBEROFVOTES > "+maxVotes+")";

      String order = " ZPOI.ZPOPULARITYRANK DESC";

      cursor = database.query("zguide", from, Queries.poiFavoriteColumns, select, new String[0], order);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      Utils.logError(e, false);
    } finally {
      Utils.closeQuietly(cursor);
    }
    return result;
  }

}
