/*
 * Moves travel-tag data between JSON and the local database. importTags writes each tag of a JSON
 * array into ZTAGTRAVEL and adds one ztranslation row per language key. queryTagNamesBySku gathers
 * the SKUs of a product array into a single query over ztagtravel and joins the names it returns
 * with spaces. The caller lends the ContentValues buffer to importTags, which clears and refills
 * it for every row, so anything already in it is lost. Both methods are static and keep no state.
 */
package com.velbevik.model;

import com.velbevik.dao.PoiQueries;
import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Travel-tag import helpers.
 */
public final class TagImporter {

  /** Stores travel tags and their translations from a JSON array. */
  public static void importTags(Database database, JSONArray array, ContentValues contentValues) {
    // A null or empty array writes nothing.
    if ((array != null) && (array.length() > 0)) {
      Integer.valueOf(array.length());
      for (int i = 0; i < array.length(); i++) {
        // Only one of zidmtrip or zidshare is put per tag, so clearing keeps the previous tag's id
        // column out of this insert.
        contentValues.clear();
        JSONObject tag = array.optJSONObject(i);
        contentValues.put("zname", tag.optString("name"));
        contentValues.put("ZSKU", tag.optString("product_sku"));
        // The match ignores case, and a missing type reads as an empty string, so it counts as
        // non-prod. For example, id 7 with type "Prod" fills zidmtrip=7, while id 9 with type
        // "share" fills zidshare=9.
        if ("prod".equalsIgnoreCase(tag.optString("type"))) {
          contentValues.put("zidmtrip", tag.optInt("id"));
        } else {
          contentValues.put("zidshare", tag.optInt("id"));
        }
        // The tag row is inserted before the translation loop, because that loop clears the same
        // buffer.
        database.insert("ZTAGTRAVEL", contentValues);
        if (tag.has("translations")) {
          JSONObject translations = tag.optJSONObject("translations");
          // A present non-object value makes optJSONObject return null, so such a tag gets no
          // translations.
          if (translations != null && translations.length() > 0) {
            Iterator<String> iterator = translations.keys();
            while (iterator != null && iterator.hasNext()) {
              // This drops the tag's zname, ZSKU and id columns so they are not carried into the
              // translation insert.
              contentValues.clear();
              String key = iterator.next();
              contentValues.put("ZMODELTYPE", "tag_travel");
              // The id goes to the column that matches the tag's type, and the other column gets
              // -1. For prod tag 7 this gives ZMODELID 7 and ZMODELIDSHARE -1.
              if ("prod".equalsIgnoreCase(tag.optString("type"))) {
                contentValues.put("ZMODELID", tag.optInt("id"));
                contentValues.put("ZMODELIDSHARE", -1);
              } else {
                contentValues.put("ZMODELIDSHARE", tag.optInt("id"));
                contentValues.put("ZMODELID", -1);
              }
              contentValues.put("ZLANGUAGE", key);
              contentValues.put("zname", translations.optString(key));
              database.insert("ztranslation", contentValues);
            }
          }
        }
      }
    }
  }

  /**
   * Get tag names associated with tour products from their SKU.
   *
   * @param dao         database connection manager
   * @param productList product list
   * @return the tags associated with the SKUs, or null if the task fails
   */
  public static String queryTagNamesBySku(MtripDao dao, JSONArray productList) {
    // A null list or a list with no SKU gives an empty string. Only a failure gives null.
    String tags = "";
    if (productList == null) {
      return tags;
    }

    Cursor cursor = null;
    try {
      String skuList = "";
      for (int i = 0; i < productList.length(); i++) {
        JSONObject product = productList.optJSONObject(i);
        String sku = product.optString("product_sku");
        if (!CommonUtils.isEmpty(sku)) {
          // A comma separates this SKU from any SKU already added.
          if (!skuList.isEmpty()) {
            skuList += ",";
          }
          // Each SKU becomes a quoted literal, with any quote inside it doubled. For example, A1
          // and B'2 build 'A1','B''2'.
          skuList += "'" + sku.replace("'", "''") + "'";
        }
      }
      if (CommonUtils.isEmpty(skuList)) {
        return tags;
      }

      // The language joins pick the ZUSERLANGUAGE=1 row when that language code is configured for
      // the selected guide, and otherwise the guide's default language. Rows whose ztag_zname is
      // null are dropped.
      cursor = dao.rawQuery(" SELECT "
              + PoiQueries.coalesceColumns("tagtranslation.zname", "ztagtravel.zname")
              + " AS ztag_zname  FROM ztagtravel  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
              + SqlFragments.shareIdClause("ztagtravel.zidshare") + " WHERE  ztagtravel.ZSKU IN ("
              + skuList + ") AND ztag_zname not null ", null);

      while (cursor != null && cursor.moveToNext()) {
        tags += cursor.getString(0);
        // The space goes between names but not after the last row, so rows "a", "b", "c" give "a b
        // c".
        if (cursor.getPosition() != cursor.getCount() - 1) {
          tags += " ";
        }
      }

    } catch (Throwable e) {
      AppUtils.logException(e, false);
      return null;
    } finally {
      // This runs on the early returns too.
      AppUtils.closeCursor(cursor);
    }
    return tags;
  }
}
