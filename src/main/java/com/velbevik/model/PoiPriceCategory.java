/*
 * Loads the price categories of one POI in the selected guide, with localized names and prices
 * that may be converted by the city's currency rate. A price is multiplied by zcurrency.zrate only
 * when it is positive, the POI has a booking id above 0 and the guide SKU is one of two hard-coded
 * values. Both methods use -1 for "no price". queryTopPrice returns the single highest price,
 * while loadPriceCategories returns every named category in display order.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.ArrayList;

public final class PoiPriceCategory {
	/**
	 * Set only by loadPriceCategories from the translated or base category name.
	 */
	private String name;
	/**
	 * Either the possibly converted price or -1 when the column was NULL.
	 */
	private double price;

	public final double getPrice() {
		return price;
	}

	public final String getName() {
		return name;
	}

	/**
	 * The result is never null; it is empty when no row matches or the query throws. Rows are
	 * sorted by zprice ascending when the POI is bookable or the effective sort key has zascend
	 * above 0, and by -zprice otherwise. For prices 10, 30 and 20 the descending case sorts keys
	 * -10, -30, -20 as -30, -20, -10, so the list reads 30, 20, 10.
	 */
	public static ArrayList<PoiPriceCategory> loadPriceCategories(final Database db, final int id) {
		Cursor cursor = null;
		final ArrayList<PoiPriceCategory> pricecategories = new ArrayList<>();
		try {
			// Bookable POIs in some guides store prices in a foreign currency and are converted with the city rate
			cursor = db
					.rawQuery(" "
							+ "SELECT  CASE WHEN  zpoipricecategory.zprice>0 AND "
							+ "ZPOI.zbookingid>0 AND (zguide.zsku='budapest' OR "
							+ "zguide.zsku='prague') THEN zpoipricecategory.zprice*zcurrency.zrate ELSE "
							+ "zpoipricecategory.zprice END ,"
							+ "zpoipricecategory.zidmtrip , "
							+ PoiQueries.coalesceColumns("POIPRICETRANSLATION.ZNAME", "ZPRICECATEGORY.ZNAME")
							+ ", zpoipricecategory.zpricecategory , "
							+ "zsubject.ztype , "
							+ "zcity.ZSKU "
							+ " FROM zguide  left join ZPRICECATEGORYCONFITEM on ZPRICECATEGORYCONFITEM.ZPRICECATEGORYCONF =zguide.ZPRICECATEGORYCONF LEFT JOIN ZPRICECATEGORY ON ZPRICECATEGORY.ZIDMTRIP=ZPRICECATEGORYCONFITEM.ZPRICECATEGORY  "
							+ " left join zpoipricecategory on zpoipricecategory.ZPRICECATEGORY =ZPRICECATEGORY.zidmtrip "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
							+ " left join ZLANGUAGE LANGUAGE on case when  ( "
							+ "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
							+ " ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
							+ " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
							+ " LEFT JOIN ZPOI ON zpoi.zcity=zcity.zidmtrip "
							+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
							+ SqlFragments.joinCity("zpoi.zcity")
							+ " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF  AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF  AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1  LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY end AND zsortkey.ZSORTKEY='price' "
							+ " left join ZTRANSLATION POIPRICETRANSLATION on POIPRICETRANSLATION.ZMODELTYPE='price_category' and POIPRICETRANSLATION.zlanguage=LANGUAGE.ZCODE and zpoipricecategory.zpricecategory = POIPRICETRANSLATION.ZMODELID "
							+ "WHERE zguide.zisselected=1  and ZPOIpricecategory.ZPOI= " + id
							+ " AND ZPOI.zidmtrip=ZPOIpricecategory.ZPOI  "
							+ "order by  CASE WHEN ZPOI.zbookingid>0 OR ( CASE WHEN SUBJECTSORTKEYCONFITEM.zidmtrip>0 THEN SUBJECTSORTKEYCONFITEM.zascend ELSE SORTKEYCONFITEMDEFAULT.zascend end)>0 THEN zpoipricecategory.zprice  ELSE -zpoipricecategory.zprice  END ",
							null);
			// Column 2 is the name built by PoiQueries.coalesceColumns from the translation and
			// the base category name.
			while (cursor != null && cursor.moveToNext()) {
				final String categoryName = cursor.getString(2);
				// Categories with an empty name are dropped rather than shown without a label.
				if (CommonUtils.isEmpty(categoryName)) {
					continue;
				}
				final PoiPriceCategory PriceCategory = new PoiPriceCategory();
				// -1 marks a category without a price
				if (cursor.getString(0) != null) {
					PriceCategory.price = cursor.getDouble(0);
				} else {
					PriceCategory.price = -1;
				}
				PriceCategory.name = categoryName;
				pricecategories.add(PriceCategory);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return pricecategories;
	}

	/**
	 * Sorting uses the raw zprice, so the top row is picked before any rate conversion, although
	 * the value returned may be converted. The method returns -1 when there is no row, the price
	 * is NULL or the query fails.
	 */
	public static double queryTopPrice(final Database db, final int id) {
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(" "
							+ "SELECT  CASE WHEN zpoipricecategory.zprice>0  "
							+ "AND ZPOI.zbookingid>0  AND (zguide.zsku='budapest'  "
							+ "OR zguide.zsku='prague')  THEN zpoipricecategory.zprice*zcurrency.zrate  "
							+ "ELSE zpoipricecategory.zprice END  FROM zpoipricecategory  "
							+ "LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN zcity ON "
							+ "zcity.zguide=zguide.zidmtrip  LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency  "
							+ "LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZPOIpricecategory.ZPOI  WHERE  ZPOIpricecategory.ZPOI= "
							+ id + " order by zpoipricecategory.zprice  DESC limit 1", null);
			// Only the first row is read, because the query is limited to one row.
			if (cursor != null && cursor.moveToNext()) {
				if (cursor.getString(0) != null) {
					return cursor.getDouble(0);
				} else {
					return -1;
				}
			}

		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}
}
