/*
 * Runs raw SQL through the given dao to find reviewable points of interest linked to the main
 * voyage (zismain=1) and to check whether the current user has reviewed them. The user's id comes
 * from AppSettings and is written into each review join, so only that user's review rows can
 * match. A POI is tied to a review or visit by its share id or its trip id, whichever is above
 * zero. Two queries also pick a display name: a translation in the user language if any language
 * row has ZUSERLANGUAGE=1, otherwise the guide's default language, falling back to zpoi.zname.
 * Failures are logged and reported as null or false.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Date;

/**
 * Méthodes simplifiées pour répondre à certains cas de reviews
 */
public final class ReviewQueries {


	/**
	 * Retourne le nom et la review de l'utilisateur courant pour un POI reviewable
	 * 
	 * @param dao
	 *            la dao à utiliser pour la requête
	 * @param poiId
	 *            la valeur de z_pk du poi
	 * @return <ul>
	 *         <li>ZA_ZNAME_TRADUCTION<br/>
	 *         (sera null si le poi n'existe pas)</li>
	 *         <li>ZA_ZIDSHARE</li>
	 *         <li>ZA_ZRATING</li>
	 *         <li>ZA_USER_REVIEW</li>
	 *         <li>ZR_ZIDSHARE</li>
	 *         </ul>
	 *         ou null si une erreur est survenue
	 */
	public static Cursor queryReviewPoi(MtripDao dao, int poiId) {

		// The caller owns the returned cursor and must close it; an exception here is logged and
		// turns into a null return instead.
		try {

			// Because every join is a left join, a reviewable POI with no review still yields a
			// row, with null in the review columns; the result is empty when poiId matches no z_pk
			// or the POI's zreviewable is not 1.
			return
			//
			dao.rawQuery(
					"select "//
							+ "coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION,"//
							+ "zpoi.zidshare as ZA_ZIDSHARE, zpoi.zidmtrip as ZA_ZIDMTRIP,"//

							+ "ZUserReview.zrating as ZA_ZRATING,"//
							+ "ZUserReview.ztext as ZA_USER_REVIEW "//
							+ ",ZUSERREVIEW.ZUSERID as ZR_ZIDSHARE" //
							+ " from zpoi " //
							+ " left join zvoyage" //
							+ " on zvoyage.zismain=1 " //
							+ " left join ZUserReview" //
							+ " on zvoyage.zidmtrip=ZUserReview.zvoyageid "//
							+ "and ZUserReview.ZUSERID=" + AppSettings.getInstance(dao.context).getUser(dao.context).id//
							+ " and ( ZPOI.ZIDSHARE>0 "//
							+ "and ZUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE"//
							+ " or ZPOI.ZIDMTRIP>0 and ZUserReview.ZPOI=ZPOI.ZIDMTRIP) " //
							+ " left join zcity" //
							+ " on zcity.zidmtrip=zpoi.zcity " //
							+ " left join zguide"//
							+ " on zcity.zguide=zguide.zidmtrip "//
							+ " left join ZLANGUAGECONFITEM" //
							+ " on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " //
							+ " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "//
							+ " left join ZLANGUAGE LANGUAGEDEFAULT" //
							+ " on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " //
							+ " left join ZLANGUAGE LANGUAGE" //
							+ " on case " //
							+ " when " //
							+ " (select ZUSERLANGUAGE " //
							+ " from zlanguage " //
							+ " where ZUSERLANGUAGE=1 " //
							+ " limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 " //
							+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " //
							+ " end " //
							+ " left join ZTRANSLATION POITRANSLATION" //
							+ " on POITRANSLATION.zlanguage=LANGUAGE.ZCODE " //
							+ "and POITRANSLATION.ZMODELTYPE='poi' " //
							+ "and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) " //
							+ " where "  //
							+ " zpoi.z_pk=" + poiId + " and ZPOI.zreviewable=1 " //
					,
					(String[]) null);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		// Reached only after an exception, so callers must null-check before reading the cursor.
		return null;
	}




	/**
	 * Permet de savoir s'il y a au moins une activité visitée sans review
	 * 
	 * @return true s'il y a au moins une réponse
	 */
	public static boolean hasUnreviewedVisit(MtripDao dao) {
		// Declared outside the try so the finally block can close it even when the query throws.
		Cursor c = null;
		try {
			//On fait une requête pour voir s'il y a au moins une activité visitée sans review
			VoyageMenu voyageMenu = VoyageQueries.loadMainVoyage(MtripDao.getInstance(dao.context));
			if (voyageMenu == null)
				return false;
			Date[] dates = voyageMenu.dates;
			if (dates == null)
				return false;
			// The check only runs while the current date lies between the voyage's first and
			// second dates as judged by CommonUtils.isBetween; outside that window false is
			// returned without querying.
			if (false == CommonUtils.isBetween(dates[0], dates[1], new Date()))
				return false;

			// Follows main voyage to its main trip by zidshare, then to that trip's visits and
			// their POIs; a POI counts as unreviewed when its review text is null or empty and its
			// review zidshare is null or below 1, e.g. a local draft with zidshare 0. The limit 1
			// is there because only existence matters.
			c = dao.rawQuery(//
					" select zpoi.z_pk " //
							+ " from zvoyage " //
							+ "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip" //
							+ "  left join zvisit on zvisit.ztrip=ztrip.z_pk" //
							+ "  left join zpoi" //
							+ " on (zvisit.zpoiidshare>0" //
							+ " and zpoi.zidshare=zvisit.zpoiidshare " //
							+ " or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) " //
							+ "  left join zUserReview" //
							+ " on zvoyage.zidmtrip=zUserReview.zvoyageid" //
							+ "  and ZUserReview.ZUSERID=" + AppSettings.getInstance(dao.context).getUser(dao.context).id//
							+ " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE" //
							+ " or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "//
							+ " where zvoyage.zismain = 1   "//
							+ " and ZPOI.zreviewable=1"//
							+ " and ifnull(zUserReview.ztext,'')=='' "//
							+ " and (zUserReview.zidshare <1 or zUserReview.zidshare is null )" //
							+ " limit 1 " //
					, (String[]) null);
			// True needs the first row's z_pk to be above zero; an empty cursor falls through to
			// the false at the end.
			if (c != null && c.moveToFirst())
				return c.getInt(0) > 0;

		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			// Runs on every path, including the early return from inside the try.
			AppUtils.closeCursor(c);
		}
		return false;
	}

	/**
	 * Appelez cette fonction pour obtenir la liste des POI pouvant faire l'objet d'une review
	 */
	public static Cursor getUnreviewedPois(MtripDao dao) {
		try {
			// Uses the same visit and review rules as hasUnreviewedVisit but skips the voyage date
			// check, so it can list POIs outside the trip dates. z_pk is aliased as _id, the
			// column Android cursor adapters look for. The group by merges duplicate rows for a
			// POI visited several times or matched by several translations, and the list is sorted
			// by the chosen name. The caller must close the cursor.
			return dao.rawQuery(//
					"select zpoi.z_pk as _id, coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION from zvoyage " //
							+ "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip" //
							+ "  left join zvisit on zvisit.ztrip=ztrip.z_pk" //
							+ "  left join zpoi" //
							+ " on (zvisit.zpoiidshare>0" //
							+ " and zpoi.zidshare=zvisit.zpoiidshare" //
							+ " or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi )" //
							+ "  left join zUserReview" //
							+ " on zvoyage.zidmtrip=zUserReview.zvoyageid" //
							+ " and ZUserReview.ZUSERID=" + AppSettings.getInstance(dao.context).getUser(dao.context).id//
							+ " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE" //
							+ " or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "//
							+ " left join zcity" //
							+ " on zcity.zidmtrip=zpoi.zcity " //
							+ " left join zguide"//
							+ " on zcity.zguide=zguide.zidmtrip "//
							+ " left join ZLANGUAGECONFITEM" //
							+ " on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " //
							+ " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "//
							+ " left join ZLANGUAGE LANGUAGEDEFAULT" //
							+ " on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " //
							+ " left join ZLANGUAGE LANGUAGE" //
							+ " on case " //
							+ " when " //
							+ " (select ZUSERLANGUAGE " //
							+ " from zlanguage " //
							+ " where ZUSERLANGUAGE=1 " //
							+ " limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 " //
							+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " //
							+ " end " //
							+ " left join ZTRANSLATION POITRANSLATION" //
							+ " on POITRANSLATION.zlanguage=LANGUAGE.ZCODE " //
							+ "and POITRANSLATION.ZMODELTYPE='poi' " //
							+ "and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) " //
							+ " where zvoyage.zismain = 1   "//
							+ " and ZPOI.zreviewable=1"//
							+ " and ifnull(zUserReview.ztext,'')=='' "//
							+ " and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) " //
							+ " group by _id " //
							+ " order by ZA_ZNAME_TRADUCTION" //
					, (String[]) null);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		// Null here means the query failed and was logged, which is different from an empty
		// cursor.
		return null;
	}

}
