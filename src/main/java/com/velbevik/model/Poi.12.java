package com.velbevik.model;

import android.database.Cursor;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TranslationSql;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

public class Poi extends org.mapsforge.a.a.a_2 {
	
	public int poiId;
		
	
	public int mtripId;
	
		
	public int userId;
	
	public String address2;
	
	public String email;
	
	public String municipality;	
		
	
	public String code;
	
	
	public String cityName;
	
	
	public String cityAreaName;

	
	public boolean favorite;
	
	
	public String categoryName;
		
	
	public int shareId;
	
	
	public String localId;
	
	
	public int shareIdForSql;
	
	
	
	public String street;	
	
	
	public String houseNumber;
	
		
	public String name;
	
		
	public String picture;
	
	
	public int pictureId;
	
	
	public int color;
	
	
	public String symbol;
	
	
	public int categoryId;
	
	
	public int subjectId;
	
		
	public boolean active;
	
	
	public String kind;
	
	
	public String address;
	
		
	public double duration;
		
		
	public String homepage;
	
		
	public boolean hasOpeningHours;
	
		
	public boolean usedInTrip;
	
	
	
	public boolean showRating = true;
	
	
	public float rating = 1.0F;
	
	
	public int numberOfVotes;	
	
	
	public int numberOfRooms;
	
	
	public int priceRange;
	
	
	public int bookingId;
	
	
	public String bookingUrl;
	
	
	public boolean hasNearby;
	
	
	public boolean hasTourPass;
	
	
	public boolean active2;
	
	
	public boolean active3;
	
	
	public boolean hasBookingInfo;
	
	
	public boolean hasYelp;
	
	
	public String yelpUrl;
	
	
	public String phone;
	
	
	public String audioNote;
	
	
	public boolean hasMorePictures;
	
