/*
 * Recomputes the active flags of subjects, ancillaries and article categories for the guide
 * identified by sku, then shows or hides that guide's POIs to match. The work runs as a fixed
 * sequence of separately committed transactions: reset flags, re-activate items listed in
 * ZACTIVEITEM for the main voyage, deactivate subjects whose ancillary stayed inactive, copy
 * affiliate ids, and finally update ZPOI.zhidden per ancillary. Each step reads flags written by
 * the steps before it, so the order matters. loadSubjectIds reads the resulting subject ids back,
 * either as currently flagged or as derived from active items.
 */
package com.velbevik.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.Database;
import com.velbevik.dao.entity.ActiveItemEntity;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.ArrayList;

public final class ActiveItemsUpdater {

	/**
	 * Returns true once every phase has run and false if any phase before the POI loop throws.
	 * Phases already committed stay committed, so a failure leaves earlier flag changes in place.
	 */
	public static boolean refreshActiveItems(String sku, Database mSQLite) {
		new EmptyHolder('\0');
		// Tracks whether a transaction is open, so the outer catch ends only one that was actually
		// begun.
		boolean transactionOpen = false;

		try {
			mSQLite.beginTransaction();
			transactionOpen = true;

			// These two calls run inside the first transaction, so they commit together with the
			// resets below.
			BoundingBox.markCityMain(sku, "city_area", mSQLite);
			BoundingBox.markCityMain(sku, "city", mSQLite);

			// Deactivates this guide's configured subjects only when a main voyage exists with a
			// positive zidmtrip. With no main voyage, subject flags are left as they are.
			mSQLite.execSql("update zsubject set zisactive=0 where zisactive=1  and zsubject.zidmtrip in (select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on "
					+ "ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ifnull((select zidmtrip from zvoyage where "
					+ "zismain=1),-1) > 0  and  ZGUIDE.zsku=" + DatabaseUtils.sqlEscapeString(sku) + "  )");

			// Unlike the subject reset, these two resets clear every ancillary and article
			// category, whatever the sku.
			mSQLite.execSql("update zAncillary set zisactive=0 where zisactive=1 ");

			mSQLite.execSql("update ZArticleCategory set ZISACTIVE=0 where ZISACTIVE=1 ");

			mSQLite.setTransactionSuccessful();

			mSQLite.endTransaction();
			transactionOpen = false;

			mSQLite.beginTransaction();
			transactionOpen = true;

			// Re-activates ancillaries listed as active items of a single main voyage (LIMIT 1).
			// With no main voyage the subquery is empty and all ancillaries stay inactive.
			mSQLite.execSql(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select "
					+ "zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='" + ActiveItemEntity.ancillaryTypeName
					+ "' )");

			mSQLite.execSql(" update ZSUBJECT set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select "
					+ "zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='" + ActiveItemEntity.subjectTypeName
					+ "')");

			mSQLite.execSql("update ZArticleCategory set ZISACTIVE=1 WHERE ZIDMTRIP IN (select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN (select "
					+ "zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='" + ActiveItemEntity.articleCategoryTypeName
					+ "')");

			mSQLite.setTransactionSuccessful();

			mSQLite.endTransaction();
			transactionOpen = false;

			mSQLite.beginTransaction();
			transactionOpen = true;

			// Must run after the ancillary re-activation above. For example, a guide subject with
			// ZANCILLARY=7, where ancillary 7 stayed at 0, becomes inactive. Subjects with
			// ZANCILLARY 0 or null are untouched.
			mSQLite.execSql("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 and ZANCILLARY>0  AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1) and "
					+ "zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF   "
					+ "left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku="
					+ DatabaseUtils.sqlEscapeString(sku) + "  )");

			mSQLite.setTransactionSuccessful();

			mSQLite.endTransaction();
			transactionOpen = false;

			mSQLite.beginTransaction();
			transactionOpen = true;
			// Updates every ancillary row. A row with no matching ancillary active item gets NULL
			// in both affiliate columns, because the scalar subqueries return nothing.
			mSQLite.execSql("update zancillary set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where "
					+ "zvoyage.zismain=1 limit 1) and zactiveitemtype='" + ActiveItemEntity.ancillaryTypeName + "' and zancillary.zidmtrip=zactiveitem.zidmtrip ), "
					+ "ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and "
					+ "zactiveitemtype='" + ActiveItemEntity.ancillaryTypeName + "' and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
			mSQLite.setTransactionSuccessful();
			mSQLite.endTransaction();
			transactionOpen = false;

			Cursor cursor = null;
			// The POI phase has its own transaction. Errors are only logged and the finally still
			// marks it successful, so updates made before the error are kept and the method still
			// returns true.
			try {
				mSQLite.beginTransaction();

				// Lists the ancillaries whose source type appears in this guide's source
				// configuration; only positive source types are included.
				String selectSql = " SELECT zancillary.zisactive , zancillary.zidmtrip FROM zancillary  LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype "
						+ "LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF WHERE zguide.zsku=? AND zancillary.zsourcetype>0 ";

				cursor = mSQLite.rawQuery(selectSql, new String[]{sku});

				// Shows or hides the POIs of each ancillary source according to its active state
				while (cursor != null && cursor.moveToNext()) {

					boolean activeState = cursor.getInt(0) == 1;

					// Only POIs in this guide's cities, with an active subject and a source
					// reached through this ancillary, are touched. Active sets zhidden=0 on POIs
					// currently at 1; inactive sets zhidden=1 on POIs at 0, null or empty.
					String updateSql = "update ZPOI set zhidden=" + (activeState ? "0" : "1") + " WHERE ZPOI.z_pk in ( SELECT distinct ZPOI.z_pk FROM zguide left join zcity city on "
							+ "city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN zsource ON "
							+ "(ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip)  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON "
							+ "zancillary.zidmtrip=zsourcetype.zancillary LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zsourcetype.zidmtrip  WHERE  zguide.zsku=" + DatabaseUtils.sqlEscapeString(sku)
							+ " AND zsubject.zisactive=1  AND ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF  AND zancillary.zidmtrip=" + cursor.getInt(1) + " AND  ( ZPOI.zhidden="
							+ (activeState ? "1" : "0 OR ifnull( ZPOI.zhidden , '') = '' ") + "))";

					mSQLite.execSql(updateSql);

				}
			} catch (Exception e) {
				AppUtils.logException( e , false );
			} finally {
				AppUtils.closeCursor( cursor );
				mSQLite.setTransactionSuccessful();
				mSQLite.endTransaction();
			}

			return true;
		} catch (Throwable t) {
			// The open transaction is ended without being marked successful, so only that phase's
			// changes are dropped.
			AppUtils.logException( t , false );
			if (transactionOpen) {
				mSQLite.endTransaction();
			}
		}

		return false;
	}


	/**
	 * Returns the subject ids found, or the ids read before an error (possibly none), which is
	 * logged. The true branch reads the current flags. The false branch derives ids from the main
	 * voyage's active items, falling back to the flags when no main voyage exists.
	 */
	public static ArrayList<Integer> loadSubjectIds(Database db, String sku, boolean keepActiveStateUnchanged) {


		ArrayList<Integer> subjectIds = new ArrayList<>();

		Cursor cursor = null;

		try {
			if (keepActiveStateUnchanged) {
				String unchangedSql = " select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  "
						+ "left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku=? and zsubject.zisactive=1 ";
				cursor = db.rawQuery(unchangedSql, new String[]{sku});
			} else {
				// Keeps active subject items of the main voyage, minus any subject named in ZDATA
				// by an inactive subject item of that voyage.
				String activeItemsSql = " SELECT ZSUBJECTCONFITEM.zsubject  FROM ZACTIVEITEM  LEFT JOIN zvoyage ON zvoyage.zismain=1  LEFT JOIN zguide ON zguide.zsku=?"
						+ "  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP  WHERE "
						+ "ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip  AND ZACTIVEITEM.ZISACTIVE=1  AND ZACTIVEITEM.ZACTIVEITEMTYPE='" + ActiveItemEntity.subjectTypeName
						+ "'  AND ZSUBJECTCONFITEM.zsubject not in  ( SELECT ZACTIVEITEM.ZDATA  FROM ZACTIVEITEM  WHERE ifnull(ZACTIVEITEM.ZDATA,'')!=''  AND ZVOYAGEID =zvoyage.zidmtrip  "
						+ "AND ZISACTIVE=0  AND ZACTIVEITEMTYPE='" + ActiveItemEntity.subjectTypeName + "')";

				// Yields rows only when no main voyage exists, because the ifnull turns the
				// missing id into -1.
				String defaultItemsSql = " select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  "
						+ "left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where  ifnull((select zidmtrip from zvoyage where zismain=1),-1) ==-1 and ZGUIDE.zsku=?"
						+ " and zsubject.zisactive=1 ";

				// The union removes duplicate ids, and the two placeholders are both bound to sku.
				cursor = db.rawQuery(activeItemsSql + " union " + defaultItemsSql, new String[]{sku, sku});
			}

			while (cursor != null && cursor.moveToNext()) {
				subjectIds.add(cursor.getInt(0));
			}


		} catch (Exception e) {
			AppUtils.logException( e , false );
		} finally {
			AppUtils.closeCursor( cursor );
		}

		return subjectIds;
	}
}
