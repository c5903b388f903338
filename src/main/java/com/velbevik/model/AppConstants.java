/*
 * Reads and writes the ZDESTINATIONS rows of the main voyage (zvoyage.zismain=1) with raw SQL. The
 * read side builds the itinerary cursor, finds the next departure, lists check-in links and
 * downloadable guides, and picks the travel the planner works on. The write side turns a voyage's
 * JSON into rows: saveVoyageDestinations writes one row per day of a guide destination,
 * saveTransport and saveCruise write one row per leg, and the private helpers add accommodations,
 * translations and suggested POIs. The writers share the caller's ContentValues, so keys left by
 * one put carry into the next insert until a helper clears them. Most methods catch and log their
 * own errors and then return null, false or a default.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Spanned;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.travel.TravelInfo;
import com.velbevik.model.travel.TravelSelection;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.web.WebHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the methods keep no state between calls besides what they write to
 * the database and to AppSettings.
 */
public final class AppConstants {

	public static int G_VERSION = 4;

	public static void init() {
	}

	/**
	 * Returns an open cursor over the itinerary of the main voyage, one row per group of
	 * destination rows, in display order. The caller closes it. Any Throwable, including one
	 * thrown while the SQL is being built, is logged and gives null.
	 */
	public static Cursor queryDestinations(Database database) {
		try {
			// The user id is concatenated into the group-info subquery, where a group owned by
			// this user is picked when the voyage has no group of its own.
			int userId = AppSettings.getInstance(database.context).getUser(database.context).id;
			// The whole select is wrapped in "select * from ( ... )" so the outer GROUP BY and
			// ORDER BY can refer to the column aliases such as ZDS_ZDAY, _id and max_day.
			StringBuilder builder = new StringBuilder(" select * from ( ");
			// Several columns pack many fields into one text value: fields are joined with
			// '---###---' and list entries with '_#_', and the reader splits them in that order.
			// ZDS_ZNAME prefers the POI translation, then the user-POI translation, then the
			// destination translation, and falls back to ZGUIDENAME. ZANCIDA picks one ancillary
			// subquery: the airport transfer for a timed, visible flight, otherwise accommodation
			// for non-organized trips, otherwise cruise activities, and null when no case matches.
			// max_day is the integer day span plus one; for example, a 172800000 ms span gives 2 +
			// 1 = 3.
			builder.append(" select ").append(PoiQueries.joinColumns(new String[] {
			"ZDESTINATIONS.z_pk as _id",
			"coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
			"ZDESTINATIONS.zstartdate as zdestinations_zstartdate",
			"ZDESTINATIONS.zenddate as ZDESTINATIONS_zenddate",
			"ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
			"ZDESTINATIONS.zguidesku as ZGUIDE_SKU",
			"zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
			"ZDESTINATIONS.ZARRIVAL_CITY",
			"ZDESTINATIONS.ZDEPARTURE_CITY",
			"ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
			" case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
			"ZDESTINATIONS.ZARRIVAL_IATA",
			"ZDESTINATIONS.ZDEPARTURE_IATA",
			"ZDESTINATIONS.ZNAME as ZDS_ZNAME2",
			"ZDESTINATIONS.ZDEPARTURE_HAS_TIME",
			"ZAIRLINECOMPANY.ZURL",
			"ZDESTINATIONS.ZAIRLINE_COMPANY",
			"ZDESTINATIONS.zstartdate_tzr",
			"ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION",
			"ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
			"ZDESTINATIONS.ZUSER_POI as ZUSER_POI",
			"ZDESTINATIONS.zaddress",
			"ZDESTINATIONS.ZVISITS",
			"ZVOYAGE.zhas_acco_checkin",
			"ZDESTINATIONS.zrv_code",
			"ZDESTINATIONS.zrv_phone",
			"ZDESTINATIONS.ZIDLOCAL",
			"ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO",
			"ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
			"ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
			"ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
			"ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
			"ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
			"ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN",
			"ZDESTINATIONS.zidmtrip as ZIDSHARE",
			"ZVOYAGE.zjson as ZZVOYAGEJSON",
			"ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
			"ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE",
			"ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
			"ZDESTINATIONS.ZDAY as ZDS_ZDAY",
			"ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
			" (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
			" ( SELECT VISIT.Z_pk  FROM ZVISIT VISIT LEFT JOIN zpoi poiidshare ON poiidshare.zidshare = VISIT.zpoiidshare  LEFT JOIN zpoi poiidmtrip ON poiidmtrip.zidmtrip = VISIT.ZPOI  LEFT JOIN zpoi poilocal ON poilocal.zidshare = VISIT.ZPOIIDLOCAL  left join zsubject poisharesubject on poisharesubject.zidmtrip=poiidshare.zsubject  left join zsubject poiidmdtripsubject on poiidmdtripsubject.zidmtrip=poiidmtrip.zsubject  left join zsubject poilocalsubject on poilocalsubject.zidmtrip=poilocal.zsubject  WHERE  ztrip.z_pk = VISIT.ztrip AND  VISIT.zdaynumber = ZDESTINATIONS.ZDAY  AND ( poiidshare.z_pk > 0 or poiidmtrip.z_pk > 0 or poilocal.z_pk > 0)  AND (  VISIT.zperiodtype != 7  OR (VISIT.zperiodtype = 7 AND ( VISIT.zorderinperiod > 0  OR ( select description.z_pk from zdescription description where  (  VISIT.zpoiidshare>0  and description.zpoiidshare=VISIT.zpoiidshare  OR  VISIT.ZPOI>0  AND description.ZPOI=VISIT.ZPOI  )  AND ifnull(description.ztexthtml,'')!=''  limit 1 )>0  )  ) )  LIMIT 1  ) AS ZHASVISIT",
			"(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'') ||'---###---'|| ifnull(zpicture.zidmtrip,'-1') || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage=LANGUAGE.ZCODE  AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
			" case when ifnull(ZDESTINATIONS.Ztransport_type, '') == 'Plane'  and ZDESTINATIONS.ZDEPARTURE_HAS_TIME==1  and ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN!=1 and ZDESTINATIONS.zhasbookairport==1  then   "
			+ AncillaryInfo.buildAncillarySubquery("airport_transfer")
			+ "  else (  case when ZDESTINATIONS.zhasacco==1  and zvoyage.ztraveltype!='organized_trip'  and zvoyage.ztraveltype !='organized_trip_2' then  "
			+ AncillaryInfo.buildAncillarySubquery("accommodation")
			+ "   else (  case  when  ifnull(ZDESTINATIONS.Ztransport_type, '') == 'cruise_type'  then     "
			+ AncillaryInfo.buildAncillarySubquery("cruise_tours_activities") + "   end  ) end  ) end as ZANCIDA",
			AncillaryInfo.buildAncillarySubquery("satisfaction_survey") + "  as ZANCIDASATIS",
			VoyageQueries.bookingSubquery(),
			"  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
			" CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN " + " (  SELECT group_concat(DEST.zlatitude || ';' || DEST.zlongitude,':') " + " from zdestinations DEST " + " WHERE  DEST.zvoyageid = zvoyage.zidmtrip " + " AND DEST.zshowindestination=1  "
					+ " AND (DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') != 'cruise_type')  AND ( DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE null  END  as ZDS_ZTRIPGEOPOINT",
					" zdestinations.ZCRUISEID as ZDS_CRUISEID",
					"zdestinations.ZENDTIME as ZDS_ENDTIME",
					"zdestinations.ZSTARTTIME as ZDS_STARTTIME",
					"zdestinations.ZSKPKG as ZDS_ZSKPKG",
					" (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type' ) limit 1 )>0  as ZVOYAGE_HAS_CRUISE",
					" ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
					" ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT",
					" ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
					" case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type' limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
					" ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
					" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
					" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
					" (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
					"zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",

					"ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
					"ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",

					"(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
					" zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE",
					" (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  and DEST.zguidesku not like 'ghost_city' limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE",
					"  (  select  coalesce(ZGROUPINFO.ZNAME,'')   || '---###---'  || coalesce(ZGROUPINFO.ZGROUPID,'')  || '---###---'  || coalesce(ZGROUPINFO.zpicture_big,'')  || '---###---'  || coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%' or ZGROUPINFO.ZGROUPCONTACTS like '%website%' or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' ,'')     from zgroupinfo   where  (zgroupinfo.zgroupid>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser=" + userId + " order by zgroupinfo.zuser desc limit 1  ) as  ZVOYAGE_ZGROUPINFO_DATA"
					}));

			// Left joins keep voyages that have no shown destinations. The ZVISIT join adds one
			// row per day visit with the PlaceCategory.DAY period type, which multiplies the rows;
			// the outer GROUP BY folds them back together.
			builder.append(" from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  AND zvisit.zdaynumber=ZDESTINATIONS.ZDAY  AND zvisit.zperiodtype=" + PlaceCategory.DAY.id);
			// The 'app' guide row supplies the language configuration that the next joins use.
			builder.append(" LEFT JOIN zguide ON zguide.zguidetype='app' ");
			// LANGUAGE resolves to the user's language when that language is one of the app
			// guide's configured languages, and to the guide's default language otherwise. Every
			// translation join below matches on LANGUAGE.ZCODE.
			builder.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
			// Destination names are translated by ZMODELID, which matches the destination's remote
			// id. That id is the ZMODELID that insertTranslation writes.
			builder.append(" LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination' ");
			builder.append(" AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi' ");
			builder.append(" AND DESTINATIONPOITRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi' ");
			builder.append(" AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi ");
			// The airline row is joined only in the chosen language, so ZURL is null when no link
			// exists for that language.
			builder.append(" LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK ");
			builder.append(" AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  ORDER BY  ZDESTINATIONS.z_pk desc , ZVISIT.zorderinperiod desc ) ");

			// Default_new voyages group by the destination's remote id, so the per-day rows of one
			// destination fold into one. For other voyages, plain day rows (ZDAY>0, in a main
			// trip, no transport) group by day number. Any other row, such as a transport,
			// accommodation or cruise, keeps its own group through _id. The second key is the
			// empty transport type for day rows and _id otherwise. Example: two destinations on
			// day 3 become one row, while a flight on day 3 stays separate.
			builder.append(" group by ");
			builder.append(" ");
			builder.append(" CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' ");
			builder.append(" THEN ZDS_ZIDM else ");
			builder.append("CASE WHEN ZDS_ZDAY >0 ");
			builder.append("AND ZDS_ZMAINTRIP>0 ");
			builder.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			builder.append("THEN ZDS_ZDAY else ");
			builder.append("_id end end , ");
			builder.append("CASE ");
			builder.append("WHEN ZDS_ZDAY >0 ");
			builder.append("AND ZDS_ZMAINTRIP>0 ");
			builder.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			builder.append("THEN ZDS_TRANSPORT_TYPE ");
			builder.append("else _id ");
			builder.append("end  ");

			builder.append(" ");
			builder.append("ORDER BY ");

			// default_new voyages keep their insertion order
			builder.append("CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' ");
			// The case has no else, so rows of other travel types all get null here and are
			// ordered by the keys that follow.
			builder.append("THEN _id ");
			builder.append(" end asc , ");

			// transport on the first day of a trip comes first
			builder.append(" CASE  WHEN ZDS_ZMAINTRIP>0  AND ( ZDS_ZDAY ==1 or ZDS_ZDAY ==0 )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0  else 1  end asc ");
			builder.append(" , ");

			// transport on the last day of a trip
			builder.append(" CASE");
			builder.append("  WHEN ZDS_ZMAINTRIP>0 ");
			// max_day is the voyage's last day number computed in the inner select.
			builder.append(" AND ZDS_ZDAY ==max_day AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0 ");
			// The sort is descending, so a last-day transport (0) sorts after rows with 1 that
			// share the earlier keys.
			builder.append(" else 1  end desc");

			// order the day by day logic
			builder.append(" , CASE ");
			// Rows outside a main trip get null here, and SQLite sorts null before any number in
			// ascending order.
			builder.append("   WHEN ZDS_ZMAINTRIP>0 THEN ZDS_ZDAY end  asc ");

			builder.append(" ,");
			// organized_trip_2: intermediate transports by start date
			builder.append(" CASE  WHEN ZDS_ZMAINTRIP>0 and ZVOYAGE_ZTRAVELTYPE=='organized_trip_2'  AND ZDS_ZDAY !=max_day  AND ZDS_ZDAY !=1  AND ifnull(ZDS_TRANSPORT_TYPE,'')!=''  THEN zdestinations_zstartdate  else 0  end ");
			builder.append(" asc , ");

			// Plain day rows of a main trip are ordered by newest _id first; other rows get null
			// and leave the order to the next key.
			builder.append(" CASE  WHEN ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'') =='' THEN  _id end desc ");

			// Rows not attached to a main trip keep their insertion order.
			builder.append(" , CASE  WHEN ZDS_ZMAINTRIP<1 THEN  _id end asc ");

			String query = builder.toString();

			// The cursor is returned still open; closing it falls to the caller.
			return database.rawQuery(query, null);
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}

		return null;
	}