	/**
	 * Loads one POI with description and other values, ready to be displayed in a POI details fragment.
	 * @param id the ZPOI primary key
	 * @param zPeriodType the period type to use, or 0 for the trip's current period
	 * @param db the database
	 * @return the POI, or null when it is not found or the query fails
	 */
	public static Poi loadPoi(final int id, int zPeriodType, final Database db) {
		Poi.class.getName();
		new EmptyHolder((byte) 0);
		Cursor cursor = null;
		try {
			/*
			 * Names of the nearby POIs, used when there is no metro description.
			 */
			String sql = " (  SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM (" +
					"  SELECT " +
					TranslationSql.translatedName("NBPOI.ZNAME", "NBPOI.zname") +
					" AS ZA_ZNAME FROM " +
					"znearbypoi " +
					SqlFragments.joinPoiTranslation("znearbypoi.ZNEARBYZPOI") +
					" LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI" +
					" WHERE" +	 
					" NBPOI.zcity=city.zidmtrip " +
					" AND znearbypoi.ZPOI=ZPOI.zidmtrip " +
					" AND ifnull(ZA_ZNAME,'')!='' " +
					" ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
			
			/*
			 * Half-width, in degrees, of the box searched for nearby POIs.
			 */
			final double delta = AppSettings2.get(db.context).zoomLevel * 1e-05;
			
			/*
			 * Subquery to determinate if a POI is part of a tour pass. 
			 */
			final String hasTourPass = "(select POI_I.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					 " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					 " left join zpoi POI_I on POI_I.zcity=city.zidmtrip " +
					 " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip" +
						SqlFragments.joinModelTagPoiMtrip("POI_I.zidmtrip") +
						SqlFragments.joinModelTagPoiShare("POI_I.zidmtrip") +
					 " WHERE " +  
					 " zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + 
					 " AND zsubject.ztype='tour' AND zsubject.zisactive=1 " +
					 "AND POI_I.zsubject=zsubject.zidmtrip " +
					 "AND POI_I.zcity=city.zidmtrip " +
					 " AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP AND (modeltagpoimtrip.ztag=" + 202 + " OR modeltagpoishare.ztag=202)" +
						 " LIMIT 1) AS ZA_HAS_TOUR_PASS ";
			
			/*
			 * Subquery to determinate if a POI has near by POI. 
			 */
			final String hasNearBy = "(select POI_I.z_pk FROM Zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					" LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip" +
					" WHERE " +
					" zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					" AND Zsubject.zisactive=1 AND Zsubject.ztype != 'advertising' AND Zsubject.ztype != 'free_text'" +
					" AND POI_I.z_pk!=ZPOI.z_pk AND POI_I.Zsubject=Zsubject.zidmtrip AND POI_I.ZISACTIVE=1" +
					" AND POI_I.zcity=city.zidmtrip " +
					" AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null)" +
					" AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-" + delta +
					" AND ZPOI.zlatitude+" + delta +
					" AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-" + delta +
					" AND ZPOI.zlongitude+" + delta +
					")  LIMIT 1 ) AS ZA_HAS_NEAR_BY ";
			
			/*
			 * Subquery to determinate if there are booking infos. 
			 */
			final String hasBookingInfo = "( SELECT ZBOOKINGINFO.zidmtrip FROM ZBOOKINGINFO WHERE " +
					" ZBOOKINGINFO.ZPOI=ZPOI.zidmtrip" +
					" AND ("+
					"ifnull( ZBOOKINGINFO.ZPHONE , '')"+
					" != '' " +
					" OR ifnull(ZBOOKINGINFO.ZWEBSITE , '') != ''"+
					"  OR ifnull(ZBOOKINGINFO.ZEMAIL , '') != '' )" +
					" LIMIT 1 ) AS ZA_HAS_BOOKING_INFO ";
			
			/*
			 * YELP
			 */
			final String hasYelp = "(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE"+
					" LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE "
					+" ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf AND ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ";
			
			// Shared connector for the generated conditions; changing it changes every clause
			// built with it.
			String subjectAndCondition=" AND ";
			// Picks the POI match key in priority order: mtrip id when ZVISIT.ZPOI is positive,
			// else share id when positive, else the local id string.
			String poimtrip_or_share = " case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE "+
										" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "+
										" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END ";
			
			/*
			 * A positive zPeriodType is used instead of the trip's current period.
			 */
			String curentPeriod = zPeriodType > 0 ? " zvisit.ZPERIODTYPE= "+zPeriodType : " zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ";
			
			/*
			 * Select ZPOIVISIT where visited is true
			 * return a pk > 0 when the POI has been visited at least once.
			 */
			String visit_order_limit =  " order by ztrip.zismain DESC "+
										" LIMIT 1";
			// The subquery text ends after LIMIT 1 without its closing parenthesis; the ") AS
			// ZPOIVISIT_ZVISITED" appended where it is used supplies it, so both pieces must
			// change together.
			String zhasVisited ="(select ZPOIVISIT.z_pk" +" FROM ZPOIVISIT" +
					" LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip " +
						" WHERE  ztrip.ZISACTIVE=1" +
						subjectAndCondition+"ZPOIVISIT.ZPOI=ZPOI.z_pk " +
						subjectAndCondition+"ZPOIVISIT.zvisited=1" +
						visit_order_limit;
			
			// The outer SELECT uses GROUP_CONCAT for the address, which makes it an aggregate
			// query with no GROUP BY; SQLite then returns a single row even when ZPOI.z_pk matches
			// nothing, with _id null, so callers can receive a Poi built from null columns rather
			// than null.
			sql = " SELECT " + " POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION "+", "+
					" (select ZTEXTHTML FROM ZDESCRIPTION " +
						" WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip " +
						" AND ZDESCRIPTION.zsubject = 'transport_metro') " +
						" AS TRANSPORT_METRO "+
						", "+sql +", "+
						SqlFragments.pictureIdMtripColumn()+" AS ZA_ZPICTURE_IDMTRIP, " +
						"ZPOI.Z_PK AS _id ," +
						"ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ," +
						"ZPOI.ZLATITUDE AS ZA_ZLATITUDE ," +
						"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ," +
						"ZPOI.ZRATING AS ZA_ZRATING ," +
						"ZPOI.ZNAME AS ZA_ZNAME " +
				","+SqlFragments.pictureColumn()+
				" AS ZA_ZPICTURE" +
				",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP ," +
						"ZPOI.ZSTREET AS ZA_ZSTREET ," +
						"ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER ," +
						"CASE WHEN ZCATEGORY.zname like 'not classified'  THEN '' ELSE ( "+
								TranslationSql.translatedName("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname")+
								" ) END AS ZCATEGORY_ZNAME , "+
						"GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end " +
								" ||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' )  AS ZA_ZADDRESS_PATERN,ZPOI.ZFAVORITE AS ZA_ZFAVORITE ,ZPOI.ZPHONE AS ZA_ZPHONE ," +
						"ZPOI.ZADDRESS AS ZA_ZADDRESS ," +
						"ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE " +
						",ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY ," +
						"ZPOI.ZEMAIL AS ZA_ZEMAIL ," +
						"ZSUBJECT.ZIDMTRIP AS ZIDMTRIP ," +
						"ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES ," +
						"ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS ," +
						"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID ," +
						"ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE " +
						",ZSUBJECT.ZSYMBOL AS ZSYMBOL "+
						", zsubject.zcolor"+
						" AS ZA_MAINCOLOR " +
						",ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ," +
						"ZSUBJECT.ZTYPE AS ZTYPE," +
						"ZPOI.ZIDSHARE AS ZA_ZIDSHARE ," +
						"ZPOI.ZDURATION AS ZA_ZDURATION "
						+", coalesce( zhoteldescription.ZBODY "
						+",(select zhoteldescription.ZBODY "
						+" FROM zhoteldescription "
						+" WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE "
						+" AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI ) "
						+" ) AS DESCRIPTION_HOTEL "
						+ ", " 
						+ "(select zvisit.zcomments FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND "
						+ curentPeriod 
						+ " AND ZTRIP.zisactive=1 AND "
						+poimtrip_or_share
						+" LIMIT 1 ) AS visit_comment "
						+ ", " 
						+ "(select zvisit.ZBOOKING_URL FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER "
						+" and zvisit.ZISOPTIONEL=1  and ifnull(zvisit.ZBOOKING_URL,'')!='' "
						+" AND"+curentPeriod 
						+ " AND ZTRIP.zisactive=1 AND "
						+poimtrip_or_share
						+" LIMIT 1 ) AS visit_booking_url "
						+ ", " 
						+"coalesce(ZDESCRIPTION_POI.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML "
						+" FROM ZDESCRIPTION  WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML "
						+", coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML"
						+", (select ZDESCRIPTION.ZTEXTHTML "
						+" FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
						+", coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML"
						+", (select ZDESCRIPTION.ZTEXTHTML "
						+" FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ";
				
				// A review named 'me' is excluded, so ZA_HAS_REVIEW is set only by reviews from
				// other authors.
				sql+=", (select ZREVIEW.Z_PK FROM ZREVIEW WHERE "
						+ " ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' " 
						+ "LIMIT 1 ) AS ZA_HAS_REVIEW "
						+", (SELECT count(Z_PK ) FROM zpicture WHERE "
						+" (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip) "
						+" OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare) "
						+" OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal) "
						+" ) as ZA_HAS_MORE_THAN_ONE_PIC ";

				// LIMIT 5,1 skips five rows and takes the sixth picture of another POI in the same
				// city; with six or fewer such pictures the column is null.
				sql+=", " +
				"(select ZPICTURE.ZIMAGEFILENAME FROM ZPOI POI_I " +
				"LEFT JOIN zpicture ON zpicture.ZPOI=POI_I.ZIDMTRIP " +
				"WHERE " +	 
				 " POI_I.zcity=city.zidmtrip " +
				 " AND ifnull( zpicture.ZIMAGEFILENAME , '') != '' " +
				 "AND POI_I.ZIDMTRIP !=ZPOI.ZIDMTRIP " +
						"LIMIT 5,1) AS ZA_ZPICTURE_RANDOM , " +
								"(select" +
								" zperiodtype.zidmtrip FROM ZPERIODTYPESUBJECT " +
								"LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype " +
								"WHERE " +
								 " zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject " +
								"LIMIT 1) AS ZA_HAS_VALID_PERIOD"+
								", (select zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip  WHERE "+ 
								" zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER "+
								subjectAndCondition+
								"zvisit.zperiodType=ztrip.ZCURRENTPERIOD "+subjectAndCondition+
								"ZTRIP.zisactive=1" +
								" AND ZTRIP.ZISTEMPLATE!=1 AND "+
								poimtrip_or_share+" order by ztrip.zismain DESC  LIMIT 1"+
								" ) AS ZA_ZUSEDINTRIP " 
								+","+zhasVisited+" ) AS ZPOIVISIT_ZVISITED "
								+"," + hasYelp
								+ ", " +hasNearBy
								+ ", " +hasTourPass+ ","+hasBookingInfo+","+TranslationSql.translatedName("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")+" AS ZCITYAREA_ZNAME ," +"ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL ," +
						"ZPOI.ZUSERID AS ZA_ZUSERID ," +
						"city.zname AS ZCITY_ZNAME " 
					+" FROM ZPOI ";
				
				/*
				 * With user language, get the name from mtrip language or the local language if available
				 */
				sql += " left join zguide on zguide.zisselected=1 "
						+ " left join ZLANGUAGECONFITEM on "
						+ "ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and "
							+ "ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " left join ZLANGUAGE LANGUAGE on " +
							"case when " +
							" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul" +
							" WHERE  ul.ZUSERLANGUAGE = 1 " +
							" AND ul. zcode == ( " +
							" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
							" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
							" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF "+
							"and ul.zcode=zlanguage.zcode )" +
							" LIMIT 1  ) ==1 "+
							" then LANGUAGE.ZUSERLANGUAGE =1 "+
							" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP "+
							"end ";
				
				// These fragments supply the CITYAREA, city and POITRANSLATION aliases referenced
				// by the selected columns and subqueries above.
				sql +=SqlFragments.joinCityArea("ZPOI.ZCITYAREA");//cityarea
				sql +=SqlFragments.joinCity("ZPOI.zcity");//city
				sql +=SqlFragments.joinPoiTranslation("ZPOI.ZIDMTRIP");//poi					
				
				/**
				 * Category require translation because the zname is available
				 * in ZCATEGORY itself.
				 */
				sql += SqlFragments.joinCategory("ZPOI.ZCATEGORY");
				/**
				 * Subject require translation because it contains symbol and
				 * main color.
				 */
				sql += " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ";
				// The extra condition appended next becomes part of this join's ON clause, so it
				// must directly follow this fragment.
				sql += SqlFragments.joinSubjectConfItem("zsubject.zidmtrip");
				/*
				 * Necessary to have the correct ZSHOWRATING
				 */
				sql+=" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ";				
								
				/*
				 * Translation
				 */
				sql += " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ";
				
				
				// Pictures are looked up in the display language for each of the three id kinds;
				// the DEFAULT_ joins below only match when the corresponding language picture row
				// is absent.
				sql += " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi ";

				sql += " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL ";

				sql += " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE ";

				// Falls back to the default-language picture, or one with no language, only when
				// no display-language mtrip picture was found.
				sql += " LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON"
						+ " ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) "
						+ " and"
						+ " (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE)"
						+ " and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi ";

				sql += " LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON"
						+ " ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) "
						+ " and"
						+ " DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE "
						+ " and"
						+ " ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL ";

				sql += " LEFT JOIN zpicture DEFAULT_PICTURESHARE ON"
						+ " ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) "
						+ " and"
						+ " DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE "
						+ " and"
						+ " ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE ";

				// Last resort is ZPOI.zpicture, used only when no default-language shared picture
				// was found.
				sql += " LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON"
						+ " ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) "
						+ " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip ";

				sql += " left join ZDESCRIPTION ZDESCRIPTION_POI"
						+ " on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
						+ " and zdescription_POI.zlanguage=LANGUAGE.ZCODE ";

				sql += " left join ZDESCRIPTION ZDESCRIPTION_POISHARE"
						+ " on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
						+ " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE ";

				sql += " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL"
						+ " on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
						+ " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";
				
				sql += " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE ";
				// Joins the main trip only; the visit subqueries compare against its
				// ZCURRENTDAYNUMBER and ZCURRENTPERIOD, so with no main trip those columns are
				// null and the visit columns come back null.
				sql += " LEFT JOIN ztrip ON ztrip.zismain=1 ";

				
				sql +=" WHERE ";
				
				// The id is an int concatenated directly, so the WHERE clause always compares
				// against a numeric literal; the query returns at most one POI row per primary
				// key, and only the first row is read below.
				sql +=" ZPOI.z_pk="+id;

				Integer.valueOf(id);
				cursor = db.rawQuery(sql, (String[]) null);
				Integer.valueOf(id);
				/**
				 * Read the first result
				 */
				if (cursor != null && cursor.moveToFirst()) {
					// Only the primary key is passed to the constructor; all other fields are
					// filled in from the row below.
					int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
					Poi result = new Poi(poiId);		
					result.priceRange = cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
					result.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));

					double latitude =cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")) ;
					// Coordinates are set through the base class setters rather than fields of
					// this class.
					result.setLatitude(latitude);
					result.setLongitude(longitude);
					Integer.valueOf(id);
					result.street=cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
					result.userId=cursor.getInt(cursor.getColumnIndex("ZA_ZUSERID"));
					result.localId=cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));

					result.houseNumber=cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));		
					result.phone=cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
					
					result.rating=cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
					
					/*
					 * Name, falling back to the untranslated one
					 */
					result.name=cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
					// code holds the translated name; when no translation row joined it falls back
					// to the untranslated name.
					result.code=cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
					if(result.code==null)
						result.code=result.name;
										
					result.picture=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
					// address2 receives the picture filename from the city picture subquery, not
					// an address.
					result.address2=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE_RANDOM"));
					result.pictureId=cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
					// active3 is true when at least one review not named 'me' exists.
					result.active3=cursor.getInt(cursor.getColumnIndex("ZA_HAS_REVIEW"))>0;
					result.yelpUrl=cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
					// Yelp is flagged only when a non-empty source URL was found.
					result.hasYelp =!CommonUtils.isEmpty( result.yelpUrl);
					
					result.favorite=cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
					result.categoryId=cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
					result.subjectId=cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
					
					// The subject color arrives as text and is parsed to an int here.
					result.color=AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
					result.symbol=cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
					result.showRating= cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
					result.kind=cursor.getString(cursor.getColumnIndex("ZTYPE"));
					result.municipality=cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
					result.categoryName=cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
					result.email=cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
					// Read as a long, so any fractional part of the stored duration is dropped
					// before widening to double.
					result.duration=cursor.getLong(cursor.getColumnIndex("ZA_ZDURATION"));
					// Built from house number and street, each replaced by '' when null, empty or
					// the text 'null', joined by a space, then normalized.
					result.address=CommonUtils.normalize(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
					result.hasOpeningHours=cursor.getInt(cursor.getColumnIndex("ZA_HAS_VALID_PERIOD"))>0;
					result.homepage=cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
					
					result.numberOfVotes=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));		
					result.numberOfRooms=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));	
					result.bookingId=cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
					result.shareId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
					
					// Positive when a visit exists on the main non-template trip's current day and
					// period.
					result.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) > 0;
					// active is true when the POI has a visited=1 entry in an active trip.
					result.active = cursor.getInt(cursor.getColumnIndex("ZPOIVISIT_ZVISITED")) > 0;
					result.hasNearby = cursor.getInt(cursor.getColumnIndex("ZA_HAS_NEAR_BY")) > 0;
					result.hasTourPass = cursor.getInt(cursor.getColumnIndex("ZA_HAS_TOUR_PASS")) > 0;
					result.hasBookingInfo = cursor.getInt(cursor.getColumnIndex("ZA_HAS_BOOKING_INFO")) > 0;
					result.cityAreaName = cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME"));
					result.cityName = cursor.getString(cursor.getColumnIndex("ZCITY_ZNAME"));
					
					// Starts empty so the transport text below can be appended without a null
					// check.
					result.audioNote="";
					// The count covers every picture linked by mtrip, share or local id, so
					// hasMorePictures is true only from two pictures on; a POI with exactly one
					// picture counts 1 and stays false.
					result.hasMorePictures=(cursor.getInt(cursor.getColumnIndex("ZA_HAS_MORE_THAN_ONE_PIC")) > 1);

					
					String metroTransport = cursor.getString(cursor.getColumnIndex("TRANSPORT_METRO"));
					//prefix the metro description with the line label, else use the nearby POI names
					if(!CommonUtils.isEmpty(metroTransport)){
						// The metro description takes precedence; the nearby POI name list is used
						// only when it is empty.
						result.audioNote += db.context.getString(R.string.Line_s__tow_points_);
						result.audioNote += metroTransport;
					}else{
						String zpoistop = cursor.getString(cursor.getColumnIndex("ZA_TRANSPORT_INFO"));
						if(!CommonUtils.isEmpty(zpoistop))
							result.audioNote += zpoistop;
					}
					
					// Remaining description columns are read by applyDescription from the same
					// cursor row before it is closed.
					result.applyDescription(cursor);
					result.bookingUrl = cursor.getString(cursor.getColumnIndex("visit_booking_url"));
					return result;
				}else{
					return null;
				}
			} catch (Throwable e) {
				// A failed load is logged and reported as a missing POI
				AppUtils.logException(e, false);
				return null;
			} finally {
				// Runs on every return path, including the early null returns and the exception
				// path.
				AppUtils.closeCursor(cursor);
			}
	
		}
}
