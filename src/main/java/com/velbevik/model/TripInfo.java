/*
 * Holds one trip-information row and writes it to ZTRIPINFO through the DAO. save maps six fields
 * to columns and reports whether the insert returned a positive id.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;

/**
 * Trip information stored in the ZTRIPINFO table.
 */
public final class TripInfo {
  public int localId;
  public String name;
  public String language;
  public String description;
  public String theme;
  public int idShare;
  public int tripIdShare;

  public TripInfo() {
    this.localId = -1;
  }

  /**
   * Any throwable, including one from a null arg, is logged and turned into false. localId is
   * never written.
   */
  public static boolean save(TripInfo arg, MtripDao dao) {
    final ContentValues values = new ContentValues();

    try {
      values.put("ZDESC", arg.description);
      values.put("ZLANGUAGE", arg.language);
      values.put("ZNAME", arg.name);
      values.put("ZIDSHARE", arg.idShare);
      values.put("ZTHEME", arg.theme);
      values.put("ZTRIPIDSHARE", arg.tripIdShare);

      return dao.insert("ZTRIPINFO", values) > 0;

    } catch (Throwable e) {
      AppUtils.logException(e, false);
      return false;

    } finally {
      values.clear();
    }
  }
}