	/**
	 * Returns the start time in ms of the main-voyage row (cruise rows excluded) that starts
	 * between now and now plus hoursWindow() hours and is nearest to now. When no row matches,
	 * when the start is below 1, or on failure, it returns endOfTodayMillis().
	 */
	public static long getNextDestinationTime(Database database) {
		Cursor c = null;
		try {
			StringBuilder b = new StringBuilder();
			b.append(" select ");
			b.append(" zdestinations.z_pk as _id ");
			b.append(" , zdestinations.ZSTARTTIME as ZDS_STARTTIME");
			b.append(", ZDESTINATIONS.zstartdate as zdestinations_zstartdate");
			// NOW_TIME is the current Unix time in seconds; zstartdate is in ms, which is why the
			// filters below divide it by 1000.
			b.append(" , abs(strftime('%s',datetime('now' ))) as NOW_TIME");
			b.append(" , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE ,");
			b.append(" ZDESTINATIONS.zidmtrip as ZDS_ZIDM ,");
			b.append(" ZDESTINATIONS.ZDAY as ZDS_ZDAY ,");
			b.append(" ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP ,");
			b.append(" ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE");
			b.append(" from zvoyage");
			b.append(" left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip ");

			b.append(" where  zvoyage.zismain=1");
			// SQLite lets the WHERE clause refer to the NOW_TIME result alias.
			b.append(" and zdestinations.zstartdate/1000>=NOW_TIME");
			// The upper bound is now plus hoursWindow() hours; the number is concatenated into the
			// datetime modifier, e.g. '+3 hours'.
			b.append(" and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"+hoursWindow()+" hours')))");
			b.append(" AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'");
			// The grouping matches queryDestinations, so the candidates are the same rows the
			// itinerary shows.
			b.append(" group by ");
			b.append(" ");
			b.append(" CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' ");
			b.append(" THEN ZDS_ZIDM");
			b.append(" else ");
			b.append("CASE WHEN ZDS_ZDAY >0 ");
			b.append("AND ZDS_ZMAINTRIP>0 ");
			b.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			b.append("THEN ZDS_ZDAY else ");
			b.append("_id end end , ");
			b.append("CASE ");
			b.append("WHEN ZDS_ZDAY >0 ");
			b.append("AND ZDS_ZMAINTRIP>0 ");
			b.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			b.append("THEN ZDS_TRANSPORT_TYPE ");
			b.append("else _id ");
			b.append("end  ");

			b.append(" order by ");
			// The start is converted to seconds and back through datetime so both sides of the
			// difference are in seconds; LIMIT 1 keeps only the closest row.
			b.append(" abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') ))");
			b.append(" asc");
			b.append(" limit 1 ");

			String raw = b.toString();

			c = database.rawQuery(raw, null);
			if (c != null) {
				if (c.moveToFirst()) {
					long millis = c.getLong(c.getColumnIndex("zdestinations_zstartdate"));
					// A missing or non-positive start date is treated like no match.
					if (millis < 1) {
						return endOfTodayMillis();
					}
					return millis;
				}
			}

		} catch (Exception error) {
			AppUtils.logException(error, false);
		} finally {
			// The cursor is closed here on every path, including the early returns inside the try.
			AppUtils.closeQuietly(c);
		}
		return endOfTodayMillis();
	}

	/**
	 * Returns the current time rounded up by CommonUtils.ceilToDayMillis; the Calendar only stores
	 * that value and hands it back.
	 */
	private static long endOfTodayMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(CommonUtils.ceilToDayMillis(calendar.getTimeInMillis()));
		return calendar.getTimeInMillis();
	}

	// hours left until the end of the day, a full day when none are left
	private static long hoursWindow() {
		// Math.abs makes the count positive whichever way hoursBetween orders its arguments.
		// Example: if it reports 2 hours to the day's end, the window is 2, and a result of 0
		// becomes 24.
		long hours = Math.abs(CommonUtils.hoursBetween(System.currentTimeMillis(), CommonUtils.ceilToDayMillis(System.currentTimeMillis())));
		return hours < 1L ? 24L : hours;
	}

	/**
	 * Returns the 1-based day of the cruise on which currentTime falls, counted from
	 * ZDS_CRUISE_START_DATE. queryDestinations fills that column for cruise stops only. The stored
	 * value is first converted from local to GMT. Example: a cruise starting 10 March, with
	 * currentTime on 12 March, gives 2 days of difference, so day 3; the same calendar day gives
	 * day 1.
	 */
	public static int cruiseDayNumber(Cursor c, long currentTime) {
		long millis = CommonUtils.localToGmt(c.getLong(c.getColumnIndex("ZDS_CRUISE_START_DATE")));
		// Both times are cut to the start of their day before subtracting, so the time of day does
		// not shift the count; round absorbs the hour gained or lost at a DST change.
		int differenceInDays = (int) Math.round(((CommonUtils.startOfDayMillis(currentTime)) - (CommonUtils.startOfDayMillis(millis))) / 1000D / 60D / 60D / 24D);
		return differenceInDays + 1;
	}

	/**
	 * Runs the same selection as getNextDestinationTime but returns the nearest row's ZSTARTTIME
	 * text. Null is returned when there is no row, the text is blank, or the query fails.
	 */
	public static String findArrivingSoonStartTime(Database database) {
		Cursor c = null;
		try {
			StringBuilder b = new StringBuilder();
			b.append(" select ");
			b.append(" zdestinations.z_pk as _id ");
			b.append(" , zdestinations.ZSTARTTIME as ZDS_STARTTIME");
			b.append(", ZDESTINATIONS.zstartdate as zdestinations_zstartdate");
			b.append(" , abs(strftime('%s',datetime('now' ))) as NOW_TIME");
			b.append(" , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE ,");
			b.append(" ZDESTINATIONS.zidmtrip as ZDS_ZIDM ,");
			b.append(" ZDESTINATIONS.ZDAY as ZDS_ZDAY ,");
			b.append(" ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP ,");
			b.append(" ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE");
			b.append(" from zvoyage");
			b.append(" left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip");
			b.append(" where  zvoyage.zismain=1");
			b.append(" AND zdestinations.zstartdate/1000>=NOW_TIME");
			b.append(" AND zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"+hoursWindow()+" hours')))");
			b.append(" AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'");
			b.append(" group by ");
			b.append(" ");
			b.append(" CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' ");
			b.append(" THEN ZDS_ZIDM");
			b.append(" else ");
			b.append("CASE WHEN ZDS_ZDAY >0 ");
			b.append("AND ZDS_ZMAINTRIP>0 ");
			b.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			b.append("THEN ZDS_ZDAY else ");
			b.append("_id end end , ");
			b.append("CASE WHEN ZDS_ZDAY >0 ");
			b.append("AND ZDS_ZMAINTRIP>0 ");
			b.append("AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' ");
			b.append("THEN ZDS_TRANSPORT_TYPE ");
			b.append("else _id ");
			b.append("end  ");
			b.append(" order by ");
			b.append(" abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') ))");
			b.append(" asc");
			b.append(" limit 1 ");

			String raw = b.toString();

			c = database.rawQuery(raw, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String s = c.getString(c.getColumnIndex("ZDS_STARTTIME"));
					if (!CommonUtils.isBlank(s)) {
						return s;
					}
				}
			}
		} catch (Exception error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return null;
	}

	/**
	 * Packs the user-selected guides into one guide list in the four-field format (sku, name, id,
	 * '-1' for the departure IATA). fromSelectedGuides is set before the query, so it stays true
	 * even if the query fails.
	 */
	public static TravelInfo getSelectedGuidesInfo(Database database) {
		TravelInfo info = new TravelInfo();
		Cursor c = null;
		try {
			info.fromSelectedGuides = true;
			// An aggregate with no GROUP BY yields exactly one row, so moveToFirst succeeds even
			// with nothing selected. In that case guideList is null while empty is still false;
			// getCurrentTravelItem guards this with isBlank.
			c = database.rawQuery(" select group_concat( zguide. zsku  ||'---###---' || zguide.zname  || '---###---' || zguide.zidmtrip  || '---###---' || '-1','_#_') from zguide where zguide.zisselected=1 ", null);
			if (c != null) {
				if (c.moveToFirst()) {
					info.guideList = c.getString(0);
					info.empty = false;
					return info;
				}
			}
		} catch (Exception error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		// Reached only when the query throws, since the aggregate row is otherwise always present.
		return null;
	}

	/**
	 * Builds an HTML line such as "ARRIVING <b-wrapped time>  DEPARTING <b-wrapped time>" from the
	 * row's start and end time texts. A blank part is left out. Two non-breaking spaces separate
	 * the parts only when both are present. When both are blank the result is empty.
	 */
	public static Spanned formatArrivalDeparture(Cursor cursor, Context context) {
		String startDest = cursor.getString(cursor.getColumnIndex("ZDS_STARTTIME"));
		String endDest = cursor.getString(cursor.getColumnIndex("ZDS_ENDTIME"));

		StringBuilder builder = new StringBuilder();
		boolean hasArrivalTime = false;
		if (!CommonUtils.isBlank(startDest)) {
			hasArrivalTime = true;
			builder.append(context.getString(R.string.Arriving).toUpperCase());
			builder.append(" ");
			builder.append(WebHelper.strong(startDest));
		}

		if (!CommonUtils.isBlank(endDest)) {
			if (hasArrivalTime) {
				builder.append("&nbsp;&nbsp;");
			}
			builder.append(context.getString(R.string.Departing).toUpperCase());
			builder.append(" ");
			builder.append(WebHelper.strong(endDest));
		}

		return AppUtils.toSpanned(builder.toString());
	}

	/**
	 * Uses params[0] as the label only when the array has at least two entries and the first is
	 * non-blank; otherwise it builds the localized "Day N". Example: {"Rome","x"} with day 2 gives
	 * "Rome", while {"Rome"} gives "Day 2".
	 */
	public static String dayLabel(String[] params, int day, Context ctx) {
		StringBuilder b = new StringBuilder();
		if (params.length > 1) {
			if (!CommonUtils.isBlank(params[0])) {
				b.append(params[0]);
			} else {
				b.append(String.format("%s %d", ctx.getString(R.string.Day), day));
			}
		} else {
			b.append(String.format("%s %d", ctx.getString(R.string.Day), day));
		}

		return b.toString();
	}

	/**
	 * Returns an open cursor over the transport rows of the main voyage in insertion order (pk
	 * ascending), each with its airline URL in the chosen language when one exists. A null or
	 * single-space transport type is excluded. Failures give null.
	 */
	public static Cursor queryDestinationsWithJoin(Database database) {
		try {
			final StringBuilder builder = new StringBuilder();
			builder.append(" LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip ");
			builder.append("left join zguide on zguide.zguidetype='app' ");
			builder.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end");
			builder.append(" LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination' AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip");
			builder.append(" left join ZAIRLINECOMPANY on ZAIRLINECOMPANY.zdestinations=ZDESTINATIONS.z_pk ");
			builder.append("AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE ");
			// The non-empty URL test sits in the join condition rather than in the WHERE clause,
			// so a transport with no usable URL still appears, with a null zurl.
			builder.append(" AND ifnull(ZAIRLINECOMPANY.zurl,'')!='' ");

			final String[] columns = { "ZDESTINATIONS.ZARRIVAL_CITY", "ZDESTINATIONS.ZDEPARTURE_CITY", "ZDESTINATIONS.ZAIRLINE_COMPANY", "ZDESTINATIONS.zidmtrip", "ZDESTINATIONS.zstartdate", "ZDESTINATIONS.zenddate", "ZDESTINATIONS.z_pk", "ZDESTINATIONS.zstartdate_tzr",
					"ZAIRLINECOMPANY.zurl", "zvoyage.zidmtrip" };

			return database.queryJoined("ZDESTINATIONS", builder.toString(), columns, "zvoyage.zidmtrip>0" + " AND zvoyage.zismain=1" + " AND ZDESTINATIONS.ZTRANSPORT_TYPE is not null" + " AND ZDESTINATIONS.ZTRANSPORT_TYPE not like ' '", null, "ZDESTINATIONS.z_pk asc");

		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}

		return null;
	}

	/**
	 * Returns the zvisits JSON of the main-voyage row whose remote id is destinationId. A value of
	 * 2 characters or fewer, such as "{}" or "[]", counts as absent and gives null, as does no row
	 * or an error.
	 */
	public static String getVisitsByVoyage(Database database, int destinationId) {
		Cursor c = null;
		try {
			// The id is an int concatenated into the SQL; when several rows share it, the first
			// row the cursor returns is used.
			c = database.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage  left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid " + " WHERE zvoyage.zismain=1  and ZDESTINATIONS.zidmtrip=" + destinationId, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String json = c.getString(0);
					if (json != null && json.length() > 2) {
						return json;
					}
				}
			}
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}

		return null;
	}

	/**
	 * Same as getVisitsByVoyage but for a given voyage id, without requiring the voyage to be the
	 * main one.
	 */
	public static String getVisitsForDestination(Database database, int destinationId, int voyageId) {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT ZDESTINATIONS.zvisits FROM ZDESTINATIONS WHERE ZDESTINATIONS.zidmtrip=" + destinationId + " AND ZDESTINATIONS.ZVOYAGEID=" + voyageId, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String json = c.getString(0);
					if (json != null && json.length() > 2) {
						return json;
					}
				}
			}

		} catch (Throwable error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return null;
	}

	/**
	 * Builds a Trip from the destination row whose remote id is tripIterationId. If no row
	 * matches, the Trip still comes back with only shareId set. Errors are logged and the partly
	 * filled Trip is returned.
	 */
	public static Trip buildTripFromDestination(Database database, int tripIterationId) {
		new EmptyHolder();
		Trip trip = new Trip();
		trip.shareId = tripIterationId;
		Cursor cursor = null;
		try {
			StringBuilder builder = new StringBuilder();
			// This scalar subquery is passed as one of the columns; it yields the guide name
			// translated into the resolved language, exposed as ZGUIDE_ZNAME.
			builder.append(" (SELECT ").append(PoiQueries.coalesceColumns("GUIDETRANSLATION.zname", "zguide.zname")).append(" FROM zguide ");
			builder.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
			builder.append(" left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' ");
			builder.append(" and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE ");
			builder.append(" and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID");
			builder.append(" WHERE zguide.zsku='" + (String) null + "')").append(" as ZGUIDE_ZNAME ");
			String query = builder.toString();

			String[] cols = { "ZDESTINATIONS.z_pk as Z_PK", "ZDESTINATIONS.ZGUIDENAME as ZNAME",
					"(ZDESTINATIONS.zstartdate) as ZSTARTDATE",
					"(ZDESTINATIONS.zenddate) as ZENDDATE",
					"ZDESTINATIONS.zidmtrip as ZIDSHARE",
					"ZDESTINATIONS.ZIDLOCAL as ZIDLOCAL",

					"ZNBDAYS",
					"ZNBHOURS",
					"ZNBMINUTES", query,

					"ZDESTINATIONS.ZCREATEDAT as ZCREATEDAT",
					"ZDESTINATIONS.ZUPDATEDAT as ZUPDATEDAT",
					"ZDESTINATIONS.zguideid as ZGUIDE"
			};
			StringBuilder selection = new StringBuilder();
			selection.append("ZIDMTRIP=").append(tripIterationId);
			// The case gives 1 to non-accommodation rows and sorts them first (desc).
			// Accommodation rows reuse the destination's remote id (see saveAccommodations), so
			// this makes the Trip take its dates and name from the destination row itself.
			cursor = database.query("ZDESTINATIONS", cols, selection.toString(), null, " case when ZISACCOMMODATION==1 then 0 else 1 end desc ");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					trip.setEndDate(cursor.getLong(cursor.getColumnIndex("ZENDDATE")));
					trip.setStartDate(cursor.getLong(cursor.getColumnIndex("ZSTARTDATE")));
					trip.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
					if (CommonUtils.isBlank(trip.name) && !"ghost_city".equalsIgnoreCase(null)) {
						// A blank destination name is replaced by the localized itinerary title
						// filled with the translated guide name.
						trip.name = database.context.getString(R.string.My_Itinerary___STRING, cursor.getString(cursor.getColumnIndex("ZGUIDE_ZNAME")));
					}

					trip.active = true;
					trip.localId = cursor.getString(cursor.getColumnIndex("ZIDLOCAL"));
					// These fields are fixed: the Trip has no local database row, and it starts as
					// a one-day trip on day 1.
					trip.dbId = -1;
					trip.currentDayNumber = 1;
					trip.dayCount = 1;
					int days = cursor.getInt(cursor.getColumnIndex("ZNBDAYS"));
					int hours = cursor.getInt(cursor.getColumnIndex("ZNBHOURS"));
					int minutes = cursor.getInt(cursor.getColumnIndex("ZNBMINUTES"));
					// The duration comes from the separate day, hour and minute columns written by
					// saveVoyageDestinations.
					trip.duration = CommonUtils.daysHoursMinutesToMillis(days, hours, minutes);
					trip.shareId = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
					// Creation and update times are stored local and converted to GMT here, like
					// other date reads in this class.
					trip.createdAt = CommonUtils.localToGmt(cursor.getLong(cursor.getColumnIndex("ZCREATEDAT")));
					trip.updatedAt = CommonUtils.localToGmt(cursor.getLong(cursor.getColumnIndex("ZUPDATEDAT")));
				}
			}
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(cursor);
		}

		return trip;
	}

	/**
	 * Returns an open cursor over distinct (destination id, guide sku, voyage id) triples of the
	 * main voyage still to download. Status 10, which saveVoyageDestinations gives ghost cities
	 * without packages, is excluded, as are rows with no real sku. The caller closes it; on error
	 * the result is null.
	 */
	public static Cursor queryDownloadableDestinations(Database database) {
		Cursor c = null;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(" select distinct ");
			builder.append(" ZDESTINATIONS.zidmtrip as ZDS_ZIDM");
			builder.append(",ZDESTINATIONS.zguidesku as ZGUIDE_SKU");
			builder.append(",zvoyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID");
			builder.append(" from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip where  ZDESTINATIONS.ZDOWNLOADSTATUS!=10");
			builder.append(" AND zvoyage.zidmtrip>0 ");
			builder.append(" AND zvoyage.zismain=1");
			builder.append(" AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!=''");
			builder.append(" ORDER BY  ZDESTINATIONS.z_pk asc");
			c = database.rawQuery(builder.toString(), null);
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}

		return c;
	}

	/**
	 * Collects the package keys stored in ZSKPKG for one destination of the main voyage. Each
	 * distinct value is split on commas, matching the joinComma write in saveVoyageDestinations.
	 * Distinct works on whole strings, so "a,b" and "b,c" give [a, b, b, c]. The result is an
	 * empty list when nothing matches or on error.
	 */
	public static ArrayList<String> getSkuPackages(int destinationId, Database database) {
		Cursor c = null;
		ArrayList<String> skuPackage = new ArrayList<String>();

		try {
			StringBuilder builder = new StringBuilder();
			builder.append(" select distinct ZDESTINATIONS.ZSKPKG ");
			builder.append(" from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip ");
			builder.append(" where  ZDESTINATIONS.zidmtrip=" + destinationId);
			builder.append(" AND zvoyage.zidmtrip>0 ");
			builder.append(" AND zvoyage.zismain=1");
			builder.append(" AND ifnull(ZDESTINATIONS.ZSKPKG,'')!='' ");
			c = database.rawQuery(builder.toString(), null);

			while (c != null && c.moveToNext()) {
				String sku = c.getString(0);
				skuPackage.addAll(Arrays.asList(sku.split(",")));
			}

		} catch (Throwable error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}

		return skuPackage;
	}

	public static void deleteByLocalId(Database database, String guideIdLocal) {
		try {
			// The local id is bound as an argument; rows from the server with no local id are not
			// matched unless the argument matches their stored value.
			database.delete("ZDESTINATIONS", "ZIDLOCAL=?", new String[] { guideIdLocal });
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}
	}

	/**
	 * Same as getVisitsByVoyage but finds the main-voyage row by its local id, bound as an
	 * argument.
	 */
	public static String getVisitsByLocalId(Database database, String guideIdLocal) {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage  left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid " + " WHERE zvoyage.zismain=1 and ZDESTINATIONS.ZIDLOCAL=?", new String[] { guideIdLocal });
			if (c != null) {
				if (c.moveToFirst()) {
					String json = c.getString(0);
					if (json != null && json.length() > 2) {
						return json;
					}
				}
			}
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return null;
	}

	/**
	 * Removes the voyage's airline rows first, then its destination rows that have no local id:
	 * null, empty, or the text 'null'. Rows carrying a local id survive a re-import. Returns
	 * whatever Database.delete reports.
	 */
	public static boolean clearVoyageDestinations(Database database, int voyageId) {
		AirlineQueries.deleteAirlinesForVoyage(database, voyageId);
		return database.delete("zdestinations", "zvoyageid=" + voyageId + " AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null' )", null);
	}

	/**
	 * Shows the check-in and airport-transfer entries again on every destination row, since the
	 * null selection matches all rows.
	 */
	public static void resetDestinationFlags(Database database) {
		ContentValues values = new ContentValues();
		values.put("Z_IS_CHECKING_HIDDEN", 0);
		values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
		database.update("ZDESTINATIONS", null, values);
		values.clear();
	}

	/**
	 * Deletes every destination row; a failure there is only logged. Voyages are then deleted, and
	 * groups are cleared only when that delete reports success, which is also the returned value.
	 */
	public static boolean clearAllVoyageData(Database database) {

		try {
			database.deleteRows("zdestinations", (String) null);

		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}

		if (VoyageQueries.deleteAllVoyages(database)) {
			GroupInfo.clearGroups(database);
			return true;
		}
		return false;
	}

	/**
	 * Adds placeholder rows for main-trip days that have visits but no destination row yet in this
	 * voyage, so those days get an entry in the itinerary. It does nothing when hasDates is false
	 * or the interval is null. Errors are logged and the cursor is closed.
	 */
	public static void saveDateDestinations(Database database, int voyageId, Date[] voyageDateInterval, boolean hasDates, int mainTripId, String guideType) {
		Cursor c = null;

		if (hasDates && voyageDateInterval != null) {

			try {
				boolean isDefault = "default_new".equalsIgnoreCase(guideType);

				StringBuilder builder = new StringBuilder();
				builder.append(" select distinct zvisit.zdaynumber ");
				builder.append(" from ztrip ");
				builder.append(" left join ");
				builder.append(" zvisit on zvisit.ztrip=ztrip.z_pk ");
				builder.append("  left join zdestinations on ztrip.zidshare=zdestinations.zmaintrip ");
				builder.append(" where zdestinations.zvoyageid=").append(voyageId);
				// The excluded days are those the voyage already covers. For types other than
				// default_new, only non-transport rows count, so a day that holds only a flight
				// still gets a placeholder.
				builder.append(" and zvisit.zdaynumber not in ( select distinct zday ");
				builder.append("  from zvoyage ");
				builder.append(" left join zdestinations on zvoyage.zidmtrip=zdestinations.zvoyageid ");
				builder.append(" where zvoyage.zidmtrip=").append(voyageId);
				builder.append(isDefault ? "" : " and ifnull(ztransport_type,'')==''");
				builder.append("  )");

				c = database.rawQuery(builder.toString(), null);
				ContentValues values = new ContentValues();
				while (c != null && c.moveToNext()) {
					int dayId = c.getInt(0);

					// Day numbers are 1-based. Example: with a 5-day interval, days 1 to 5 are
					// filled and a visit on day 7 is skipped.
					if (dayId > 0 && ((dayId - 1) < voyageDateInterval.length)) {
						values.clear();
						values.put("zvoyageid", voyageId);
						values.put("ZDAY", dayId);
						// The placeholder spans the interval's day, from its start to
						// CommonUtils.ceilToDay of it, both stored as local time.
						values.put("zstartdate", CommonUtils.gmtToLocal(voyageDateInterval[dayId - 1].getTime()));
						values.put("zenddate", CommonUtils.gmtToLocal(CommonUtils.ceilToDay(voyageDateInterval[dayId - 1]).getTime()));
						values.put("ZMAINTRIP", mainTripId);
						// Default_new placeholders are stored hidden, in line with the rule that a
						// default voyage shows only a destination's first day.
						if (isDefault) {
							values.put("ZSHOWINDESTINATION", 0);
						} else {
							values.put("ZSHOWINDESTINATION", 1);
						}
						database.insert("ZDESTINATIONS", values);
					}

				}
			} catch (Exception error) {
				AppUtils.logException(error, false);
			} finally {
				AppUtils.closeQuietly(c);
			}
		}

	}

	/**
	 * Writes one guide destination of a voyage from voyageZ's "destinations" object: scalar
	 * columns first, then one shown row or one row per voyage day, then translations,
	 * accommodations and suggested POIs. values comes from the caller and is not cleared first, so
	 * its keys go into these rows. Parse errors of the date strings propagate to the caller.
	 */
	public static void saveVoyageDestinations(Database database, int voyageId, StoragePaths storagePaths, ContentValues values, AppSettings appSettings, SimpleDateFormat iso, SimpleDateFormat iso2, SimpleDateFormat iso3, Date[] voyageDateInterval, boolean hasDates,
			int mainTripId, JSONObject voyageZ, String guideType, SyncCallback syncCallback) throws ParseException, JSONException {

		boolean isDefault = "default_new".equalsIgnoreCase(guideType);
		boolean isOrganizedTrip = "organized_trip".equalsIgnoreCase(guideType);
		JSONObject guideZ = voyageZ.optJSONObject("destinations");
		JSONArray allAccos = null;
		if (guideZ.has("accommodations")) {
			allAccos = guideZ.optJSONArray("accommodations");
		}

		// The destination's remote id, 0 when absent. Packages, translations, accommodations and
		// tags are all keyed by it.
		final int modelIdMdtrip = guideZ.optInt("id");

		boolean ended = false;

		String sGuideStartDate = guideZ.optString("start_date");
		String sGuideEndDate = guideZ.optString("end_date");
		String sGuideCreatedDate = guideZ.optString("created_at");
		String sGuideUpdatedDate = guideZ.optString("updated_at");

		if (!CommonUtils.isBlank(sGuideStartDate)) {
			// Dates are parsed with iso2; the row loop below re-parses them with iso3 to split the
			// days.
			values.put("zstartdate", iso2.parse(sGuideStartDate).getTime());
		}

		if (!CommonUtils.isBlank(sGuideEndDate)) {
			final long gmtGuideEndDate = iso2.parse(sGuideEndDate).getTime();
			values.put("zenddate", gmtGuideEndDate);
			// ended compares the end date, converted from local to GMT, with now; it later lowers
			// the download status from 2 to 1.
			Date guideEndDate = new Date(CommonUtils.localToGmt(gmtGuideEndDate));
			ended = guideEndDate.before(new Date());
		}

		if (!CommonUtils.isBlank(sGuideCreatedDate)) {
			values.put("zcreatedat", iso2.parse(sGuideCreatedDate).getTime());
		}

		if (!CommonUtils.isBlank(sGuideUpdatedDate)) {
			values.put("ZUPDATEDAT", iso2.parse(sGuideUpdatedDate).getTime());
		}

		if (CommonUtils.isBlank(sGuideStartDate) && CommonUtils.isBlank(sGuideEndDate)) {
			// Undated destinations are linked to the local id of the Trip made for this remote id.
			Trip tripAlternative = Trip.createForShareId(modelIdMdtrip, database);
			values.put("ZTRIPLOCAL", tripAlternative.localId);
		}

		values.put("ZSTARTTIME", guideZ.optString("get_start_time"));
		values.put("ZENDTIME", guideZ.optString("get_end_time"));

		String guideName = guideZ.optString("name");

		int fromCruiseId = guideZ.optInt("from_cruise_id", 0);
		values.put("ZCRUISEID", fromCruiseId);

		values.put("zname", guideName);
		values.put("zidmtrip", modelIdMdtrip);
		values.put("zuserid", guideZ.optString("user_id"));
		values.put("zvoyageid", voyageId);

		values.put("zidentifier", guideZ.optString("identifier"));
		values.put("zisactive", guideZ.optInt("is_active"));
		values.put("zvisits", guideZ.optString("guide_description"));
		if (guideZ.has("coordinate")) {
			JSONObject coord = guideZ.optJSONObject("coordinate");
			if (coord != null) {
				// -500 lies outside any valid latitude or longitude, so it marks a missing key,
				// and the columns are then left unset.
				double lat = coord.optDouble("latitude", -500);
				double lon = coord.optDouble("longitude", -500);

				if (lat != -500 && lon != -500) {
					values.put("zlatitude", lat);
					values.put("zlongitude", lon);
				}
			}
		}

		String guideSku = guideZ.optString("guide_sku");
		// A destination without a guide sku or without a guide_id key is a "ghost city": a place
		// with no downloadable guide.
		boolean isGhostCity = CommonUtils.isBlank(guideSku) || !guideZ.has("guide_id");

		if (isGhostCity) {

			values.put("zhasacco", 0);
			values.put("zhaschecking", 0);
			values.put("zhasbookairport", 0);

			// The literal "ghost_city" is the sku that other queries test for, for example the
			// at-least-one-guide check in queryDestinations.
			values.put("zguidesku", "ghost_city");

			// picture of the destination, if any
			if (guideZ.has("guide_pictures")) {
				JSONArray arr = guideZ.optJSONArray("guide_pictures");
				if (arr != null && arr.length() > 0) {
					JSONObject img = arr.optJSONObject(0);
					if (img != null) {
						if (img.has("image_path")) {
							String imageUrl = img.optString("image_path");
							values.put("ZPICTUREURI", imageUrl);
						}
					}
				}
			}
			values.put("ZMAINTRIP", mainTripId);

		} else {

			Context context = database.context;

			// zhasacco is 1 only when the accommodations array exists and has no entries; a
			// missing array gives 0.
			boolean emptyAccommodations = allAccos != null && allAccos.length() <= 0;
			values.put("zhasacco", emptyAccommodations ? 1 : 0);
			values.put("zhaschecking", 0);
			values.put("zhasbookairport", 0);

			int guideIdMdtrip = guideZ.optInt("guide_id");
			values.put("zguideid", guideIdMdtrip);
			values.put("zguidename", guideZ.optString("guide_name"));
			values.put("zguidesku", guideSku);

			String idLocal = guideZ.optString("id_local");

			values.put("zidlocal", idLocal);
			values.put("zistemplate", guideZ.optInt("is_template"));
			values.put("znbdays", guideZ.optInt("nb_days"));
			values.put("znbhours", guideZ.optInt("nb_hours"));
			values.put("znbminutes", guideZ.optInt("nb_minutes"));

			values.put("ZMAINTRIP", mainTripId);

			// The picture URI points at the store's "graphics" entry under the path built from the
			// guide sku.
			final String root = storagePaths.appendHeaderSuffix(guideSku);
			final String photoUrl = InAppConfigLoader.buildStoreUrl(root, "graphics", context);

			values.put("ZPICTUREURI", photoUrl);
		}

		// Each package's bounding box is stored with its key, then the union box of all of them is
		// stored without a key. The keys, comma-joined, go to ZSKPKG for getSkuPackages.
		if (isGhostCity && guideZ.has("skobbler_packages")) {
			JSONObject skPackages = guideZ.optJSONObject("skobbler_packages");
			if (skPackages != null && skPackages.length() > 0) {
				ArrayList<String> skus = new ArrayList<String>();
				try {
					Iterator<String> it = skPackages.keys();
					// Each start value lies outside the coordinate range, so the first box
					// replaces it. Here X holds latitude and Y longitude. Example: boxes spanning
					// latitudes 10..20 and 15..25 give 10..25.
					double minX = 10000;
					double maxX = -10000;
					double minY = 10000;
					double maxY = -1000;
					while (it.hasNext()) {
						String skSku = it.next();
						JSONObject skObj = skPackages.optJSONObject(skSku);
						if (skObj != null) {
							skus.add(skSku);
							BoundingBox bound = new BoundingBox(skObj);
							minX = Math.min(minX, bound.minLatitude);
							maxX = Math.max(maxX, bound.maxLatitude);
							minY = Math.min(minY, bound.minLongitude);
							maxY = Math.max(maxY, bound.maxLongitude);

							BoundingBox.insertWithPackage(bound, skSku, modelIdMdtrip, database);
						}
					}

					BoundingBox destBound = new BoundingBox(minX, maxX, minY, maxY);
					BoundingBox.insertWithoutPackage(destBound, modelIdMdtrip, database);
					values.put("ZSKPKG", CommonUtils.joinComma(skus));
				} catch (Exception error) {
					AppUtils.logException(error, false);
				}
			}
		}

		// Status codes: 2 means waiting for download (counted by hasPendingDownloads), 1 means the
		// destination has ended, and 10 means nothing to download (excluded by
		// queryDownloadableDestinations). The ghost-city rule below overrides the ended check.
		int destinationStatus = 2;
		if (ended) {
			destinationStatus = 1;
		}

		if (isGhostCity && guideZ.has("skobbler_packages")) {
			JSONObject skPackages = guideZ.optJSONObject("skobbler_packages");
			if (skPackages == null || skPackages.length() <= 0) {
				destinationStatus = 10;
			}

		} else if (isGhostCity) {
			destinationStatus = 10;
		}
		values.put("ZDOWNLOADSTATUS", destinationStatus);

		// Without voyage dates, or with either date missing, a single shown row is written. It
		// keeps the zstartdate and zenddate put above, if any.
		if (!hasDates || (CommonUtils.isBlank(sGuideStartDate) || CommonUtils.isBlank(sGuideEndDate))) {
			values.put("ZSHOWINDESTINATION", 1);
			database.insert("ZDESTINATIONS", values);
		} else {

			// iso3's time zone is set by saveTransport and saveCruise on the same formatter, so
			// the zone used here is whichever one those calls last set.
			final long iso3Date = iso3.parse(sGuideEndDate).getTime();
			// The row count is the whole-day difference plus one. Example: if rawDaysBetween gives
			// 2, three rows are written, one per day.
			double days = (int) CommonUtils.rawDaysBetween(iso2.parse(sGuideStartDate).getTime(), iso2.parse(sGuideEndDate).getTime()) + 1;

			// one row per day of the destination
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(iso3.parse(sGuideStartDate).getTime());

			// normalize the calendar to the start of the day
			CommonUtils.clearTimeOfDay(c);

			// The loop ends early as soon as the sync callback reports it is no longer active.
			for (int day = 0; day < days && (syncCallback == null || syncCallback.isActive()); day++) {

				values.put("zstartdate", CommonUtils.gmtToLocal(c.getTime().getTime()));

				// Each row ends at the earlier of the day's end and the destination's end.
				// Example: on a last day starting 3 June 00:00 and a destination ending 3 June
				// 00:00, the earlier value equals the day start. Organized trips then fall back to
				// the full day's end, while other types store that start instant as the end.
				if (isOrganizedTrip) {
					final Date astOfDay = CommonUtils.ceilToDay(c.getTime());
					Date midnight = new Date(Math.min(astOfDay.getTime(), iso3Date));
					if (midnight.after(c.getTime())) {
						values.put("zenddate", CommonUtils.gmtToLocal(midnight.getTime()));
					} else {
						values.put("zenddate", CommonUtils.gmtToLocal(astOfDay.getTime()));
					}
				} else {
					values.put("zenddate", CommonUtils.gmtToLocal(Math.min(CommonUtils.ceilToDay(c.getTime()).getTime(), iso3Date)));
				}

				// The day number is taken before the calendar moves on, so it belongs to this
				// row's day. Days outside the voyage interval give 0 and write no row.
				int dayNumber = dayIndexFor(c.getTime(), voyageDateInterval);
				c.add(Calendar.DAY_OF_MONTH, 1);
				if (dayNumber > 0) {

					values.put("ZDAY", dayNumber);

					// in default voyages only the first day is shown
					if (isDefault) {
						values.put("ZSHOWINDESTINATION", day == 0 ? 1 : 0);
					} else {
						values.put("ZSHOWINDESTINATION", 1);
					}

					database.insert("ZDESTINATIONS", values);
				}
			}
		}

		if (!isGhostCity) {

			JSONArray allGuideTranslations;

			if (guideZ.has("guide_translations")) {
				allGuideTranslations = guideZ.optJSONArray("guide_translations");

				if (allGuideTranslations != null) {

					// Existing 'Destination' translations of this id are deleted before the new
					// ones are inserted, so a re-import replaces them rather than adding
					// duplicates.
					deleteDestinationTranslations(database, modelIdMdtrip);
					for (int k = 0; k < allGuideTranslations.length() && (syncCallback == null || syncCallback.isActive()); k++) {
						JSONObject guideTranslZ = allGuideTranslations.optJSONObject(k);
						if (guideTranslZ != null) {
							String nameTr = guideTranslZ.optString("name");
							String lang = guideTranslZ.optString("lang");
							insertTranslation(database, nameTr, lang, modelIdMdtrip);
						}
					}

				}
			}

		}

		// Accommodations are saved only for default_new, blank or "default" types, so organized
		// trips get none. Ghost cities pass "ghost_city" as their sku.
		if (isDefault || CommonUtils.isBlank(guideType) || "default".equalsIgnoreCase(guideType)) {
			AppConstants.saveAccommodations(database, voyageId, values, appSettings, iso, mainTripId, isGhostCity ? "ghost_city" : guideSku, allAccos, modelIdMdtrip, syncCallback);
		}
		// saveAccommodations and saveSuggestedPois both clear values before reuse, so the
		// destination's keys do not reach their rows.
		AppConstants.saveSuggestedPois(database, values, guideZ, modelIdMdtrip);

	}

	/**
	 * Returns the 1-based index of the interval day that contains the date, or 0 if none does.
	 */
	private static int dayIndexFor(Date destinationDate, Date[] voyageIntervalsDates) {
		// Returns the first interval entry whose day, from its start to CommonUtils.ceilToDay,
		// contains the date; ++i turns the index into a 1-based number. Example: for [1 June, 2
		// June, 3 June], 2 June 14:00 gives 2. A null array gives 0.
		for (int i = 0; voyageIntervalsDates != null && i < voyageIntervalsDates.length; i++) {
			if (CommonUtils.isBetween(voyageIntervalsDates[i], CommonUtils.ceilToDay(voyageIntervalsDates[i]), destinationDate)) {
				return ++i;
			}
		}
		return 0;
	}

	/**
	 * Deletes the 'Destination' translations of one remote id and returns what deleteRows reports,
	 * or false on error.
	 */
	private static boolean deleteDestinationTranslations(Database database, int destinationId) {
		try {
			return database.deleteRows("ZTRANSLATION", "ZMODELID=" + destinationId + " AND zmodeltype='Destination'");
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}
		return false;

	}

	/**
	 * Inserts one destination-name translation keyed by ZMODELID, which queryDestinations matches
	 * against the destination's remote id. ZMODELIDSHARE is set to -1 because that key is not used
	 * here. Returns true only when insertRow gives a positive row id.
	 */
	private static boolean insertTranslation(Database database, String translation, String lang, int modelIdMdtrip) {
		boolean done = false;
		ContentValues values = new ContentValues();
		try {

			values.put("zname", translation);
			values.put("zmodeltype", "Destination");
			values.put("ZMODELID", modelIdMdtrip);
			values.put("ZMODELIDSHARE", -1);
			values.put("zlanguage", lang);

			if (database.insertRow("ZTRANSLATION", values) > 0) {
				done = true;
			}

		} catch (Throwable error) {
			AppUtils.logException(error, false);
			return false;
		} finally {
			values.clear();
		}
		return done;
	}

	/**
	 * Writes one shown ZDESTINATIONS row per accommodation, flagged ZISACCOMMODATION=1 and
	 * carrying the destination's remote id. It also writes their POI name translations and stores
	 * two id maps in AppSettings. Dates here are parsed with iso, not iso2. Parse errors propagate
	 * to the caller.
	 */
	private static void saveAccommodations(Database database, int voyageId, ContentValues values, AppSettings appSettings, SimpleDateFormat iso, int mainTripId, String guideSku, JSONArray allAccos, int modelIdMdtrip, SyncCallback syncCallback)
			throws ParseException, JSONException {

		JSONObject allAccoIds = new JSONObject();
		JSONObject persoPoiIdToAccoId = new JSONObject();

		for (int i = 0; allAccos != null && i < allAccos.length() && (syncCallback == null || syncCallback.isActive()); i++) {
			JSONObject accoZ = allAccos.optJSONObject(i);

			if (accoZ != null) {

				// Clearing drops the destination keys such as ZDAY, ZSKPKG and ZPICTUREURI; a
				// missing start or end date therefore leaves the column unset rather than
				// inherited.
				values.clear();
				values.put("zuserid", accoZ.optString("creator_id"));
				values.put("zidmtrip", modelIdMdtrip);
				String startDate = accoZ.optString("start_date");
				if (!CommonUtils.isBlank(startDate)) {
					values.put("zstartdate", iso.parse(startDate).getTime());
				}

				String endDate = accoZ.optString("end_date");
				if (!CommonUtils.isBlank(endDate)) {
					values.put("zenddate", iso.parse(endDate).getTime());
				}

				int poishareId = accoZ.optInt("poi_id");
				int poimodelId = accoZ.optInt("user_poi_id");
				// The two maps are inverses: user POI id to accommodation id, and accommodation id
				// to user POI id. Example: id 42 with user_poi_id 7 gives {"7":42} and {"42":7}. A
				// repeated key, such as several entries with user_poi_id 0, keeps only the last
				// value.
				allAccoIds.put(String.valueOf(poimodelId), accoZ.optInt("id"));
				persoPoiIdToAccoId.put("" + accoZ.optInt("id"), poimodelId);

				values.put("zaddress", accoZ.optString("address"));

				if (poishareId > 0) {
					values.put("ZPOI_ID", poishareId);
				}
				if (poimodelId > 0) {
					values.put("ZUSER_POI", poimodelId);
				}
				values.put("zname", accoZ.optString("name"));
				String rvCode = accoZ.optString("reservation_code");
				if (!CommonUtils.isBlank(rvCode)) {
					// Non-blank reservation codes and phones are stored as returned by
					// appSettings.getStringRaw; blank ones become empty strings.
					values.put("zrv_code", appSettings.getStringRaw(rvCode));
				} else {
					values.put("zrv_code", "");
				}

				String rvPhone = accoZ.optString("phone");
				if (!CommonUtils.isBlank(rvPhone)) {
					values.put("zrv_phone", appSettings.getStringRaw(rvPhone));
				} else {
					values.put("zrv_phone", "");
				}

				values.put("zvoyageid", voyageId);
				values.put("zguidesku", guideSku);
				values.put("ZMAINTRIP", mainTripId);
				values.put("ZSHOWINDESTINATION", 1);
				values.put("ZISACCOMMODATION", 1);
				// its JSON for its detail (AccommodationDialog), which edits and deletes an entry with a
				// local id: the server's id stands for it (no row has it as ZIDLOCAL, which a re-import keeps)
				values.put("zvisits", accoZ.put("local_id", "acco_" + accoZ.optInt("id")).toString());
				database.insert("ZDESTINATIONS", values);

				if (accoZ.has("translations")) {
					JSONObject objectTranslations = accoZ.optJSONObject("translations");
					if (objectTranslations != null) {
						Iterator<String> keys = objectTranslations.keys();

						while (keys != null && keys.hasNext() && (syncCallback == null || syncCallback.isActive())) {
							String languageCode = keys.next();
							String translation = objectTranslations.optString(languageCode);
							try {
								values.clear();
								values.put("zname", translation);

								// A shared POI is keyed by ZMODELID and a user POI by
								// ZMODELIDSHARE, the two keys matched in queryDestinations. When
								// neither id is positive the row is inserted with only a name and
								// a language.
								if (poishareId > 0) {
									values.put("zmodeltype", "poi");
									values.put("ZMODELID", poishareId);
									values.put("ZMODELIDSHARE", -1);
								} else if (poimodelId > 0) {
									values.put("zmodeltype", "poi");
									values.put("ZMODELID", -1);
									values.put("ZMODELIDSHARE", poimodelId);
								}

								values.put("zlanguage", languageCode);
								database.insertRow("ZTRANSLATION", values);
							} catch (Throwable error) {
								AppUtils.logException(error, false);
							}
						}

					}
				}
			}
		}

		// The maps are stored under keys built from the guide sku and the destination id, one key
		// per map.
		appSettings.setSecureString2("HACK_ACCO_ID_RELATION_POI_" + guideSku + "_" + modelIdMdtrip, allAccoIds.toString());
		appSettings.setSecureString2("HACK_ACCO_ID_RELATION_POI2_" + guideSku + "_" + modelIdMdtrip, persoPoiIdToAccoId.toString());

	}

	/**
	 * Stores the destination's suggested-POI tag in ZTAGTRAVEL, then replaces its POI links in
	 * ZMODELTRAVELTAG. A "prod" tag is keyed by zidmtrip and any other type by zidshare. Without a
	 * tag object the id is -1, so no links are touched.
	 */
	private static void saveSuggestedPois(Database database, ContentValues values, JSONObject z, int guideIdMdtrip) {
		if (z.has("suggested_pois")) {

			try {
				values.clear();
				JSONObject suggestedPois = z.optJSONObject("suggested_pois");
				JSONObject tagZ = suggestedPois.optJSONObject("tag");
				if (tagZ != null) {
					values.put("zname", tagZ.optString("name"));
					values.put("ZSKU", tagZ.optString("product_sku"));
					String type = tagZ.optString("type");
					if ("prod".equalsIgnoreCase(type)) {
						values.put("zidmtrip", tagZ.optInt("id"));
					} else {
						values.put("zidshare", tagZ.optInt("id"));
					}

					database.insertOrReplace("ZTAGTRAVEL", values);
				}

				values.clear();
				final int tagId;
				if (tagZ != null) {
					tagId = tagZ.optInt("id");
				} else {
					tagId = -1;
				}

				if (tagId > 0) {

					// Old links for this destination are deleted only when a new tag id is
					// present; otherwise the existing links stay.
					database.deleteRows("ZMODELTRAVELTAG", "ZDESTINATIONID=" + guideIdMdtrip);

					try {
						JSONArray pois = suggestedPois.optJSONArray("pois");
						values.put("ZMODELTYPE", "poi");
						values.put("ztag", tagId);
						values.put("ZDESTINATIONID", guideIdMdtrip);

						// values keeps the model type, tag and destination across iterations; only
						// the two ids change per POI. A null entry throws, is caught below, and
						// keeps the links already inserted.
						for (int i = 0; pois != null && i < pois.length(); i++) {
							JSONObject poiZ = pois.optJSONObject(i);
							values.put("ZMODELIDSHARE", poiZ.optInt("user_poi_id"));
							values.put("ZMODELID", poiZ.optInt("id"));
							database.insertOrReplace("ZMODELTRAVELTAG", values);
						}
					} catch (Exception error) {
						AppUtils.logException(error, false);
					}
				}
			} catch (Exception error) {
				AppUtils.logException(error, false);
			}

		}
	}

	/**
	 * Writes one shown ZDESTINATIONS row for a transport leg and returns its arrival time in ms
	 * (estimated first), or -1. The caller is expected to pass that back as previousArrival for
	 * the next leg. values is not cleared here, so the caller's keys are included. Parse errors
	 * propagate.
	 */
	public static long saveTransport(Database database, int voyageId, ContentValues values, SimpleDateFormat iso, SimpleDateFormat iso2, SimpleDateFormat iso3, Date[] voyageDateInterval, boolean hasDates, int mainTripId, ArrayList<String> languages,
			long previousArrival, JSONObject voyageZ, SyncCallback syncCallback, JSONObject transportZ, int layoverDay) throws ParseException, JSONException {
		// For a leg into a layover, the wait is this departure minus the previous arrival.
		// Example: arrival 10:00 and departure 13:30 give 12,600,000 ms.
		if (transportZ.optBoolean("to_layover") && previousArrival > 0L) {
			long departureTime = parseFirstDate(iso, transportZ.optString("estimated_departure"), transportZ.optString("departure"));
			if (departureTime > 0L) {
				values.put("ZTO_LAYOVER_REMAINING_TIME", departureTime - previousArrival);
			}
		}
		long arrivalTime = parseFirstDate(iso, transportZ.optString("estimated_arrival"), transportZ.optString("arrival"));
		values.put("Z_IS_CHECKING_HIDDEN", 0);
		values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);

		String departure = transportZ.optString("estimated_departure");
		if (CommonUtils.isBlank(departure)) {
			departure = transportZ.optString("departure");
		}
		String airlineCompany = transportZ.optString("airline_company");
		String timeZone = null;
		JSONObject departureAirport = transportZ.optJSONObject("transport_departure_airport");
		if (departureAirport != null) {
			String iata = departureAirport.optString("iata");
			if (!CommonUtils.isBlank(iata)) {
				values.put("ZDEPARTURE_IATA", iata);
			}
			timeZone = departureAirport.optString("time_zone_region_name");
		}
		// iso3 is switched to the departure airport's zone, or GMT when none is given, so
		// zstartdate_tzr holds the departure read in that zone while zstartdate uses iso. The
		// change stays on the shared formatter.
		if (!CommonUtils.isBlank(timeZone)) {
			iso3.setTimeZone(TimeZone.getTimeZone(timeZone));
		} else {
			iso3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (!CommonUtils.isBlank(departure)) {
			values.put("zstartdate_tzr", iso3.parse(departure).getTime());
			values.put("zstartdate", iso.parse(departure).getTime());
			// A layover leg takes the given layover day; otherwise, with voyage dates, the day
			// comes from dayNumberFor, which can give 0 or length + 1 for dates outside the
			// interval.
			if (transportZ.optBoolean("to_layover") && layoverDay > 0) {
				values.put("ZDAY", layoverDay);
			} else if (hasDates) {
				values.put("ZDAY", dayNumberFor(iso2.parse(departure), voyageDateInterval));
			}
		}
		// The end date uses the scheduled "arrival" only, while the returned time prefers
		// "estimated_arrival".
		String arrival = transportZ.optString("arrival");
		if (!CommonUtils.isBlank(arrival)) {
			values.put("zenddate", iso.parse(arrival).getTime());
		}
		if (transportZ.optBoolean("departure_has_time")) {
			values.put("ZDEPARTURE_HAS_TIME", 1);
		} else {
			values.put("ZDEPARTURE_HAS_TIME", 0);
		}
		values.put("ZTRANSPORT_TYPE", transportZ.optString("transport_type"));
		values.put("ZDEPARTURE_CITY", transportZ.optString("departure_city"));
		values.put("ZARRIVAL_CITY", transportZ.optString("arrival_city"));
		int transportId = transportZ.optInt("id");
		values.put("zidmtrip", transportId);
		// The creator id is added to the JSON before it is serialized into zvisits.
		transportZ.put("hk_and_creator_id", voyageZ.optInt("creator_id"));
		values.put("zvoyageid", voyageId);
		values.put("zvisits", transportZ.toString());
		if (!CommonUtils.isBlank(airlineCompany)) {
			values.put("ZAIRLINE_COMPANY", airlineCompany);
		}
		JSONObject arrivalAirport = transportZ.optJSONObject("transport_arrival_airport");
		if (arrivalAirport != null) {
			String iata = arrivalAirport.optString("iata");
			if (!CommonUtils.isBlank(iata)) {
				values.put("ZARRIVAL_IATA", iata);
			}
		}
		// Legs into a layover get no check-in entry and legs out of one get no airport-transfer
		// booking. zhasbookairport is one of the conditions of the ZANCIDA column in
		// queryDestinations.
		values.put("zhaschecking", transportZ.has("to_layover") && transportZ.optBoolean("to_layover") ? 0 : 1);
		values.put("zhasbookairport", !transportZ.has("from_layover") || !transportZ.optBoolean("from_layover") ? 1 : 0);
		values.put("ZMAINTRIP", mainTripId);
		values.put("ZSHOWINDESTINATION", 1);
		database.insert("ZDESTINATIONS", values);

		if (transportZ.has("transport_airline_check_in_links")) {
			// The row's local pk is looked up by remote id after the insert, because the airline
			// rows are keyed by it.
			int destinationPk = MtripDao.getInstance(database.context).getPkForRemoteId(transportId, "ZDESTINATIONS");
			JSONObject links = transportZ.optJSONObject("transport_airline_check_in_links");
			if (links != null && links.length() > 0) {
				Iterator<String> keys = links.keys();
				ArrayList<String> linkLanguages = new ArrayList<String>();
				while (keys != null && keys.hasNext() && (syncCallback == null || syncCallback.isActive())) {
					String lang = keys.next();
					linkLanguages.add(lang);
					AirlineQueries.insertAirline(MtripDao.getInstance(database.context), links.optString(lang), destinationPk, lang);
				}
				// languages without their own link get the English one
				for (String lang : languages) {
					if (syncCallback != null && !syncCallback.isActive() || linkLanguages.contains(lang)) {
						continue;
					}
					if (links.has("en")) {
						AirlineQueries.insertAirline(MtripDao.getInstance(database.context), links.optString("en"), destinationPk, lang);
						continue;
					}
					if (links.has("en")) {
						AirlineQueries.insertAirline(MtripDao.getInstance(database.context), links.optString("en"), destinationPk, lang);
					}
				}
			}
		}
		return arrivalTime;
	}

	/**
	 * Parses preferred when it is non-blank, otherwise fallback, and gives -1 when both are blank.
	 * A non-blank but unparsable preferred value is logged and also gives -1, without trying
	 * fallback.
	 */
	public static long parseFirstDate(SimpleDateFormat format, String preferred, String fallback) {
		long time = -1L;
		try {
			boolean hasPreferred = !CommonUtils.isBlank(preferred);
			boolean hasFallback = !CommonUtils.isBlank(fallback);
			if (hasPreferred) {
				time = format.parse(preferred).getTime();
			} else if (hasFallback) {
				time = format.parse(fallback).getTime();
			}
		} catch (ParseException error) {
			AppUtils.logException(error, false);
		}
		return time;
	}

	/**
	 * Returns the 1-based interval day containing the date, found the same way as dayIndexFor. A
	 * date before the first entry gives 0. Any other unmatched date, including one in a gap
	 * between entries, gives length + 1. A null or empty array gives 1. Example: with 5 days, a
	 * date after the last gives 6.
	 */
	public static int dayNumberFor(Date date, Date[] voyageDateInterval) {
		if (voyageDateInterval != null) {
			for (int i = 0; i < voyageDateInterval.length; i++) {
				if (CommonUtils.isBetween(voyageDateInterval[i], CommonUtils.ceilToDay(voyageDateInterval[i]), date)) {
					return ++i;
				}
			}
		}

		if (voyageDateInterval != null && voyageDateInterval.length > 0) {
			final Date firstDay = voyageDateInterval[0];
			// 0 means before the first day
			if (date.before(firstDay)) {
				return 0;
			}

			// after the last day
			return voyageDateInterval.length + 1;
		}

		return 1;
	}

	/**
	 * Writes one shown row of type cruise_type for a cruise, with the departure guide as its sku
	 * and the ship's name in ZAIRLINE_COMPANY. It then deletes the file named from the cruise id
	 * under the storage root. It returns true whenever no exception is thrown. Parse errors
	 * propagate.
	 */
	public static boolean saveCruise(Database database, int voyageId, ContentValues values, SimpleDateFormat iso, SimpleDateFormat iso2, SimpleDateFormat iso3, Date[] voyageDateInterval, boolean hasDates, int mainTripId, JSONObject voyageZ, JSONObject cruiseZ)
			throws ParseException, JSONException {
		int cruiseId = cruiseZ.optInt("id");
		values.put("zguidesku", cruiseZ.optString("departure_guide"));
		values.put("Z_IS_CHECKING_HIDDEN", 0);
		values.put("ZCRUISEID", cruiseId);
		values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);

		String departure = cruiseZ.optString("estimated_departure");
		if (CommonUtils.isBlank(departure)) {
			departure = cruiseZ.optString("departure");
		}
		String shipName = cruiseZ.optJSONObject("ship").optString("name");
		String timeZone = null;
		JSONObject departureAirport = cruiseZ.optJSONObject("transport_departure_airport");
		if (departureAirport != null) {
			String iata = departureAirport.optString("iata");
			if (!CommonUtils.isBlank(iata)) {
				values.put("ZDEPARTURE_IATA", iata);
			}
			timeZone = departureAirport.optString("time_zone_region_name");
		}
		// As in saveTransport, the shared iso3 is switched to the departure zone or to GMT, and
		// stays that way for later users.
		if (!CommonUtils.isBlank(timeZone)) {
			iso3.setTimeZone(TimeZone.getTimeZone(timeZone));
		} else {
			iso3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (!CommonUtils.isBlank(departure)) {
			values.put("zstartdate_tzr", iso3.parse(departure).getTime());
			values.put("zstartdate", iso.parse(departure).getTime());
			if (hasDates) {
				values.put("ZDAY", dayNumberFor(iso2.parse(departure), voyageDateInterval));
			}
		}
		String arrival = cruiseZ.optString("arrival");
		if (!CommonUtils.isBlank(arrival)) {
			values.put("zenddate", iso.parse(arrival).getTime());
		}
		if (cruiseZ.optBoolean("departure_has_time")) {
			values.put("ZDEPARTURE_HAS_TIME", 1);
		} else {
			values.put("ZDEPARTURE_HAS_TIME", 0);
		}
		values.put("ZTRANSPORT_TYPE", "cruise_type");
		// The stored JSON is tagged cruise_type too, so readers of zvisits see the same type as
		// the column.
		cruiseZ.put("transport_type", "cruise_type");
		values.put("ZDEPARTURE_CITY", cruiseZ.optString("departure_city"));
		values.put("ZARRIVAL_CITY", cruiseZ.optString("arrival_city"));
		values.put("zidmtrip", cruiseId);
		cruiseZ.put("hk_and_creator_id", voyageZ.optInt("creator_id"));
		values.put("zvoyageid", voyageId);
		values.put("zvisits", cruiseZ.toString());
		if (!CommonUtils.isBlank(shipName)) {
			values.put("ZAIRLINE_COMPANY", shipName);
		}
		JSONObject arrivalAirport = cruiseZ.optJSONObject("transport_arrival_airport");
		if (arrivalAirport != null) {
			String iata = arrivalAirport.optString("iata");
			if (!CommonUtils.isBlank(iata)) {
				values.put("ZARRIVAL_IATA", iata);
			}
		}

		// "lat;lon" of departure and arrival, separated by ':'
		StringBuilder geoPoints = new StringBuilder();
		boolean hasDeparturePoint = false;
		double departureLat = cruiseZ.optDouble("departure_latitude", -500.0);
		double departureLon = cruiseZ.optDouble("departure_longitude", -500.0);
		// Each point is written only when both of its coordinates differ from the -500 sentinel.
		// Example: departure 43.2/5.3 and arrival 41.3/2.1 give "43.2;5.3:41.3;2.1"; with only an
		// arrival it is "41.3;2.1".
		if (departureLat != -500.0 && departureLon != -500.0) {
			hasDeparturePoint = true;
		}
		if (hasDeparturePoint) {
			geoPoints.append(departureLat);
			geoPoints.append(";");
			geoPoints.append(departureLon);
		}
		double arrivalLat = cruiseZ.optDouble("arrival_latitude", -500.0);
		double arrivalLon = cruiseZ.optDouble("arrival_longitude", -500.0);
		if (arrivalLat != -500.0 && arrivalLon != -500.0) {
			if (hasDeparturePoint) {
				geoPoints.append(":");
			}
			geoPoints.append(arrivalLat);
			geoPoints.append(";");
			geoPoints.append(arrivalLon);
		}
		if (!CommonUtils.isEmpty(geoPoints)) {
			values.put("ZTRIPGEOPOINT", geoPoints.toString());
		}
		values.put("ZMAINTRIP", mainTripId);
		values.put("ZSHOWINDESTINATION", 1);
		database.insert("ZDESTINATIONS", values);

		StoragePaths storagePaths = StoragePaths.getInstance(database.context);
		// File.delete returns false when the file does not exist; the result is not checked.
		new File(storagePaths.getRootPath() + "/" + CommonUtils.getFileName(String.valueOf(cruiseId))).delete();
		return true;
	}

	/**
	 * Tells whether any main-voyage destination with a guide sku or a package list still has
	 * status 2. The first distinct remote id must be positive, so a match whose id is 0 reads as
	 * false.
	 */
	public static boolean hasPendingDownloads(Database database) {
		Cursor c = null;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(" select distinct ");
			builder.append(" ZDESTINATIONS.zidmtrip");
			builder.append(" from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip where  ZDESTINATIONS.ZDOWNLOADSTATUS==2");
			builder.append(" AND zvoyage.zidmtrip>0 ");
			builder.append(" AND zvoyage.zismain=1");
			builder.append(" AND (  ZDESTINATIONS.zguidesku!=-1 AND ifnull(ZDESTINATIONS.zguidesku,'')!='' ");
			builder.append(" OR ifnull(ZDESTINATIONS.ZSKPKG,'')!=''");
			builder.append(" ) ");

			c = database.rawQuery(builder.toString(), null);
			if (c != null) {
				if (c.moveToFirst()) {
					return c.getInt(0) > 0;
				}
			}

		} catch (Exception error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}

		return false;
	}

	/** The number of fields of one guide entry of a travel key: sku, name, id and departure IATA. */
	public static final int PARTS_COUNT = 4;

	/**
	 * Lists the transport rows of the active voyage, oldest first, each with its airline check-in
	 * URL in the display language; airline joins with an empty URL are dropped. Columns: 0 arrival
	 * city, 1 transport name, 2 company name, 3 transport id, 4 departure city, 5 departure IATA,
	 * 6 arrival IATA, 7 departure time (ms), 8 check-in URL, 9 voyage id. The caller closes it.
	 */
	public static Cursor getOnlineCheckIns(MtripDao database) {
		try {
			StringBuilder b = new StringBuilder();
			b.append(" select ZDESTINATIONS.ZARRIVAL_CITY, ZDESTINATIONS.ZNAME, ZDESTINATIONS.ZAIRLINE_COMPANY, ZDESTINATIONS.zidmtrip,");
			b.append(" ZDESTINATIONS.ZDEPARTURE_CITY, ZDESTINATIONS.ZDEPARTURE_IATA, ZDESTINATIONS.ZARRIVAL_IATA,");
			b.append(" ZDESTINATIONS.zstartdate_tzr, ZAIRLINECOMPANY.ZURL, zvoyage.zidmtrip");
			// Inner joins keep only voyages with destinations, and only destinations that have an
			// airline row in the resolved language.
			b.append(" from ZVOYAGE JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip");
			b.append(" LEFT JOIN zguide ON zguide.zguidetype='app' "
				+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
			b.append(" JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE");
			b.append(" where zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND ifnull(ZDESTINATIONS.ZTRANSPORT_TYPE,'')!=''");
			// Cruise legs and airline rows with an empty URL are left out.
			b.append(" AND ifnull(ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type' AND ifnull(ZAIRLINECOMPANY.ZURL,'')!=''");
			b.append(" order by ZDESTINATIONS.zstartdate asc");
			return database.rawQuery(b.toString(), null);
		} catch (Throwable error) {
			AppUtils.logException(error, false);
		}
		return null;
	}

	/**
	 * The scheduled ship departure time ("h:mma" text, ZENDTIME) of the cruise stop of the main
	 * voyage the ship is at today; null when there is none.
	 */
	public static String loadDepartureTime(MtripDao database) {
		Cursor c = null;
		try {
			long now = System.currentTimeMillis();
			// The bounds select stops that overlap today: a start before the end of today and an
			// end (or the start when there is no end) at or after today's start. When several
			// match, the stop that started latest is used.
			c = database.rawQuery(" select ZDESTINATIONS.ZENDTIME from zvoyage"
					+ " join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip"
					+ " where zvoyage.zismain=1 AND ZDESTINATIONS.ZCRUISEID>0"
					+ " AND ifnull(ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type' AND ifnull(ZDESTINATIONS.ZENDTIME,'')!=''"
					+ " AND ZDESTINATIONS.zstartdate<? AND ifnull(ZDESTINATIONS.zenddate,ZDESTINATIONS.zstartdate)>=?"
					+ " order by ZDESTINATIONS.zstartdate desc limit 1",
					new String[] {String.valueOf(CommonUtils.ceilToDayMillis(now)), String.valueOf(CommonUtils.startOfDayMillis(now))});
			if (c != null && c.moveToFirst()) {
				String time = c.getString(0);
				if (!CommonUtils.isBlank(time)) {
					return time.trim();
				}
			}
		} catch (Exception error) {
			AppUtils.logException(error, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return null;
	}

	/**
	 * The travel the trip planner works on: the guides of the main voyage's destinations (those
	 * running today first), whether the voyage is running now and its travel type. Without a main
	 * voyage, the guides selected by the user. Null when nothing can be read.
	 */
	public static TravelSelection getCurrentTravelItem(MtripDao database) {
		Cursor c = null;
		try {
			long now = System.currentTimeMillis();
			String nowArg = String.valueOf(now);
			// The four placeholders all take now. In the guide list, destinations running now come
			// first, then the rest by start date. Each entry has the PARTS_COUNT fields, with -1
			// for a missing departure IATA.
			c = database.rawQuery(" select ( select group_concat(DEST_ZGUIDESKU || '---###---' || DEST_ZGUIDENAME || '---###---' || DEST_ZIDMTRIP || '---###---' || DEST_ZDEPARTURE_IATA, '_#_')"
					+ " from ( select DEST.zguidesku as DEST_ZGUIDESKU, ifnull(DEST.zguidename,'') as DEST_ZGUIDENAME, DEST.zidmtrip as DEST_ZIDMTRIP,"
					+ " ifnull(DEST.ZDEPARTURE_IATA,-1) as DEST_ZDEPARTURE_IATA from ZDESTINATIONS DEST"
					+ " where DEST.zvoyageid=zvoyage.zidmtrip and DEST.ZSHOWINDESTINATION=1 and DEST.ZISACCOMMODATION!=1 and ifnull(DEST.zguidesku,'')!=''"
					+ " order by case when DEST.zstartdate<=? and ifnull(DEST.zenddate,DEST.zstartdate)>=? then 0 else 1 end asc, DEST.zstartdate asc ) ),"
					+ " case when zvoyage.zstartdate<=? and zvoyage.zenddate>=? then 1 else 0 end, zvoyage.ZTRAVELTYPE"
					+ " from zvoyage where zvoyage.zismain=1 and zvoyage.zidmtrip>0 limit 1",
					new String[] {nowArg, nowArg, nowArg, nowArg});
			// No row means there is no main voyage, so control falls through to the user-selected
			// guides.
			if (c != null && c.moveToFirst()) {
				TravelSelection selection = new TravelSelection();
				selection.key = c.getString(0);
				selection.flag = !CommonUtils.isBlank(selection.key);
				selection.active = c.getInt(1) == 1;
				// number holds the voyage's travel type text.
				selection.number = c.getString(2);
				return selection;
			}
		} catch (Exception error) {
			AppUtils.logException(error, false);
			// A failed query returns null here and does not fall back to the selected guides.
			return null;
		} finally {
			AppUtils.closeQuietly(c);
		}
		TravelInfo info = getSelectedGuidesInfo(database);
		if (info == null) {
			return null;
		}
		TravelSelection selection = new TravelSelection();
		selection.key = info.guideList;
		// flag is false when nothing is selected, because the one aggregate row then gives a null
		// guide list.
		selection.flag = !info.empty && !CommonUtils.isBlank(info.guideList);
		selection.active = false;
		return selection;
	}
}
