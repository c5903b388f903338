/*
 * Poi is the app's point-of-interest model, and it also holds most of the SQL that reads and
 * writes ZPOI rows for the selected guide. Static methods build long LEFT JOIN chains from
 * zsubject, zguide, ztrip or ZPOI and filter them to active, visible POIs. Some return the Cursor,
 * which the caller must close. Others read rows into Poi objects through fromCursor,
 * fromFavoriteCursor and applyDescription. Instance methods answer opening-hour questions from
 * OperationHour rules loaded on first use, and they build display texts that stay cached in
 * private fields until clear() runs. Most failures are logged and come back as null, false, -1 or
 * an empty result.
 */
package com.velbevik.model;

import android.database.Cursor;
import android.location.Location;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.GuideUtils;
import java.util.List;
import org.mapsforge.a.a.a_2;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import org.json.JSONException;
import android.content.ContentValues;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.dao.MtripDao;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSettings;
import android.content.Context;
import com.velbevik.dao.DataStore;
import java.util.Iterator;
import com.velbevik.dao.PoiColumns;
import com.velbevik.view.StringChecker;
import com.velbevik.types.ComparisonResult;
import com.velbevik.types.DayRecurrence;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.web.WebHelper;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;


/**
 * The position accessors come from a_2: every loader here stores coordinates through setLatitude
 * and setLongitude. Most fields are public, and each loader fills only the ones its query selects.
 * Any field a query does not read keeps its declared default, such as bookingId -1, shareId -1 or
 * mtripId 0.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
	public double distanceMeters;
	public int sortIndex;
	public Date visitDate;
	private final HashMap<Date, Boolean> openOnDate = new HashMap<>();
	public float scale = 1.0F;
	/**
	 * Overwritten from ZSUBJECTCONFITEM.ZSHOW_RATING by loadPoi and findCurrentAccommodation. A
	 * POI built any other way keeps true.
	 */
	public boolean showRating = true;
	/** Whether the subject's configuration shows the POI's picture in its header. */
	public boolean hasPostEntryFlag;
	/** The server id under which the POI is shared (links, share text); 0 when it can't be shared. */
	public int extensionId;
	public int numberOfVotes = 0;
	public int priceRange = 0;
	public int groupIndex = -1;
	public int itemIndex = -1;
	public boolean active = false;
	public boolean isFavorite = false;
	public boolean hasNearby = false;
	public boolean hasTourPass = false;
	public boolean hasBookingInfo = false;
	/**
	 * The POI's server id (ZPOI.ZIDMTRIP) in most loaders; 0 marks a POI without one.
	 * applyDescription, loadRules, buildPriceText and buildCategoriesHtml all key their lookups on
	 * this value.
	 */
	public int mtripId = 0;
	/**
	 * bookingId and shareId default to -1 rather than 0. Every check that uses them
	 * (applyDescription, toJson2, equals, save, hasDetails) tests for a value above 0, so either
	 * default counts as absent.
	 */
	public int bookingId = -1;
	public int shareId = -1;
	/**
	 * Text built by buildHoursText and returned unchanged on later calls; clear() resets it to
	 * null. An error while building stores an empty string, and that empty string is what later
	 * calls return.
	 */
	private String cachedHoursText = null;
	private String cachedSubtitle = null;
	private String cachedDetails = null;
	/**
	 * The OperationHour rules of this POI. loadRules loads them on first use, and isOpenOn,
	 * isAvailable, isAvailableAt and buildHoursText then share them. buildHoursText sorts this
	 * list in place.
	 */
	private ArrayList<OperationHour> dayRules = new ArrayList<>();
	private ArrayList<PoiTag> tags = new ArrayList<>();
	/**
	 * The local row key ZPOI.Z_PK when the Poi comes from one of this class's loaders. equals
	 * compares it first, and only when it is above 0.
	 */
	public int poiId;
	public String name;
	public int subjectId;
	/**
	 * An int colour: loaders parse ZSUBJECT.ZCOLOR (aliased ZA_MAINCOLOR) with
	 * AppUtils.parseColor. The marker and picture constructors instead take the rank of subject
	 * 900002.
	 */
	public int color;
	public String symbol;
	public int sequence;
	public String shortDescription;
	public String comments;
	public String websiteUrl;
	public String reservationCode;
	public String roomType;
	public String phone;
	public String address;
	public String homepage;
	public String picture;
	public boolean favorite;
	public String fax;
	public String categoryName;
	public String zip;
	public String municipality;
	public int ratingCount;
	public String email;
	/**
	 * Holds the last distance handed to updateDistance, including negative values that leave
	 * contactInfo empty.
	 */
	public double altitude;
	public String extraInfo;
	/**
	 * The formatted distance text set by updateDistance, not contact data. It is empty when the
	 * distance passed was -1 or less.
	 */
	public String contactInfo;
	public boolean usedInTrip;
	public String description;
	public String street;
	public String houseNumber;
	public double duration;
	public int categoryId;
	public long createdAt;
	public int numberOfRooms;
	public boolean isNew;
	public boolean isPrivate;
	public int ownerId;
	public String shareCode;
	public int pictureCount;
	public boolean hasVideo;
	public boolean isOwned;
	public String localId;
	public boolean alreadySuggested;
	public boolean isShared;
	public String iphonePoiId;
	public int cityId;
	public int userId;
	public boolean active2;
	public String kind;
	public boolean isBookmarked;
	public int pictureId;
	/**
	 * The loadPoi that takes a period type stores here the file name of a picture belonging to
	 * another POI of the same city (ZA_ZPICTURE_RANDOM), or null.
	 */
	public String address2;
	/**
	 * The translated POI name. The loadPoi that takes a period type reads POITRANSLATION.ZNAME and
	 * falls back to name; the other loadPoi copies name.
	 */
	public String code;
	/**
	 * Set by the loadPoi that takes a period type when the POI has a review whose author name is
	 * not the literal 'me'.
	 */
	public boolean active3;
	/**
	 * loadTopCouponPois stores the subject's translated name here (ZSUBJECT_TRANSLATION) for
	 * display.
	 */
	public String rangeType;
	public boolean hasOpeningHours;
	public String cityAreaName;
	public boolean hasYelp;
	public String yelpUrl;
	public int visitDuration;
	public int visitOrder;
	public String cityName;
	public boolean hasMorePictures;
	public String strikeText;
	public int cityAreaId;
	public int maxGuests;
	public String photoCredit;
	/**
	 * Filled by the JSON constructor and handed by save to the stored entity. A slot stays null
	 * when its JSON item had neither a file name nor an image path, so readers must skip null
	 * entries.
	 */
	public com.velbevik.dao.entity.Picture[] pictures;
	public boolean reviewable;
	public String bookingUrl;
	public boolean isBookable;
	private boolean fromCruise;
	/** List row values of a trip day: day number, order in view and the visit's start time. */
	public int startIndex;
	public int endIndex;
	public String startTime;
	/** The visit is locked in the itinerary (ZVISIT.ZLOCKED), so regeneration keeps it. */
	public boolean isPinned;

	public Poi() {
	}

	/**
	 * Only the local key is set; everything else keeps its declared default. The loaders start
	 * this way and then copy the cursor columns in.
	 */
	public Poi(int aPoiId) {
		poiId = aPoiId;
	}

	/**
	 * A null marker leaves every default in place. Otherwise groupId becomes the local key and
	 * sourceId the name. The subject is fixed to 900002, and that subject's rank and note, read
	 * through CityAreaModel.getBySubject, become color and symbol.
	 */
	public Poi(MapMarker aMarker, Database aHelper) {
		if (aMarker != null) {
			poiId = aMarker.groupId;
			this.name = aMarker.sourceId;
			setLatitude(aMarker.getLatitude());
			setLongitude(aMarker.getLongitude());
			subjectId = 900002;
			SubjectInfo aTrip = CityAreaModel.getBySubject(aHelper, 900002);
			this.color = aTrip.rank;
			this.symbol = aTrip.note;
		}
	}

	/**
	 * A field-by-field copy after the a_2 copy constructor. Not every field is carried over:
	 * rating, id, poiName, poiPhone, houseNo, remoteId, the availability cache, the loaded rules
	 * and the cached texts start from their defaults in the copy. pictures is assigned, not
	 * cloned, so both objects share one array.
	 */
	public Poi(Poi aPoi) {
		super(aPoi);
		this.sequence = aPoi.sequence;
		this.poiId = aPoi.poiId;
		this.name = aPoi.name;
		this.shortDescription = aPoi.shortDescription;
		this.comments = aPoi.comments;
		this.websiteUrl = aPoi.websiteUrl;
		this.reservationCode = aPoi.reservationCode;
		this.roomType = aPoi.roomType;
		this.phone = aPoi.phone;
		this.address = aPoi.address;
		this.scale = aPoi.scale;
		this.homepage = aPoi.homepage;
		this.picture = aPoi.picture;
		this.favorite = aPoi.favorite;
		this.fax = aPoi.fax;
		this.categoryName = aPoi.categoryName;
		this.zip = aPoi.zip;
		this.municipality = aPoi.municipality;
		this.ratingCount = aPoi.ratingCount;
		this.numberOfVotes = aPoi.numberOfVotes;
		this.email = aPoi.email;
		this.altitude = aPoi.altitude;
		this.priceRange = aPoi.priceRange;
		this.extraInfo = aPoi.extraInfo;
		this.contactInfo = aPoi.contactInfo;
		this.poiId = aPoi.poiId;
		this.usedInTrip = aPoi.usedInTrip;
		this.mtripId = aPoi.mtripId;
		this.description = aPoi.description;
		this.street = aPoi.street;
		this.houseNumber = aPoi.houseNumber;
		this.duration = aPoi.duration;
		this.categoryId = aPoi.categoryId;
		this.createdAt = aPoi.createdAt;
		this.isFavorite = aPoi.isFavorite;
		this.numberOfRooms = aPoi.numberOfRooms;
		this.bookingId = aPoi.bookingId;
		this.isNew = aPoi.isNew;
		this.active = aPoi.active;
		this.isPrivate = aPoi.isPrivate;
		this.shareId = aPoi.shareId;
		this.ownerId = aPoi.ownerId;
		this.shareCode = aPoi.shareCode;
		this.pictureCount = aPoi.pictureCount;
		this.hasVideo = aPoi.hasVideo;
		this.isOwned = aPoi.isOwned;
		this.localId = aPoi.localId;
		this.alreadySuggested = aPoi.alreadySuggested;
		this.isShared = aPoi.isShared;
		this.iphonePoiId = aPoi.iphonePoiId;
		this.cityId = aPoi.cityId;
		this.userId = aPoi.userId;
		this.active2 = aPoi.active2;
		this.subjectId = aPoi.subjectId;
		this.color = aPoi.color;
		this.showRating = aPoi.showRating;
		this.hasPostEntryFlag = aPoi.hasPostEntryFlag;
		this.extensionId = aPoi.extensionId;
		this.symbol = aPoi.symbol;
		this.kind = aPoi.kind;
		this.isBookmarked = aPoi.isBookmarked;
		this.pictureId = aPoi.pictureId;
		this.address2 = aPoi.address2;
		this.code = aPoi.code;
		this.active3 = aPoi.active3;
		this.rangeType = aPoi.rangeType;
		this.hasOpeningHours = aPoi.hasOpeningHours;
		this.hasNearby = aPoi.hasNearby;
		this.hasTourPass = aPoi.hasTourPass;
		this.hasBookingInfo = aPoi.hasBookingInfo;
		this.cityAreaName = aPoi.cityAreaName;
		this.hasYelp = aPoi.hasYelp;
		this.yelpUrl = aPoi.yelpUrl;
		this.visitDuration = aPoi.visitDuration;
		this.visitOrder = aPoi.visitOrder;
		this.cityName = aPoi.cityName;
		this.hasMorePictures = aPoi.hasMorePictures;
		this.strikeText = aPoi.strikeText;
		this.cityAreaId = aPoi.cityAreaId;
		this.maxGuests = aPoi.maxGuests;
		this.photoCredit = aPoi.photoCredit;
		this.pictures = aPoi.pictures;
		this.reviewable = aPoi.reviewable;
		this.bookingUrl = aPoi.bookingUrl;
		this.isBookable = aPoi.isBookable;
		this.fromCruise = aPoi.fromCruise;
	}

	/**
	 * Only the name, formatted address and phone number are taken. The position is set only when
	 * the details carry a location; otherwise the a_2 defaults remain. A null argument leaves
	 * every field at its default.
	 */
	public Poi(PlaceDetails aPlaceDetails) {
		if (aPlaceDetails != null) {
			org.mapsforge.a.a.a_2 location = aPlaceDetails.location;
			if (location != null) {
				setLatitude(location.getLatitude());
				setLongitude(aPlaceDetails.location.getLongitude());
			}

			this.name = aPlaceDetails.name;
			this.address = aPlaceDetails.formattedAddress;
			this.phone = aPlaceDetails.phoneNumber;
		}
	}

	/**
	 * Mirrors the marker constructor. The picture's poiRowId becomes the local key and its image
	 * file name the POI name. The subject is fixed to 900002, and its rank and note become color
	 * and symbol.
	 */
	public Poi(Picture aPicture, Database aHelper) {
		if (aPicture != null) {
			poiId = aPicture.poiRowId;
			this.name = aPicture.imageFileName;
			setLatitude(aPicture.getLatitude());
			setLongitude(aPicture.getLongitude());
			subjectId = 900002;
			SubjectInfo aTrip = CityAreaModel.getBySubject(aHelper, 900002);
			this.color = aTrip.rank;
			this.symbol = aTrip.note;
		}
	}

	/**
	 * Builds a suggested POI from a server JSON object. org.json's opt getters never throw for a
	 * missing key: optString gives "", optInt 0, optBoolean false and optDouble NaN, so a missing
	 * latitude becomes NaN. poi_id becomes mtripId, and alreadySuggested is always set.
	 */
	public Poi(JSONObject jsonObject) {
		email = jsonObject.optString("email");
		houseNumber = jsonObject.optString("house_no");
		localId = jsonObject.optString("id_local");
		userId = jsonObject.optInt("user_id");
		setLatitude(jsonObject.optDouble("latitude"));
		setLongitude(jsonObject.optDouble("longitude"));
		name = jsonObject.optString("name");
		phone = jsonObject.optString("phone");
		mtripId = jsonObject.optInt("poi_id");
		street = jsonObject.optString("street");
		subjectId = jsonObject.optInt("subject_id");
		reviewable = jsonObject.optBoolean("reviewable");
		// Only zip goes through nullToEmpty; the other optString values are stored exactly as
		// returned.
		zip = CommonUtils.nullToEmpty(jsonObject.optString("zip"));
		alreadySuggested = true;
		fromCruise = jsonObject.optBoolean("from_cruise");

		// The array keeps the JSON length even when items are dropped, which leaves null holes.
		// Each kept picture points to the POI twice: through mtripId (poi_id) as poi, and through
		// the outer object's id as poiIdShare.
		JSONArray picturesJson = jsonObject.optJSONArray("pictures");
		if (picturesJson != null && picturesJson.length() > 0) {
			pictures = new com.velbevik.dao.entity.Picture[picturesJson.length()];
			for (int i = 0; i < picturesJson.length(); i++) {
				JSONObject picturesJsonObject = picturesJson.optJSONObject(i);

				com.velbevik.dao.entity.Picture pic = new com.velbevik.dao.entity.Picture();
				pic.id = picturesJsonObject.optInt("id");
				pic.poi = mtripId;
				pic.poiIdShare = jsonObject.optInt("id");
				pic.imageFileName = picturesJsonObject.optString("image_file_name");
				pic.latitude = picturesJsonObject.optDouble("latitude");
				pic.longitude = picturesJsonObject.optDouble("longitude");
				pic.uri = picturesJsonObject.optString("image_path");

				// A picture is kept when it has a file name or an image path; with neither, its
				// slot stays null.
				if (!CommonUtils.isBlank(pic.imageFileName) || !CommonUtils.isBlank(pic.uri)) {
					pictures[i] = pic;
				}
			}
		}
	}

	public Poi(int aPoiId, int aMTripId) {
		this(aPoiId);
		mtripId = aMTripId;
	}

	/**
	 * Unlike the JSON constructor, this marks the POI as new and private, and the outer id becomes
	 * shareId rather than a picture link. Category, city and description are read too, and zip is
	 * stored exactly as optString returns it.
	 */
	public static Poi fromSharedJson(JSONObject jsonObject) {
		Poi poi = new Poi();
		poi.categoryId = jsonObject.optInt("category_id");
		poi.cityId = jsonObject.optInt("city_id");
		poi.email = jsonObject.optString("email");
		poi.isNew = true;
		poi.isPrivate = true;
		poi.houseNumber = jsonObject.optString("house_no");
		poi.shareId = jsonObject.optInt("id");
		poi.localId = jsonObject.optString("id_local");
		poi.setLatitude(jsonObject.optDouble("latitude"));
		poi.setLongitude(jsonObject.optDouble("longitude"));
		poi.name = jsonObject.optString("name");
		poi.phone = jsonObject.optString("phone");
		poi.mtripId = jsonObject.optInt("poi_id");
		poi.street = jsonObject.optString("street");
		poi.subjectId = jsonObject.optInt("subject_id");
		poi.zip = jsonObject.optString("zip");
		poi.description = jsonObject.optString("description");
		poi.userId = jsonObject.optInt("user_id");
		poi.alreadySuggested = true;
		return poi;
	}

	/**
	 * Returns the POIs of the selected guide whose opening hours overlap the given date range,
	 * with distance columns when userLocation is known. A blank subjectConfItemMtripId skips that
	 * filter, and subject 900001 turns routeFilter on. The caller must close the cursor; null
	 * means the query failed.
	 */
	public static Cursor queryByDateRange(String subjectConfItemMtripId, int subjectId, String sortKey, Date beginDate, Date endDate, Location userLocation, Database db) {

		Cursor singleResultItem = null;
		try {
			// The LANGUAGE join picks one display language per guide. The inner SELECT yields 1
			// when a language flagged ZUSERLANGUAGE=1 has a code listed in the guide's language
			// configuration; LANGUAGE is then that user language, otherwise the guide's default
			// (LANGUAGEDEFAULT). The last join matches a POI to the main trip's visits by server
			// id when it has one, else by share id, else by local id. Most queries below repeat
			// both patterns.
			String ql_query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject   left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1  and zguide.zidmtrip=ztrip.zguide  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

			// The range is widened to whole days: beginTime is the start of beginDate's day and
			// endTime the end of endDate's day. Example: a begin at 15:00 on the 3rd and an end at
			// 09:00 on the 5th are compared as 00:00 on the 3rd through the end of the 5th.
			long beginTime = CommonUtils.dayStart(beginDate).getTime();
			long endTime = CommonUtils.dayEnd(endDate).getTime();

			// distance columns are only added when the user's location is known
			String[] columns = userLocation != null
					? PoiQueries.withDistanceColumns(userLocation.getLatitude(), userLocation.getLongitude(), PoiQueries.poiCaseProjection)
					: PoiQueries.poiCaseProjection;

			// Besides the selected guide, selected categories and active, visible POIs, a POI
			// passes the hours test in any of four ways: an all_year rule not in state 'close', a
			// dated rule overlapping the range (start <= endTime and end >= beginTime), an on-date
			// rule inside the range, or no hours row at all. Example: for the 3rd to the 5th, a
			// rule from the 5th to the 10th overlaps.
			String whereClause =
					"zguide.zisselected=1"
							+ SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject")
							+ SqlFragments.routeFilter(subjectId == 900001)
							+ (CommonUtils.isBlank(subjectConfItemMtripId) ? "" : " AND " + SqlFragments.subjectConfItemFilter(subjectConfItemMtripId))
							+ " and zcategory.ZISSELECTED=1 "
							+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
							+ " AND ( (ZOPERATIONHOURS.zrangetype = 'all_year' AND ZOPERATIONHOURS.zstate != 'close') OR ((ZOPERATIONHOURS.zstartDate <= "
							+ endTime
							+ " AND ZOPERATIONHOURS.zendDate >=" + beginTime
							+ ")) OR ZOPERATIONHOURS.zidmtrip is null OR (ZOPERATIONHOURS.zondate between "
							+ beginTime
							+ " AND " + endTime + ")) "
							+ PoiQueries.orderClauseWithLocation(sortKey, null, false, db.context.getString(com.lybianspider.guide.libya.R.string.Others));

			// The where text already ends with the ordering from orderClauseWithLocation, so the
			// order argument is null and any extra condition must go before that ordering. Every
			// value is inlined, which is why the selection arguments are empty.
			singleResultItem =
					db.query(
							"zsubject",
							ql_query,
							columns,
							whereClause,
							new String[]{},
							null
					);
		} catch (Throwable e) {
			// Any exception, including SQL errors from the assembled fragments, is logged and
			// turned into a null result.
			AppUtils.logException(e, false);
			singleResultItem = null;
		}

		return singleResultItem;
	}

	/**
	 * Lists the POIs of one subject in the selected guide that have a picture and whose opening
	 * hours have not ended before today. It honours the guide's city or city-area filter. order is
	 * passed on to orderClauseWithLocation.
	 */
	public static Cursor queryByGuide(String subjectConfItemMtripId, int subjectId, String sortKey, boolean order, Database db) {

		Cursor singleResultItem = null;
		try {
			String[] columns = PoiQueries.poiListProjection;
			// This query starts from ZPOI, and zguide is joined only on zisselected=1, so the
			// selected guide row is attached to every POI. The CASE in the where clause then
			// decides how the POI's city and city area must relate to that guide.
			String ql_query = " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.cityJoin("ZPOI.zcity")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					// pictures in the user's language first, then the guide's default language, then any language
					+ " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi  left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL  left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE  LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1)  and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi  LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1)  and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE  and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL  LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1)  and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE  and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE  LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1)  and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";

			Calendar cal = Calendar.getInstance();
			// beginDate is today's midnight in milliseconds, so a rule whose end date falls
			// earlier today still passes the zendDate test.
			long beginDate = CommonUtils.truncateToDay(cal.getTime()).getTime();
			// ZA_ZPICTURE is an alias from poiListProjection, which SQLite lets the where clause
			// use; the test drops POIs whose chosen picture is null or empty. The guide's flags
			// select the area rule. With a city-area filter, only main city areas or POIs without
			// one pass. Else, with a city filter, only main cities or POIs without one pass.
			// Otherwise any city of this guide passes.
			String whereClause =
					" ifnull( ZA_ZPICTURE , '') != '' "
							+ " AND zsubject.zidmtrip="
							+ subjectId + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
							+ " AND (ZOPERATIONHOURS.zendDate >=" + beginDate
							+ " OR ZOPERATIONHOURS.zendDate is null) "
							+ " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) "
							+ " ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) "
							+ " ELSE city.zguide=zguide.zidmtrip  END  END) "
							+ (CommonUtils.isBlank(subjectConfItemMtripId) ? "" : " AND " + SqlFragments.subjectConfItemFilter(subjectConfItemMtripId))
							+ " and zcategory.ZISSELECTED=1 "
							+ PoiQueries.orderClauseWithLocation(sortKey, null, order, db.context.getString(com.lybianspider.guide.libya.R.string.Others));
			// The caller owns and must close the returned cursor; null means the query failed.
			singleResultItem = db.query(
					"ZPOI",
					ql_query,
					columns,
					whereClause,
					new String[]{},
					null
			);
		} catch (Throwable e) {
			AppUtils.logException(e, false);
			singleResultItem = null;
		}

		return singleResultItem;
	}


    /**
     * Queries the tracked, active POIs whose geofence has not been notified yet, ordered by distance
     * to the given point and then by subject position.
     */
    public static Cursor queryNearbyPois(a_2 geoPoint, Database mtripDatabase) {
        try {
            double latitude = geoPoint.getLatitude(), longitude = geoPoint.getLongitude();
            // Only the key and coordinates are selected, so callers get nothing else per row.
            String[] columns = {" ZPOI.Z_PK AS _id", "ZPOI.zlatitude AS ZA_ZLATITUDE"
                    , " ZPOI.zlongitude AS ZA_ZLONGITUDE"};
            // The distance expression is built in Java with this point's coordinates inlined, so
            // every call produces new SQL text.
            String poiDistanceExpr = GuideUtils.buildPoiDistanceExpression(latitude, longitude);
            String orderBy = poiDistanceExpr + " DESC , ";
            String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip " +
                    " left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";
            // The selection carries its own order by and LIMIT 99, which is why null is passed as
            // the order argument; any added condition has to go before 'order by'. A POI stays in
            // while ZGEOFENCE_NOTIFIED is anything but 1, including null.
            String selection = "    ZPOI.ZISTRACKING=1  AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND zsubject.ZAGEOFENCEACTIVE=1 AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null ) AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    "order by " + orderBy + " ZSUBJECTCONFITEM.zposition LIMIT 99";
            return mtripDatabase.query("ZSUBJECT", join, columns, selection, null, null);
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        return null;
    }

    /**
     * Queries the POIs of the selected guides for a subject; for the header section types only the
     * per-section counts are queried.
     */
    public static Cursor queryPoiSection(String cityAreaTranslationNameColumnName, int idSubjectAccommodation
            , String subSectionType, List<Integer> idCategories, boolean useCategoryTranslationName
            , boolean showSelectedCategoryFirst, Database mtripDatabase) {
        try {
            // The city-area name in the display language, else the raw city-area name, else an
            // empty string. The header query uses it as a column.
            String cityAreaNameSelection = PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ")
                    + " AS ZCITYAREA_ZNAME";
            // Subject 900001 picks the accommodation variant of availabilityFilter and, in the
            // header query, adds the zpoipricecategory join.
            boolean isAccommodation = idSubjectAccommodation == 900001;
            // A non-blank column name means a search. That adds searchCondition and turns off
            // every section-count column below.
            boolean isSearching = !CommonUtils.isBlank(cityAreaTranslationNameColumnName);
            // The ZVISIT join here keeps only visits on the main trip's current day and current
            // period. The travel-tag join is added only when useCategoryTranslationName is set,
            // which is the same case in which the selection uses categoryFilter.
            String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.poiIdMatch("ZPOI.ZIDMTRIP") + " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID "
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1 "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  AND ztrip.zcurrentdaynumber=zvisit.zdaynumber "
                    + " AND ztrip.zcurrentperiod=zvisit.zperiodtype "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + (useCategoryTranslationName
                    ? " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' "
                    : "");
            String poiIn = " zguide.zisselected=1" + SqlFragments.subjectFilter(idSubjectAccommodation, "zsubject.zidmtrip") + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.availabilityFilter(isAccommodation)
                    + ((isSearching) ? (" AND " + SqlFragments.searchCondition(cityAreaTranslationNameColumnName)) : "");

            // The category restriction is either the given idCategories through
            // SqlFragments.categoryFilter, or every category flagged ZISSELECTED.
            String selection = "";
            if (useCategoryTranslationName) {
                selection = SqlFragments.categoryFilter(idCategories) + "";
            } else {
                selection = " and zcategory.ZISSELECTED=1 ";
            }
            // selection ends with the order clause for subSectionType, so it is a complete where
            // text. The count subqueries below reuse it as it is.
            selection = poiIn + selection + PoiQueries.orderClause(subSectionType
                    , mtripDatabase.context.getString(R.string.Others));
            String selectionSectionCount = "";
            // For the plain cityArea.name and municipality types, every row carries SECTION_COUNT:
            // a subquery counting distinct city-area names or municipalities over the same join
            // and selection. The _header types get counts instead. ITEM_NUMBER_OF_SECTION counts
            // the POIs, and ITEM_NUMBER_OF_SECTION_EMPTY counts those without a city area or with
            // an empty municipality. The type names are compared case-insensitively.
            if (!isSearching && "cityArea.name".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " (SELECT count(distinct( " + PoiQueries.coalesceColumns("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
                        + " )) FROM ZSUBJECT " + join + " WHERE "
                        + selection
                        + " ) AS SECTION_COUNT";
            } else if (!isSearching && "municipality".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT " + join + " WHERE " + selection + " ) AS SECTION_COUNT";
            } else if (!isSearching && "cityArea.name_header".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'" + mtripDatabase.context.getString(R.string.Others) + "')) AS ITEM_NUMBER_OF_SECTION"
                        + " , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else if (!isSearching && "municipality_header".equalsIgnoreCase(subSectionType)) {
                selectionSectionCount = " count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION"
                        + " , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            }

            // Header types run a separate query with a slimmer join. It has no city translation or
            // visit joins, and its projection is the two counts plus the city-area name and the
            // municipality, with the Others label for a missing municipality.
            if ((!isSearching && "cityArea.name_header".equalsIgnoreCase(subSectionType))
                    || (!isSearching && "municipality_header".equalsIgnoreCase(subSectionType))) {
                return mtripDatabase.query("ZSUBJECT", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                        + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                        + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                        + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                        + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                        + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                        + SqlFragments.poiIdMatch("zpoi.zidmtrip")
                        + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                        + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                        + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                        + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                        + (isAccommodation ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : "")
                        , new String[]{selectionSectionCount, cityAreaNameSelection, " coalesce( ZPOI.ZMUNICIPALITY ,'" + mtripDatabase.context.getString(R.string.Others) + "')  AS ZA_ZMUNICIPALITY"}
                        , selection
                        , new String[0]
                        , null);
            }

            // The list query: one row per joined POI with key, usage flags, position, rating,
            // localized names, picture, category, votes, price, favourite flag, subject data, the
            // yelp source URL if any, and the section-count column chosen above.
            return mtripDatabase.query("ZSUBJECT", join, new String[]{
                            "ZPOI.Z_PK AS _id"
                            , "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP"
                            , " CASE WHEN zvisit.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP"
                            , "ZPOI.ZLATITUDE AS ZA_ZLATITUDE"
                            , "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE"
                            , "ZPOI.ZRATING AS ZA_ZRATING"
                            , "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK"
                            , PoiQueries.coalesceColumns("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME"
                            , SqlFragments.pictureColumn() + " AS ZA_ZPICTURE"
                            , "ZPOI.ZCITYAREA AS ZA_ZCITYAREA"
                            , "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZNAME"
                            , " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + PoiQueries.coalesceColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME"
                            , "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES"
                            , "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE"
                            , "ZPOI.ZFAVORITE AS ZA_ZFAVORITE"
                            , "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP"
                            , "ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED"
                            , "ZPOIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP"
                            , "ZPOI.ZFEATURED AS ZA_ZFEATURED"
                            , "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL"
                            , "ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE"
                            , "ZSUBJECT.ZTYPE AS ZTYPE"
                            , "PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP"
                            , "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"
                            , " CASE WHEN zvisit.z_pk>0 AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD"
                            , " (select zsource.zurl FROM zsource "
                            + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.zidmtrip "
                            + " where  ZSOURCETYPE.zname='yelp' AND ZSOURCETYPE.zvisible=1 "
                            + "AND ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip "
                            + " LIMIT 1) AS ZA_HAS_YELP"
                            ,PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME"
                            , " ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY"
                            , selectionSectionCount
                    }, selection
                    , new String[0]
                    , null);
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        }
        return null;
    }

    /**
     * Check if there are any accommodation POIs in the selected guides.
     */
    public static boolean hasAccommodationPois(Database mtripDatabase) {
        Cursor cursor = null;
        try {
            // LIMIT 1 stops at the first matching POI. The result is true only when that row's
            // Z_PK is above 0, so no row, a failure or a null key all give false. The cursor is
            // closed in finally on every path.
            String query = " SELECT ZPOI.z_pk FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + SqlFragments.cityAreaFilter("ZPOI.ZCITYAREA")
                    + " WHERE "
                    + " zsubject.ztype='accommodation' "
                    + " AND zguide.zisselected=1 "
                    + " AND zpoi.zsubject=zsubject.zidmtrip"
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.availabilityFilter(false)
                    + " LIMIT 1";
            cursor = mtripDatabase.rawQuery(query, (String[]) null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Check if there are any favorite POIs in the selected guides.
     */
    public static boolean hasFavoritePois(Database mtripDatabase) {
        Cursor cursor = null;
        try {
            // The same pattern for favourites, but joined from the selected guide through its
            // cities instead of from subjects, so POIs of any subject count.
            String query = " SELECT ZPOI.z_pk FROM zguide "
                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " WHERE "
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + "AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1"
                    + " LIMIT 1";
            cursor = mtripDatabase.rawQuery(query, (String[]) null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return false;
    }
    /**
     * A key separate from poiId: save copies it into the stored entity's id when it is above 0.
     */
    public int id;

    /**
     * addUnsharedPois stores the server id here rather than in mtripId.
     */
    public int mTripId;
    /**
     * poiName and poiPhone are what toJson2 sends as name and phone. addUnsharedPois fills them
     * and leaves name and phone unset.
     */
    public String poiName;

    public String poiPhone;
    /**
     * Defaults to 1.0; the loaders overwrite it with ZPOI.ZRATING.
     */
    public float rating = 1.00f;

    /**
     * Returns active, visible POIs of active subjects in the selected guide, leaving out
     * advertising, coupon, free_text and activity subjects. Distance columns are computed from
     * coremapGeoPoint. SqlFragments.subjectCondition turns subjectPoiSql into a condition. Null on
     * failure; otherwise the caller closes the cursor.
     */
    public static Cursor querySubjectPois(String subjectPoiSql, a_2 coremapGeoPoint, Database database)
    {
        try
        {
            // GROUP BY _id keeps one row per POI despite the one-to-many joins. It is part of the
            // where text, so any added condition must go before it.
            String whereSql =
                " zguide.zisselected=1 "+
                    " AND  zsubject.ZISACTIVE=1 and zsubject.ztype != 'advertising' " +
                    "AND zsubject.ztype != 'coupon' AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' "+
                    " AND ZPOI.ZISACTIVE=1 "+
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    " AND "+
                    SqlFragments.subjectCondition(subjectPoiSql)+
                    " GROUP BY _id";

            return database.query(
                    "zsubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                        " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                        " left join zcity city on zguide.zidmtrip=city.zguide " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip " +
                        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                        " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                        " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        SqlFragments.joinOnPoi("ZPOI.zidmtrip")+
                        " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.joinOnCategory("ZPOI.ZCATEGORY")+
                        SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA")+
                        " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                        " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                        " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                        " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    PoiQueries.columnsWithDistance(coremapGeoPoint, PoiQueries.subjectPoiColumns),
                    whereSql,
                    new String[]{}, null
            );
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return null;
        }
    }

    /**
     * Adds, as JSON, the user's own POIs that were never shared or changed since they were shared.
     */
    public static void addUnsharedPois(JSONArray result, Database database)
    {
        Cursor c=null;
        try
        {
            // Only the user's own POIs qualify: zidmtrip=0 leaves out guide POIs, the city must
            // belong to the selected guide and the subject must be set. A POI is sent when it was
            // never shared (zidShare null or below 1) or was updated after its last share.
            // Example: zsharedAt 1000 and zupdatedAt 1500 sends it again; zupdatedAt 0 keeps it
            // out.
            c = database.query(
                "ZPOI",
                " left join zguide on zguide.zisselected=1 "+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "+
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.leftJoinCityArea("ZPOI.zcityarea")+
                    SqlFragments.leftJoinCity("ZPOI.ZCITY") +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                    " left join ztrip on ztrip.zismain=1 "+
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and " +
                    "case " +
                    "when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    "else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    "else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "+
                    " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "+
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                PoiQueries.sharePoiColumns,
                "ZPOI.zidmtrip=0 and CITY.zguide=zguide.zidmtrip " +
                    "AND ZSUBJECT.ZIDMTRIP>0 " +
                    "AND ((ZPOI.zidShare is null OR ZPOI.zidShare <1) " +
                                 "OR (ZPOI.zidShare >0 AND ZPOI.zupdatedAt >0 AND ZPOI.zupdatedAt > ZPOI.zsharedAt))",
                 new String[]{}, "ZPOI.z_pk"
             );

            while (c!=null && c.moveToNext()) {

                // Each row becomes a Poi keyed by Z_PK. The name and phone go into poiName and
                // poiPhone because toJson2 reads those fields.
                Poi poi=new Poi(c.getInt(c.getColumnIndex("_id")));

                poi.mTripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));

                poi.zip = c.getString(c.getColumnIndex("ZA_ZZIP"));
                poi.street = c.getString(c.getColumnIndex("ZA_ZSTREET"));
                poi.houseNumber = c.getString(c.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.poiPhone = c.getString(c.getColumnIndex("ZA_ZPHONE"));
                poi.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));


                poi.poiName = c.getString(c.getColumnIndex("ZA_ZNAME"));
                poi.picture = c.getString(c.getColumnIndex("ZA_ZPICTURE"));
                poi.favorite = (1 == c.getInt(c.getColumnIndex("ZA_ZFAVORITE")));
                poi.fax = c.getString(c.getColumnIndex("ZA_ZFAX"));
                poi.categoryId = c.getInt(c.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
                poi.subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                poi.zip = c.getString(c.getColumnIndex("ZA_ZZIP"));
                poi.municipality=c.getString(c.getColumnIndex("ZA_ZMUNICIPALITY"));
                poi.categoryName = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.cityAreaId = c.getInt(c.getColumnIndex("ZA_ZCITYAREA"));
                poi.cityId = c.getInt(c.getColumnIndex("ZA_ZCITY"));
                poi.email = c.getString(c.getColumnIndex("ZA_ZEMAIL"));
                poi.usedInTrip = (c.getInt(c.getColumnIndex("ZA_ZUSEDINTRIP")) == 1);
                poi.homepage = c.getString(c.getColumnIndex("ZA_ZHOMEPAGE"));
                poi.numberOfVotes = c.getInt(c.getColumnIndex("ZA_ZNUMBEROFVOTES"));
                // The description is the ZDESCRIPTION row joined by local id in the display
                // language; it is null when that language has none.
                poi.description = c.getString(c.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));

                // Without a city, the POI is reported under the one taken from the bounding box (1 if there is none)
                if ( poi.cityId <= 0 ) {
                    // BoundingBox.current is asked again for every row without a city, so the
                    // fallback follows whatever box that call returns.
                    BoundingBox boundingBox = BoundingBox.current(database);
                    if( boundingBox!=null ) {
                        // The fallback city id goes into maxGuests, which toJson2 writes as
                        // "city_id" when the POI has no city of its own.
                        poi.maxGuests=boundingBox.cityId;
                    } else {
                        poi.maxGuests=1;
                    }
                }


                poi.iphonePoiId = c.getString(c.getColumnIndex("ZA_ZIDLOCAL"));
                // isShared here carries ZMANUALLYDELETEDFROMTRIP, which toJson2 sends under
                // manuallyDeletedFromTrip.
                poi.isShared = c.getInt(c.getColumnIndex("ZA_ZMANUALLYDELETEDFROMTRIP")) == 1;
                poi.isPrivate = c.getInt(c.getColumnIndex("ZA_ZISPRIVATE")) == 1;
                poi.shareId = c.getInt(c.getColumnIndex("ZA_ZIDSHARE"));
                poi.alreadySuggested = c.getInt(c.getColumnIndex("ZA_ZALREADYSUGGESTED")) == 1;

                // This second read replaces the category id taken from ZA_ZCATEGORY_ZIDMTRIP
                // above, so the category_id sent is the one from the ZCATEGORY_ZIDMTRIP column.
                poi.categoryId=c.getInt(c.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                // A failure on any row ends the loop through the catch; POIs already put into
                // result stay there.
                result.put( poi.toJson2() );
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.close(c);
        }
    }

    /**
     * The JSON body for one unshared POI. id is sent only when the POI already has a share id, so
     * a first upload goes without it. A JSONException yields null instead of an object.
     */
    private JSONObject toJson2()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("id_local", this.iphonePoiId);

            if(shareId > 0)
                jsonObject.put("id", this.shareId);

            jsonObject.put("subject_id", this.subjectId);
            jsonObject.put("category_id", this.categoryId);
            jsonObject.put("created_at", this.createdAt);
            // "city_id" is the POI's city; a POI without one is sent with the fallback city kept in
            // maxGuests.
            jsonObject.put("city_id", cityId > 0 ? cityId : maxGuests);
            jsonObject.put("name", this.poiName);
            jsonObject.put("latitude", this.getLatitude());
            jsonObject.put("longitude", this.getLongitude());
            jsonObject.put("house_number", this.houseNumber);
            jsonObject.put("street", this.street);
            jsonObject.put("zip", this.zip);
            jsonObject.put("phone", this.poiPhone);
            jsonObject.put("email", this.email);
            jsonObject.put("isPrivate", isPrivate);
            jsonObject.put("usedInTrip", usedInTrip);
            jsonObject.put("alreadySuggested", alreadySuggested);
            jsonObject.put("manuallyDeletedFromTrip", isShared);
            jsonObject.put("description", description);

            return jsonObject;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Finds the user's own suggestions for a city. A POI qualifies when its city has no SKU, SKU 0
     * or the given SKU, and it was never suggested, has no server id and is not private. Single
     * quotes in skuSql are doubled so the value stays one SQL literal; String.valueOf turns a null
     * SKU into the text null. The caller closes the cursor; null means failure.
     */
    public static Cursor queryPoisBySku(String skuSql, Database database) {
        Cursor cursor=null;
        try {
            cursor = database.query(
                    "ZPOI",
                    " left join zguide on zguide.zisselected=1 " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                            " LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip" +
                            " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE " +
                            " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                            " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                            " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + SqlFragments.joinOnCity("zpoi.zcity"),

                    new String[]{
                            "distinct(ZPOI.Z_PK) AS _id",
                            "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
                            "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
                            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                            "ZPOI.ZEMAIL AS ZA_ZEMAIL",
                            "ZPOI.ZSTREET AS ZA_ZSTREET",
                            "ZPOI.ZNAME AS ZA_ZNAME",
                            SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
                            "ZPOI.ZZIP AS ZA_ZZIP",
                            "ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
                            "ZPOI.ZPHONE AS ZA_ZPHONE",
                            "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                            "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP",
                            "ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
                            "ZPOI.ZFAX AS ZA_ZFAX",
                    },
                    "(city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '" + String.valueOf(skuSql).replace("'", "''") + "') AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null) AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)",
                    null,
                    null
            );
        } catch(Throwable t) {
            AppUtils.logError(t, false);
        }
        return cursor;
    }


    /**
     * Distinct municipalities of active, visible POIs in the selected guide, optionally for one
     * subject; a missing municipality shows as the localized _none_ text. Sorting uses the raw
     * column, so in SQLite the null entries come first. There is no try block, so any exception
     * from queryJoined reaches the caller.
     */
    public static Cursor queryMunicipalities(Database database, int subjectId)
    {
        Cursor cursor
            = database.queryJoined("zguide" ,
                " left join zcity city on city.zguide=zguide.zidmtrip " +
                "left join zpoi on zpoi.zcity=city.zidmtrip " +
                " left join zsubject on zsubject.zidmtrip=zpoi.zsubject ",
                new String[] { " distinct( ifnull( ZPOI.zmunicipality , '"+database.context.getString(R.string._none_)+"')  ) AS ZA_ZMUNICIPALITY" },
                " zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject"),
            new String [] {},
            " ZPOI.ZMUNICIPALITY asc ", false);
        return cursor;
    }

    /**
     * Looks up an active POI by server id and returns {subject id, Z_PK}. It returns null for a
     * negative id, no match or a failure. An id of 0 is accepted and then matches the first active
     * POI whose zidmtrip is 0.
     */
    public static Integer[] querySubjectAndPoiIds(Database database, int poiId)
    {
        Cursor cursor = null;
        try
        {
            if( poiId < 0 ){
                return null;
            } else {
                String sql =
                        " SELECT zpoi.zsubject, ZPOI.z_pk FROM ZPOI " +
                                " WHERE " +
                                " ZPOI.zisactive=1 AND ZPOI.zidmtrip="+poiId+" LIMIT 1";
                cursor = database.rawQuery(sql, (String[]) null);
                if (cursor != null && cursor.moveToFirst()) {
                    return new Integer[]{cursor.getInt(0), cursor.getInt(1)};
                } else {
                    return null;
                }
            }
        }
        catch (Throwable t)
        {
            AppUtils.logError(t, false);
        }
        finally
        {
            AppUtils.close(cursor);
        }
        return null;
    }


    /**
     * Builds the image URL of a guide POI's main picture from the picture's server id and file
     * name. When the POI has no picture, the joined columns are null and buildImageUrl receives 0
     * and null. Null comes back only for a negative id, no POI row or a failure.
     */
    public static String queryPicturePath(Database database, int poiId)
    {
        Cursor cursor = null;
        try
        {
            if( poiId < 0 ){
                return null;
            } else {
                String sql = " SELECT  ZPICTURE.ZIDMTRIP, zpicture.zimagefilename FROM ZPOI " +
                " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture WHERE " +
                        " ZPOI.zidmtrip=" + poiId;
                cursor = database.rawQuery(sql, (String[]) null);
                if (cursor != null && cursor.moveToFirst()) {
                    return ImageUrls.buildImageUrl(cursor.getInt(0), cursor.getString(1));
                } else {
                    return null;
                }
            }
        }
        catch (Throwable t)
        {
            AppUtils.logError(t, false);
        }
        finally
        {
            AppUtils.close(cursor);
        }
        return null;
    }
    public boolean isSuggested;


    /**
     * True when the POI with this server id belongs to a coupon subject. False for an id of 0 or
     * less, no match or a failure; the cursor is always closed.
     */
    public static boolean hasCouponPoi(Database database, int poiId)
    {
        boolean hasCoupon = false;
        Cursor cursor = null;
        try
        {
            if(poiId <= 0){
                return hasCoupon;
            }
            String columns = "SELECT zsubject.ztype";
            cursor = database.rawQuery(columns + " FROM ZPOI LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject WHERE ZPOI.zidmtrip="+poiId+" AND zsubject.ztype = 'coupon' ", null);
            if(cursor != null && cursor.moveToFirst()){
                hasCoupon = true;
            }
        }catch(Throwable throwable){
            AppUtils.logException(throwable, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return hasCoupon;
    }

    /**
     * Up to four POIs that the POI with server id poiId relates to through ZPOIRELATION, most
     * popular first. POIs carrying the tag chosen by the zancillary CASE, or tag 202, are left
     * out. Null for an id of 0 or less or on failure; otherwise the caller closes the cursor.
     */
    public static Cursor getTopPois(Database database, int poiId)
    {
        Cursor pois = null;
        if(poiId <= 0){
            return pois;
        }
        try
        {
            String join =" left join zcity city on city.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi="+poiId+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")+
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"  +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP")+
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    +" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";
            String sort = "ZPOI.zpopularityrank DESC";
            String columns = PoiQueries.joinColumns(PoiQueries.poiBasicProjection);

            // ZPOIRELATION is joined on zfrompoi only; this condition ties its ztopoi to the POI
            // row. GROUP BY ZPOI.z_pk keeps one row per POI despite the tag and relation joins,
            // and LIMIT 4 applies after the popularity sort.
            String where = "zguide.zisselected=1 "+
                    " AND zpoi.zcity=city.zidmtrip "+

                    //related poi's
                    " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip" +
                    " AND ZPOI.zidmtrip not in(" +
                    " select ZPOI.zidmtrip FROM ZPOI " +
                    " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'" +
                    " WHERE (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END" +
                    " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
                    " OR zmodeltag.ztag=202)" +
                    " ) GROUP BY ZPOI.z_pk order by "+sort+
                    " LIMIT 4";

            // The statement is assembled by hand from the column list, the join and the where
            // text; poiId is inlined as an int.
            pois = database.rawQuery(
                    " SELECT "+columns +
                            " FROM zguide " +join+
                            " WHERE "+where, null);
        }
        catch(Throwable throwable)
        {
            AppUtils.logException(throwable, false);
        }
        return pois;
    }

    /**
     * Reviews of the POI with local key poiId, leaving out reviews whose name equals the localized
     * 'me' text. They are ordered by a language-match key and then by latest update. Reviews with
     * a null ZNAME drop out as well, because the inequality is not true for NULL. The caller
     * closes the cursor; null on failure.
     */
    public static Cursor getReviews(Database database, int poiId){
        Cursor reviewCursor = null;
        String where = "";
        try
        {
            where = " AND ZREVIEW.zname!='"+database.context.getString(R.string.me)+"'";
            reviewCursor = database.rawQuery
                            (" SELECT ZREVIEW.Z_PK AS _id " +
                                    ",ZREVIEW.ZNAME AS ZREVIEW_ZNAME " +
                                    ",ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP" +
                                    ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT" +
                                    ",ZREVIEW.ZIDSHARE AS ZIDSHARE"+
                                    ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"+
                                    ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"+
                                    " FROM zpoi "+
                                    " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "+
                                    " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip)"+
                                    " left join zguide on zguide.zisselected=1 "+
                                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                                    " WHERE zpoi.z_pk="+poiId+where+
                                    " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) DESC ,ZREVIEW.zupdatedat DESC "
                            , null);

        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return reviewCursor;
    }

    /**
     * Marks the POI with this Z_PK as already suggested and, when fileName is given, every picture
     * with that file name. The return value reflects only the POI update; the picture update count
     * is not checked.
     */
    public static boolean markSuggested(Database database, int poiId, String fileName){
        boolean isDone = false;
        try{
            ContentValues contentValues = new ContentValues();
            contentValues.put("zalreadysuggested","1");
            if(!CommonUtils.isEmpty(fileName)){
                database.update("zpicture", "ZIMAGEFILENAME = '"+fileName.replace("'", "''")+"'", contentValues);
            }
            int count = database.update("ZPOI", "z_pk="+poiId, contentValues);
            isDone = (count>0?true:false);
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return isDone;
    }
    /**
     * Reports two screen views for the POI: a detailed path (guide name / Poi_View / subject /
     * category / POI name) and a short path (/Poi_View/subject). Nothing is reported for an id of
     * 0 or less, when no row matches, or when the activity is null or finishing.
     */
    public static void showPoiView(Database database, int poiId, BaseMainMtripActivity baseMainMtripActivity) {
        new EmptyHolder();
        Cursor getPoiListCursor = null;
        String cityName = "";
        String poiName = "";
        String poiCategory = "";
        String poiSubject = "";
        try {
            if(poiId <= 0){
                return;
            }
            String query = " SELECT zguide.zname ,zsubject.zname ,zcategory.zname ,zpoi.zname " +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory " +
                    " WHERE  zguide.zisselected=1 AND zpoi.z_pk=" + poiId;
            getPoiListCursor = database.rawQuery(query, null);
            if (getPoiListCursor != null) {
                if (getPoiListCursor.moveToFirst()) {
                    if (baseMainMtripActivity != null && !baseMainMtripActivity.isFinishing()) {
                        // Column 0 is the guide's name, kept as cityName for the tracked path.
                        cityName = getPoiListCursor.getString(0);
                        poiSubject = getPoiListCursor.getString(1);
                        poiCategory = getPoiListCursor.getString(2);
                        poiName = getPoiListCursor.getString(3);
                        baseMainMtripActivity.trackScreenView(cityName + "/" + "Poi_View" + "/" + poiSubject + "/" + poiCategory + "/" + poiName, false, true);
                        baseMainMtripActivity.trackScreenView("/" + "Poi_View" + "/" + poiSubject, true, false);
                    }
                }
            }
        }  catch(Exception e)    {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(getPoiListCursor);
        }
    }
    /**
     * Finds a POI's local key by its untranslated name, with single quotes doubled. Returns -1
     * when nothing matches or the query fails.
     */
    public static int findPoiIdByName(Database database, String poiName){
        Cursor cursor = null;
        int poiId = -1;
        try{
            cursor = database.query("ZPOI", new String[]{"z_pk"},
                    "zname = '"+poiName.replaceAll("'", "''")+"'", null);
            if (cursor != null && cursor.getCount() > 0) {
                poiId = cursor.getInt(0);
            }
        }catch(Throwable e){
            AppUtils.logException(e, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return poiId;
    }
    /**
     * The same lookup by local id. A null id is concatenated as the text null, so it only matches
     * a row whose zidlocal is that text.
     */
    public static int findPoiIdByLocalId(Database database, String poiLocalId){
        Cursor cursor = null;
        int poiId = -1;
        try{
            cursor = database.query("ZPOI", new String[]{"z_pk"},
                    " zidlocal = '"+(poiLocalId == null ? null : poiLocalId.replace("'", "''"))+"'", null);
            if (cursor != null && cursor.getCount() > 0) {
                poiId = cursor.getInt(0);
            }
        }catch(Throwable e){
            AppUtils.logException(e, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return poiId;
    }
    /**
     * POIs inside the nearbyRadius box around worldLocation, optionally of one subject and without
     * excludedPoiId, with distance columns from that point. Returns null for a null location, a
     * null box or a failure.
     */
    public static Cursor queryNearbyPois(Database database, int subjectId, a_2 worldLocation, int excludedPoiId)
    {
        if(worldLocation == null){
            return null;
        }
        Cursor getNearbyPoi = null;
        try{
            // The box size comes from GuideCache's nearbyRadius. A null box returns null without
            // querying.
            BoundingBox boundingBox = MapUtils.boundingBoxAround(worldLocation, GuideCache.getInstance(database.context).nearbyRadius);
            if(boundingBox == null){
                return getNearbyPoi;
            }
            String[] columns = PoiQueries.withDistanceColumnsFromLocation(worldLocation, PoiQueries.poiYelpListProjection);
            // ZA_ZDISTANCE DESC is used only when worldLocation.i() returns true; otherwise the
            // sort is empty and SQLite's row order applies.
            String sort = (worldLocation != null && worldLocation.i())?"ZA_ZDISTANCE DESC ":"";
            String join = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP")+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")+SqlFragments.subjectJoin("zsubject.zidmtrip")+
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            // excludedPoiId and subjectId add their conditions only when above 0, so 0 means no
            // exclusion and any subject.
            String where = " zguide.zisselected=1"+
                    (excludedPoiId > 0? " AND ZPOI.z_pk!="+excludedPoiId:"")+
                    " AND ZPOI.ZISACTIVE=1" +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    (subjectId> 0? " AND zpoi.zsubject = "+subjectId :"")+
                    " AND (  (ZPOI.ZLATITUDE BETWEEN "+boundingBox.minLatitude+" AND "+boundingBox.maxLatitude+
                    " AND ZPOI.zlongitude BETWEEN "+boundingBox.minLongitude+" AND "+boundingBox.maxLongitude+") ) ";

            getNearbyPoi = database.queryJoined("ZGUIDE", join, columns
                    , where, new String[0], sort);
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return getNearbyPoi;
    }
    /**
     * True when the POI has valid coordinates and another active, visible POI of the selected
     * guide lies in the nearby box around it. The POI itself is excluded by its Z_PK. A null POI
     * or an error gives false.
     */
    public static boolean hasPoiAt(Database database, Poi pois){
        try {
            return (pois != null && MapUtils.isValidCoordinate(pois.getLatitude(), pois.getLongitude())
                    && existsOtherPoiNear(database, new a_2(pois.getLatitude(), pois.getLongitude()), pois.poiId));
        }catch(Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }
    /**
     * Uses the same box and visibility rules as queryNearbyPois, but only checks that one row
     * exists.
     */
    private static boolean existsOtherPoiNear(Database database, a_2 location, int excludedPoiId){
        Cursor getArea;
        getArea = null;
        boolean exists = false;
        try{
            BoundingBox boundingBox = MapUtils.boundingBoxAround(location, GuideCache.getInstance(database.context).nearbyRadius);
            if(boundingBox == null){
                return exists;
            }
            String join = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip ";

            String where = " zguide.zisselected=1" +
                    " AND ZPOI.ZISACTIVE=1" +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    (excludedPoiId > 0 ? " AND ZPOI.z_pk!=" + excludedPoiId : "") +
                    " AND ((ZPOI.ZLATITUDE BETWEEN "+boundingBox.minLatitude+" AND "+boundingBox.maxLatitude +
                    " AND ZPOI.zlongitude BETWEEN "+boundingBox.minLongitude+" AND "+boundingBox.maxLongitude+")) ";

            getArea = database.rawQuery(" SELECT ZPOI.z_pk FROM ZGUIDE " + join
                    + " WHERE " + where + " LIMIT 1 ", null);
            // With LIMIT 1 the count is 0 or 1; a null cursor counts as 0.
            if((getArea != null ? getArea.getCount() : 0) > 0){
                exists = true;
            }
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }finally{
            AppUtils.closeCursor(getArea);
        }
        return exists;
    }

    /** Loads up to four popular tour POIs related to the given POI, with name, picture, id and subject. */
    public static ArrayList<Poi> loadTopTourPois(Database db, int poiIdFrom) {
        ArrayList<Poi> p = new ArrayList<Poi>();
        Cursor cursor = null;
        try {
            // A related tour POI must have a non-empty description in the display language. The
            // positional reads below follow the SELECT list: _id at 0, picture at 1, the name at
            // 2, zidmtrip at 3 and zsubject at 4. This holds only while localizedPoiNameColumn
            // yields a single column.
            String query = " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn()
                    + " AS ZA_ZPICTURE," + PoiQueries.localizedPoiNameColumn()
                    + ",zpoi.zidmtrip ,zpoi.zsubject  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi =" + poiIdFrom
                    + " AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) )  GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = db.rawQuery(query, null);
            // Each row becomes a Poi keyed by Z_PK, with name, picture, server id and subject.
            while (cursor != null && cursor.moveToNext()) {
                Poi pp = new Poi(cursor.getInt(0));
                pp.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                pp.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                pp.mtripId = cursor.getInt(3);
                pp.subjectId = cursor.getInt(4);
                p.add(pp);
            }
        }
        catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    /** Queries up to four tour POIs related to the given POI; returns null for a non-positive id or on error. */
    public static Cursor queryTourPois(Database db, int poiId) {
        if (poiId <= 0) return null;

        Cursor cursor = null;
        try {
            // Applies the same relation, description and tag rules as loadTopTourPois and returns
            // the poiBasicProjection columns for the caller to read. Here the tag exclusion is not
            // limited to the POI's city.
            String query = " SELECT " + PoiQueries.joinColumns(PoiQueries.poiBasicProjection)
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi =" + poiId
                    + " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";
            // The caller owns the returned cursor and must close it.
            cursor = db.rawQuery(query, null);
            return cursor;

        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return null;
        }

    }

    /** Queries up to four still valid coupon POIs related to the given POI; returns null for a non-positive id or on error. */
    public static Cursor queryCouponPois(Database db, int poiId) {
        if (poiId <= 0) return null;

        Cursor cursor = null;
        try {
            Date dateNow = Calendar.getInstance().getTime();
            // A coupon counts as valid while one of its hours rows ends today or later, or has no
            // end date. Today is truncated to midnight, so a coupon ending earlier today still
            // appears.
            final String queryCouponPois = " SELECT " + PoiQueries.joinColumns(PoiQueries.poiCategoryProjection)
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.operationHoursJoin("zpoi.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.modelTagJoin("zpoi.zsubject")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi =" + poiId
                    + " AND (ZOPERATIONHOURS.zendDate >=" + CommonUtils.truncateToDay(dateNow).getTime() + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = db.rawQuery(queryCouponPois, null);
            return cursor;

        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return null;
        }

    }

    /** Loads up to four still valid coupon POIs related to the given POI, with name, picture and subject translation. */
    public static ArrayList<Poi> loadTopCouponPois(Database db, int poiId1) {
        ArrayList<Poi> p = new ArrayList<Poi>();
        Cursor cursor = null;
        try {
            Date dateNow = Calendar.getInstance().getTime();
            final String queryTopCouponPois = " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn()
                    + " AS ZA_ZPICTURE," + PoiQueries.localizedPoiNameColumn() + "," + PoiQueries.subjectTranslationColumn()
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.modelTagJoin("zsubject.zidmtrip")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN "
                    + " zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END )"
                    + " AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = " + poiId1
                    + " AND (ZOPERATIONHOURS.zendDate >=" + CommonUtils.truncateToDay(dateNow).getTime() + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = db.rawQuery(queryTopCouponPois, null);
            while (cursor != null && cursor.moveToNext()) {
                Poi pp = new Poi(cursor.getInt(0));
                pp.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                pp.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                // rangeType carries the subject's translated name for display.
                pp.rangeType = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                p.add(pp);
            }
        }
        catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    public String remark;

    /**
     * The POIs of a shared list, in the list's position order, for a positive shareId; null
     * otherwise or on failure. ZA_ZIDSHARE is the list's share id from ZUSER_POI_RELATIONS, not
     * the POI's own share id. POIs are joined by server id.
     */
    public static Cursor querySharePois(Database database, int shareId) {
        if (shareId <= 0)
            return null;
        try {
            String sql = "SELECT ZPOI.z_pk AS _id, zsubject.zsymbol AS ZSYMBOL, " + PoiQueries.localizedPoiNameColumn() +
                    ", ZSUBJECT.ZTYPE AS ZTYPE " +
                    ", ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZA_ZIDSHARE" +
                    ",ZPOI.zidmtrip AS ZA_ZIDMTRIP" +
                    " FROM ZUSER_POI_RELATIONS" +
                    " left join zguide on zguide.zisselected=1 " +

                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +

                    " LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip" +
                    " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " + shareId +
                    " order by ZUSER_POI_RELATIONS.zposition asc";
            return database.rawQuery(sql, null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /**
     * Clears the favourite flag of the POI with this local key through updateFavorite.
     */
    public static boolean clearFavorite(Database database, int poiId) {
        return updateFavorite(database, false, poiId);
    }

    /**
     * Sets ZPOI.zfavorite to 1 or 0 on the row with this Z_PK. Returns false for a key of 0 or
     * less, when no row changed, or on failure.
     */
    public static boolean updateFavorite(Database database, boolean favorite, int poiId) {
        if (poiId <= 0) {
            return false;
        }

        boolean res = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(favorite ? 1 : 0));
            res = database.update("ZPOI", "z_pk=" + poiId, values) > 0;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return res;
    }

    /**
     * Returns null when the current day of the main trip has no visit before or no visit after the
     * current period, because queryPoisInArea needs both points.
     */
    public static Cursor queryTripPois(Database db, String categories, int currentTripId, String sortStr, boolean showPoisOnTheRoad, a_2 location, boolean showOnTouring) {
        // showOnTouring is accepted but not passed on; the "before" point comes from before = true and
        // the "after" point from before = false.
        return queryPoisInArea(db, categories, currentTripId,
                findCurrentVisitLocation(db, true),
                findCurrentVisitLocation(db, false), sortStr, showPoisOnTheRoad, location);
    }

    // POIs not yet used in the trip that lie around either of the two given points
    private static Cursor queryPoisInArea(Database database, String categories, int currentTripId, a_2 geoPoint1, a_2 geoPoint2,
                                          String sortStr, boolean showPoisOnTheRoad, a_2 location) {
        // Both points are required, because the search area is the union of the boxes around them.
        if (geoPoint1 == null || geoPoint2 == null) {
            return null;
        }

        try {
            Cursor cursor = null;

            // Boxes of 500 around each point. queryPoisNear passes a distance in metres to the
            // same helper, so these are 500 m boxes.
            BoundingBox bottomLeftCorner1 = MapUtils.boundingBoxAround(geoPoint1, 500.0);
            BoundingBox bottomLeftCorner2 = MapUtils.boundingBoxAround(geoPoint2, 500.0);
            String[] projection = PoiQueries.poiCaseProjection;
            final String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.joinOnCategory("ZPOI.ZCATEGORY") +
                    SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN ztrip ON ztrip.zismain=1" +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            java.lang.String sql1 = " (ZPOI.ZLATITUDE BETWEEN " + bottomLeftCorner1.minLatitude + " AND " + bottomLeftCorner1.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bottomLeftCorner1.minLongitude + " AND " + bottomLeftCorner1.maxLongitude + ")";
            java.lang.String sql2 = "  ( ZPOI.ZLATITUDE BETWEEN " + bottomLeftCorner2.minLatitude + " AND " + bottomLeftCorner2.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bottomLeftCorner2.minLongitude + " AND " + bottomLeftCorner2.maxLongitude + ")";
            // currentTripId is compared with zsubject.zidmtrip. POIs already used in the trip are
            // dropped through the ZA_ZUSEDINTRIP alias, and a POI is kept when it lies in either
            // box. Example: with visits at A before and B after the current period, a POI 300 m
            // from B and 2 km from A is returned.
            String whereClause = " zguide.zisselected=1  AND zsubject.zidmtrip =" + currentTripId + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND  ZA_ZUSEDINTRIP!=1 " +
                    (CommonUtils.isEmpty(categories) ? "" : " AND " + SqlFragments.categoryCondition(categories)) +
                    " and zcategory.ZISSELECTED=1  AND ( " + sql1 + " OR " + sql2 + " ) " +
                    PoiQueries.orderClauseWithLocation(sortStr, location, showPoisOnTheRoad, database.context.getString(R.string.Others));
            // The ordering from orderClauseWithLocation is already in the where text, so the order
            // argument is null.
            cursor = database.query("zsubject", joins, projection, whereClause, new String[]{}, null);
            return cursor;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    // Location of the nearest visit before (before true) or after the current period on the main trip's current day
    private static a_2 findCurrentVisitLocation(Database database, boolean before) {
        Cursor cursor = null;
        try {
            // Finds the main trip's visits on its current day whose period sits before or after
            // the current period in the guide's period configuration, ignoring template trips. The
            // guide comes from the POI's city, or is the 'app' guide for POIs without one. The
            // desc or asc keyword applies only to zorderinperiod; the period position always sorts
            // ascending, and the first row wins.
            String sql = "SELECT   ZPOI.zlatitude,        ZPOI.zlongitude   FROM ztrip        " +
                    "LEFT JOIN        ZVISIT ON ztrip.z_pk = zvisit.ztrip       " +
                    "LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = zvisit.ZPERIODTYPE       " +
                    "LEFT JOIN        ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        " +
                    "LEFT JOIN        ZPOI ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        " +
                    "LEFT JOIN        zcity city ON city.zidmtrip = zpoi.zcity         " +
                    "LEFT JOIN        zguide ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')   " +
                    "WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=zvisit.zdaynumber and        " +
                    "ZTRIP.ZISTEMPLATE!= 1 AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF   " +
                    "AND ZPERIODTYPECONFITEM.zposition " +
                    (before ? "<" : ">") +
                    "(                                            " +
                    "SELECT ZPERIODTYPECONFITEM.zposition                                              " +
                    "FROM ZPERIODTYPECONFITEM                                             " +
                    "WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD                                             " +
                    "LIMIT 1                                        " +
                    ")  " +
                    "ORDER BY ZPERIODTYPECONFITEM.zposition," +
                    "zvisit.zorderinperiod " +
                    (before ? "desc" : "asc") +
                    "  limit 1    ";

            // The first row's coordinates become the point; no row gives null.
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new a_2(cursor.getDouble(0), cursor.getDouble(1));
            }
            return null;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return null;
    }

    /**
     * POIs near the accommodation of the main trip's current day, with distances from it, leaving
     * out the accommodation itself. Categories and a subject (currentTripId, compared with
     * zsubject.zidmtrip) are optional filters. Null when there is no accommodation, no box, or on
     * failure.
     */
    public static Cursor queryNearbyPois(Database database, String categories, int currentTripId, String sortStr) {
        try {
            Poi poi1 = findAccommodationPoi(database);
            if (poi1 == null) {
                return null;
            }

            BoundingBox box = MapUtils.boundingBoxAround(poi1, GuideCache.get(database.context).nearbyRadius);
            if (box == null) {
                return null;
            }

            String[] projection = PoiQueries.withDistanceColumnsFromLocation(poi1, PoiQueries.poiCaseProjection);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.joinOnCategory("ZPOI.ZCATEGORY") +
                    SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN ztrip ON ztrip.zismain=1" +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            // Only the box around the accommodation is searched; there is no second area here.
            java.lang.String latLongConditionStr = " (ZPOI.ZLATITUDE BETWEEN " + box.minLatitude + " AND " + box.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + box.minLongitude + " AND " + box.maxLongitude + ")";
            // The accommodation is excluded by key only when its key is above 0, and the subject
            // is filtered only when currentTripId is above 0.
            String whereClause = " zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip  " +
                    "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    (CommonUtils.isEmpty(categories) ? "" : " AND " + SqlFragments.categoryCondition(categories)) +
                    (poi1.poiId > 0 ? " AND ZPOI.z_pk!=" + poi1.poiId : "") +
                    " and zcategory.ZISSELECTED=1 " +
                    (currentTripId > 0 ? " AND zsubject.zidmtrip = " + String.valueOf(currentTripId) : "") +
                    " AND ( " + latLongConditionStr + " ) " +
                    PoiQueries.orderClauseWithLocation(sortStr, poi1, true, database.context.getString(R.string.Others));
            return database.query("zsubject", joins, projection, whereClause, new String[]{}, null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    // Accommodation POI of the main trip's current day
    private static Poi findAccommodationPoi(Database database) {
        Cursor cursor = null;
        // Takes the first accommodation-period visit on the main trip's current day, ignoring
        // template trips. ZPOI is joined only when it is active and visible, so a hidden
        // accommodation gives a row whose null key and coordinates read as 0.
        String sql = " SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE" +
                " FROM ztrip " +
                " left join zguide on zguide.zisselected=1 " +
                " LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip " +
                " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype " +
                " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk   " +
                " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end " +
                " WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1" +
                " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1" +
                " ORDER BY zvisit.zdaynumber LIMIT 1 ";
        Poi res = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                // The loop reads at most one row: it keeps the first row and stops, and with no
                // rows res stays null.
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    int idIndex = cursor.getColumnIndex("_id");
                    Poi curPoi = new Poi(cursor.getInt(idIndex));
                    int latIndex = cursor.getColumnIndex("ZA_ZLATITUDE");
                    curPoi.setLatitude(cursor.getDouble(latIndex));
                    int longIndex = cursor.getColumnIndex("ZA_ZLONGITUDE");
                    curPoi.setLongitude(cursor.getDouble(longIndex));
                    res = curPoi;
                    break;
                }
            }
            return res;
        } catch (Throwable error) {
            AppUtils.logException(error, false);
            return null;
        } finally {
            AppUtils.close(cursor);
        }
    }
	public boolean flag;
	
	
	/**
	 * Returns the POIs of a tour, in a cursor
	 *
	 * @return a cursor if it succeeded, null otherwise
	 */
	public static Cursor queryPoisOfTour(final Database database, final String selection, final int id, final ArrayList<Integer> filters, final String sortKey) {
		try {
			// Joins from subjects to their POIs and then through ZPOIRELATION to the related POI
			// (TOPOIRELATION). The where clause requires that related POI to belong to subject id
			// in the same city.
			String sql = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+
					SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
					" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					" LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "+
					" LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi "+
					" left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  ) "+
					" AND zmodeltag.zmodeltype='poi' ";
			
			
			
			String finalSelection;
			// Both variants require a tour subject, an active visible POI, the tag picked by the
			// zancillary CASE, an active related POI of subject id, commonCondition(false), and
			// the search condition when selection is non-empty.
			if (filters != null && !filters.isEmpty()) {
				finalSelection = " zguide.zisselected=1"
						+" AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
						+" AND ZPOI.zsubject=zsubject.zidmtrip "
						+" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
						+" AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
						+" AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+id+" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
						+SqlFragments.commonCondition(false)
						+(CommonUtils.isEmpty(selection) ? "" : " AND "+SqlFragments.searchCondition(selection))
						;
			} else {
				finalSelection = " zguide.zisselected=1"
						+" AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
						+" AND ZPOI.zsubject=zsubject.zidmtrip "
						+" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
						+" AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+id+" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
						+" AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
						+SqlFragments.commonCondition(false)
						+(CommonUtils.isEmpty(selection) ? "" : " AND "+SqlFragments.searchCondition(selection))
						;
			}
		
			// poiPriceProjection supplies the price columns from the zpoipricecategory join.
			String[] projection = PoiQueries.poiPriceProjection;
			// The ordering is appended to the selection text; the null location keeps it from
			// using distances.
			String orderBy=PoiQueries.orderClauseWithLocation(sortKey, null, true, database.context.getString(R.string.Others));

			return database.query("zsubject", sql, projection, finalSelection+orderBy, new String[0], null);
			
		} catch (final Throwable t) {
			AppUtils.logError(t, false);
		}
		return null;
	}
	
	  /**
     * Returns nearby pois
     *
     * @return a cursor if it succeeded, null otherwise
     */
    public static Cursor queryNearbyPois(final Database database, final String selection, final int id, final int tag, final String sortKey, Location location, boolean isFilterSubject) {
        Cursor cursor = null;
        try {
            String[] projection = PoiQueries.poiMinPriceProjection;

            String sortClause ;
            // Without a location the plain order clause is used. With one, distance columns are
            // added and the ordering may use the location.
            if (location == null) {
                sortClause = PoiQueries.orderClause(sortKey,database.context.getString(R.string.Others));
            } else {
                final a_2 curentLocation = new a_2(location);
                projection = PoiQueries.concatColumns(PoiQueries.withDistanceColumnsFromLocation(curentLocation, projection));
                sortClause = PoiQueries.orderClauseWithLocation(sortKey, curentLocation, true, database.context.getString(R.string.Others));
            }
            // Every variant is grouped per POI: GROUP BY _id is prefixed unless the clause already
            // contains lower-case 'group by'. Example: ' order by x' becomes ' GROUP BY _id  order
            // by x'.
            if(!sortClause.contains("group by")){
            	sortClause = " GROUP BY _id "+sortClause;
            }


            String join = 	" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"+
            		" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"+
            		" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
            		" left join zpoi on zpoi.zcity=city.zidmtrip " +
            		" LEFT JOIN ztrip ON ztrip.zismain=1 "+
            		" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
            		" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
            		" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
            		" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
            		+" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
            		+" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
            		+" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
            		+" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
            		+" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi' "
                    + " left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi' ";
            		
    		// A positive tag is matched directly; otherwise the tag picked by the zancillary CASE
    		// is used. A POI passes when its server-id or its share-id travel-tag row carries that
    		// tag. Subject id 900011 also needs a positive geofence position and a subject
    		// selected by the user, and id 900001 switches commonCondition's flag.
    		String finalSelection = " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 AND "
                    + "ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( modeltagTravelpoimtrip.ztag=" +
                    (tag > 0 ? tag : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                    + " OR modeltagTravelpoishare.ztag=" + (tag > 0 ? tag : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                    + " )"
                    + (id==900011 ? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) " : "")
                    + SqlFragments.commonCondition(id == 900001)
                    + (CommonUtils.isEmpty(selection) ? "" : " AND "+ SqlFragments.searchCondition(selection))
                    +sortClause;

        	// A failure is logged and leaves cursor null.
        	cursor = database.query( "zsubject", join, projection , finalSelection , new String[0], null);
       
            
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }

        return cursor;
    }
    
    /**
	 * Returns up to ten tour POIs with their lowest price
	 * 
	 * @return a cursor if it succeeded, null otherwise
	 */
	public static Cursor queryBookedPoiPrices(final MtripDao dao) {
		try {
			// The minimum price is taken per POI, because the order clause below is prefixed with
			// group by _id.
			String[] projection = PoiQueries.concatColumns(PoiQueries.poiCaseProjection, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT", 
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP");
					
			String sql = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
					SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"+
					" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
					" LEFT JOIN ztrip ON ztrip.zismain=1"+
					" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "+
					" LEFT JOIN ZMODELTRAVELTAG ON  ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";

			// Entry 0 of getSortKeyConfig is the sort key passed to orderClause.
			final Object[] sortKeyConfig = dao.getSortKeyConfig();
			String sortKey = sortKeyConfig[0].toString();
			final String sortKeyOther = dao.context.getString(R.string.Others);
			// fails with an exception when the second entry is not a number
			Integer.valueOf(sortKeyConfig[1].toString()).intValue();
			
			// Trimmed so that startsWith sees 'group by' at the very start. Otherwise 'group by
			// _id' is prefixed: 'order by x' becomes 'group by _id order by x'.
			String order = PoiQueries.orderClause(sortKey, sortKeyOther).trim();
			 if(!order.startsWith("group by")){
	            	order = "group by _id "+order;
	            }

			
			// LIMIT 10 follows the order clause at the end of the selection text, so it caps the
			// grouped rows.
			return dao.query("zsubject", sql, projection,
					" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip " 
					+" AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
					+SqlFragments.commonCondition(false)
					+ " AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ order
					+ " LIMIT 10", new String[0], null);

		} catch (final Throwable t) {
			AppUtils.logError(t, false);
		}
		return null;
		

	}
	
	/**
     * Returns the POIs of a subject in selected categories, ordered by distance to location
     *
     * @return a cursor if it succeeded, null otherwise
     */
    public static Cursor queryPoisByDistance(final Database handler, final int subjectID, final a_2 location, final String filter) {
        Cursor cursor = null;
        handler.getClass().getName();
        new EmptyHolder();

        try {
            String[] projection = PoiQueries.poiCaseProjection;

            // Distance columns are computed from location; the where clause then orders by them.
            projection = PoiQueries.withDistanceColumnsFromLocation(location, projection);

			final String join = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "+SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					+" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
					+" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
	                +" LEFT JOIN ztrip ON ztrip.zismain=1"
	                +" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					;
					

			// The 'distance' sort key with the given location orders POIs by their distance to it.
			// filter adds searchCondition when non-empty.
			String selection = " zguide.zisselected=1"
					+" AND ZPOI.zsubject=zsubject.zidmtrip "
					+" AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+" AND zsubject.zidmtrip= "+subjectID
					+SqlFragments.commonCondition(false)
					+(CommonUtils.isEmpty(filter) ? "" : " AND "+SqlFragments.searchCondition(filter))
					+" and zcategory.ZISSELECTED=1 "
					+PoiQueries.orderClauseWithLocation("distance", location, true, handler.context.getString(R.string.Others));

			cursor = handler.query("zsubject", join, projection, selection, new String[0], null); 

        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return cursor;
    }

    
	/**
	 * Mark POI as favorite in the database
	 *
	 * @return true if a row was updated
	 */
	public static boolean markPoiFavorite(final Database database, final int poiId) {
		if (poiId <= 0)
			return false;
		else try {
			long count;
			ContentValues values = new ContentValues();
			values.put("zfavorite", Integer.valueOf(1));
			// Matched on zidmtrip, so poiId here is the server id, unlike updateFavorite, which
			// matches Z_PK.
			count = database.update("ZPOI", "zidmtrip="+poiId, values);
			return count > 0;
		} catch (final Throwable t) {
			AppUtils.logError(t, false);
			return false;
		}
	}

	/**
	 * Marks as favourite the POI with this share id. False for an id of 0 or less, no match or a
	 * failure.
	 */
	public static boolean setFavorite(final Database database, final int idShare) {
		if (idShare <= 0)
			return false;

		try {
			final ContentValues values = new ContentValues();
			values.put("zfavorite", 1);

			if (database.update("ZPOI", "zidshare=" + idShare, values) > 0) {
				return true;
			}
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return false;
	}

	/**
	 * POIs of one subject in selected categories, without free_text subjects, with distance
	 * columns from location and the localized list columns. joinTags adds the travel-tag join for
	 * the main trip, and subject 900001 switches specialSubjectFilter. Null on failure.
	 */
	public static Cursor querySubjectPois(int subjectId, String orderby, a_2 location, String searchWhere, boolean joinTags, Database database) {

		Cursor c = null;
		try {
			// The visit and city-area columns are the ones the list rows read (the zpoivisit and
			// city-area joins below supply them).
			final String[] ci1 = PoiQueries.concatColumns(PoiQueries.withDistanceColumnsFromLocation(location, PoiQueries.POI_COLUMNS),
					"zpoivisit.ZVISITED AS ZPOIVISIT_ZVISITED", "zpoivisit.ZTRIP AS ZPOIVISIT_ZTRIP",
					PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME");

			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

			// The travel-tag join is tied to the main trip's share id and to the POI by share id
			// when set, else by server id.
			if (joinTags) {
				_tm1 = _tm1 + " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";
			}

			final String where = " zguide.zisselected=1 and zcategory.ZISSELECTED=1  AND ZPOI.zsubject=zsubject.zidmtrip "
					+ SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip") + SqlFragments.specialSubjectFilter(subjectId == 900001)
					+ " AND zsubject.ztype != 'free_text' "
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere))
					+ " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			// The ordering is appended after the visibility conditions, which completes the where
			// text.
			final String _query = where + PoiQueries.orderClauseWithLocation(orderby, location, true, database.context.getString(R.string.Others));
			c = database.query("zsubject", _tm1, ci1, _query, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}

	/**
	 * POIs whose server-id or share-id tag rows appear in the guide's tag configuration and point
	 * to a selected tag, each with its lowest price category. The subject filter and search work
	 * as in querySubjectPois. Null on failure.
	 */
	public static Cursor queryTaggedPois(String searchWhere, int quick_search_id, String orderby, boolean joinTags, Database database) {
		Cursor c = null;
		try {
			final String[] ci1 = PoiQueries.concatColumns(PoiQueries.POI_COLUMNS, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");

			// The ZTAGCONFITEM join accepts a tag from either modeltagpoimtrip or modeltagpoishare
			// (aliases that come from the SqlFragments joins). TAGTO resolves whichever of the two
			// is positive.
			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ SqlFragments.modelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagShareJoin("zpoi.zidshare")
					+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";

			final String _order = PoiQueries.orderClause(orderby, database.context.getString(R.string.Others));
			// results are always grouped per POI
			final String _groupOrder = !_order.startsWith("group by") ? "group by _id " + _order : _order;

			// ZTAGCONFITEM.ztag > 0 turns the left join into a requirement that the POI carries a
			// configured tag.
			final String where = " zguide.zisselected=1  AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1 "
					+ SqlFragments.subjectFilter(quick_search_id, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.specialSubjectFilter(quick_search_id == 900001)
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere)) + _groupOrder;

			c = database.query("zsubject", _tm1, ci1, where, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}


	/**
	 * Tour POIs related to tour_id through ZPOIRELATION.ztopoi and tagged 202, with the same
	 * tag-configuration test and price column as queryTaggedPois. Null on failure.
	 */
	public static Cursor queryTourPois(String searchWhere, int quick_search_id, String orderby, boolean joinTags, int tour_id, Database database) {
		Cursor c = null;
		try {
			final String[] ci1 = PoiQueries.concatColumns(PoiQueries.POI_COLUMNS, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");

			String _tm1 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.poiDetailJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ SqlFragments.modelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagShareJoin("zpoi.zidshare")
					+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";

			final String _order = PoiQueries.orderClause(orderby, database.context.getString(R.string.Others));
			// results are always grouped per POI
			final String _groupOrder = !_order.startsWith("group by") ? "group by _id " + _order : _order;

			// active tours whose POIs are related to the given POI
			final String where = " zguide.zisselected=1  AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1  AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
					+ tour_id
					+ " AND zmodeltag.ztag=202 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.specialSubjectFilter(quick_search_id == 900001)
					+ (CommonUtils.isEmpty(searchWhere) ? "" : " AND " + SqlFragments.searchClause(searchWhere)) + _groupOrder;

			c = database.query("zsubject", _tm1, ci1, where, new String[0], null);
		} catch (Throwable t) {
			AppUtils.logError(t, false);
		}
		return c;
	}
    
    /**
     * Active, visible POIs of one subject inside a box of distanceInMeters around gp. The columns
     * include the colour, yelp, visit-comment and description columns that fromCursor and
     * applyDescription read. Null on failure.
     */
    public static Cursor queryPoisNear(int subjectId, a_2 gp, double distanceInMeters, Database db) {
        Cursor cursor = null;
        try {

            String inFrom = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi "
                    + " or zpoi.zidshare>0 "
                    + " and zpoi.zidshare=zpicture.zpoiidshare "
                    + " or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.zcityarea")
                    + SqlFragments.joinPoiName("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN ztrip ON ztrip.zismain=1"
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                    + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
                    + " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
                    + " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";

            // bb is used without a null check, so a null box ends in the catch block and a null
            // result.
            BoundingBox bb = MapUtils.boundingBoxAround(gp, distanceInMeters);
            String[] columns = new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
                    "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
                    "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING", PoiQueries.localizedPoiNameColumn(),
                    "ZPOI.ZDURATION as ZA_ZDURATION", "zpicture.zimagefilename as ZA_ZPICTURE",
                    "ZPOI.ZCITYAREA as ZA_ZCITYAREA", "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
                    PoiQueries.categoryNameColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
                    "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                    "ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
                    "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
                    "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
                    " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI)  ) AS DESCRIPTION_HOTEL ",
                    "zvisit.zcomments as visit_comment ",
                    " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and  ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "};
            String where = " zsubject.zidmtrip=" + subjectId + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude + " AND " + bb.maxLatitude +
                    " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude + " AND " + bb.maxLongitude;
            cursor = db.query("zsubject", inFrom, columns, where, new String[]{}, null);

        } catch (Throwable th) {
            AppUtils.handleException(th, false);
            cursor = null;
        }
        return cursor;
    }
    
    /**
     * Per-category data for the genius categories of the selected guide's cities that have at
     * least one active, visible POI, keyed by category id. SUM_DO_REGENERATE totals the durations
     * of favourite, not manually deleted POIs of the category; SUM_DO_NOT_REGENERATE totals only
     * those without any visit. On failure the entries read so far are returned.
     */
    public static SparseArray<Category> loadCategoryStats(Database db) {
        Cursor cursor = null;
        SparseArray<Category> items = new SparseArray<Category>();
        try {
            String subjectReductionSql = " SELECT  zcategory.zname,zcategory.zidmtrip,ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS,ZSUBJECTCONFCATEGORYITEM.ZDURATION,ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                    "(select sum(ZPOI.ZDURATION) from ZPOI "
                    + " WHERE  zpoi.zcity=city.zidmtrip"
                    + " AND ZPOI.ZISACTIVE=1"
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zpoi.ZCATEGORY=zcategory.zidmtrip"
                    + " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 "
                    + " OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE,"
                    + " (select sum(ZPOI.ZDURATION) from ZPOI "
                    + " LEFT JOIN ZVISIT ON case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + " end end "
                    + " where zpoi.zcity=city.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ZPOI.zfavorite=1 "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) "
                    + " AND ZPOI.ZCATEGORY=zcategory.zidmtrip "
                    + " AND zvisit.z_pk is null ) as SUM_DO_NOT_REGENERATE " +
                    " FROM zcategory "
                    + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip"
                    + " LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf "
                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " WHERE zguide.zisselected=1"
                    + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                    + "  AND         (            SELECT ZPOI.z_pk              FROM ZPOI             WHERE zpoi.zcity = city.zidmtrip AND                    ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND                    ZPOI.zisactive = 1 AND                    ifnull(zpoi.ZHIDDEN, 0) != 1             LIMIT 1        ) >      0 ";

            cursor = db.rawQuery(subjectReductionSql, null);
            // SparseArray.put replaces an earlier entry, so when a category appears in several
            // rows the last row wins. Columns are read by position and must follow the SELECT list
            // order.
            while (cursor != null && cursor.moveToNext()) {
                Category cat = new Category();
                cat.name = cursor.getString(0);
                int catId = cursor.getInt(1);
                // minZoom takes the user's intensity setting for the category from AppSettings,
                // not a database column.
                cat.minZoom = AppSettings.getIntensity(db.context, catId);
                cat.categoryId = catId;
                cat.pageSize = cursor.getInt(2);
                cat.timeoutSeconds = cursor.getInt(3);
                cat.zoomScale = cursor.getInt(4);
                cat.latitude = cursor.getInt(5);
                cat.longitude = cursor.getInt(6);
                items.put(cat.categoryId, cat);
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return items;
    }

    /**
     * Returns three values for active, visible POIs of genius categories in the selected guide:
     * the sum of votes, the count of joined POI keys, and the votes summed by the correlated
     * subquery. Without a row or on error it returns {0, 0}.
     */
    public static int[] loadVoteTotals(Database db) {
        Cursor cursor = null;
        try {

            // An aggregate without GROUP BY returns one row even when nothing matches; SUM is then
            // NULL, and getInt reads it as 0.
            String sql = " select sum( ZPOI.ZNUMBEROFVOTES ) ,count(ZPOI.z_pk)" +
                    " ,(  select sum( ZPOI.ZNUMBEROFVOTES ) from zpoi poi " +
                    " where  poi.zcity=city.zidmtrip AND poi.zsubject=ZSUBJECTCONFITEM.zsubject AND poi.ZISACTIVE=1 AND ifnull(poi.ZHIDDEN,0) !=1 AND poi.ZNUMBEROFVOTES>0 ) from zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject " +
                    " where " +
                    " zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ";

            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return new int[]{0, 0};
    }

    /**
     * The subject server id of the POI with local key poiId, or -1 for a negative key, no row or a
     * failure.
     */
    public static int findSubjectId(int poiId, Database db) {
        if (poiId < 0) {
            return -1;
        }
        Cursor cursor = null;
        try {
            String where = "ZPOI.z_pk="+poiId+ " LIMIT 1";
            String sql = "select  ZPOI.zsubject  from ZPOI  where  "+where ;
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return -1;
    }

    /**
     * The localized name of the active POI with local key id, or an empty string when none is
     * found or the query fails.
     */
    public static String loadPoiName(int id, Database db) {
        Cursor cursor = null;
        try {
            String table = "ZPOI";
            String join = " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

            join+=SqlFragments.joinPoiName("ZPOI.ZIDMTRIP");
            String where = table + ".z_pk=" + id + " AND ZPOI.ZISACTIVE=1 ";
            cursor = db.query(table, join,
                    new String[]{PoiQueries.localizedPoiNameColumn()},
                    where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }

        } catch (Throwable th) {
            AppUtils.handleException(th, false);
        } finally {
            AppUtils.close(cursor);
        }

        return "";
    }

    /**
     * Stores a user-created place. It fills in the city from the position when missing, saves the
     * POI as a favourite, then saves its description and picture. On full success it sends an
     * event and starts image sync. Each step's result is ANDed into out, so one failure gives
     * false but the later steps still run. flush is passed to save as its resetGeo argument.
     */
    public static boolean savePlace(Poi poi, boolean savePicture, BaseMainMtripActivity view, boolean flush, Database db) {
        boolean out = true;
        try {
            // Resolve the city (or city area and its parent city) from the position
            if (poi.cityId <= 0) {
                BoundingBox bb = BoundingBox.fromLocation(poi, db);
                if (bb != null) {
                    // A box flagged cityArea gives its id as cityAreaId and its parent region as
                    // cityId; a city box gives cityId directly. When no box is found the ids stay
                    // as they were.
                    if (bb.cityArea) {
                        poi.cityAreaId = bb.cityId;
                        poi.cityId = bb.parentRegion;
                    } else {
                        poi.cityId = bb.cityId;
                    }
                }
            }

            // save is called with favorite true, so every place stored this way is a favourite.
            out &= save(poi, true, flush, db.context);

            // The description is stored under the POI's localId.
            out &= ArticleDescription.saveDescription(poi.description, poi.localId, db);

            String image = poi.picture;
            // A picture is saved only when savePicture is set and picture is non-empty. It takes
            // the POI's local id and position, with position 0.
            if (savePicture && image != null && !image.equalsIgnoreCase("")) {
                Picture pic = new Picture(poi);
                pic.poiLocalId = poi.localId;
                pic.imageFileName = image;
                pic.setLatitude(poi.getLatitude());
                pic.setLongitude(poi.getLongitude());
                pic.position = 0;
                out &= Picture.savePicture(pic,false, db);
            }

            // The event category is the category name and the action is create_private_place or
            // create_public_place. Image sync starts only when view is a FragmentActivity.
            if (out && view != null) {
                String catName = Category.getCategoryName(poi.categoryId, db);
                view.sendEvent(catName, poi.isPrivate ?
                        "create_private_place"
                        : "create_public_place",
                        poi.name, false, false);

                if (view instanceof FragmentActivity) {
                    SyncLauncher.syncImages((FragmentActivity) view);
                }
            }
        } catch (Throwable th) {
            AppUtils.handleException(th, false);
        }
        return out;
    }
  public String imageFileName;
  public int position;
  public String info;
  public String label;
  public boolean isActive;
  /**
   * Separate from houseNumber: save and toJson send houseNo, while the loaders fill houseNumber.
   */
  public String houseNo;
  public boolean hidden;

  private boolean isCruise;
  public boolean selected;

  /**
   * Copies the fields the store needs into a dao.entity.Poi and saves it through DataStore. It
   * returns the store's result, or false after logging an exception. The favourite flag comes from
   * the argument, not from the POI.
   */
  public static boolean save(Poi poi, boolean favorite, boolean resetGeo, Context ctx) {
    try {
      com.velbevik.dao.entity.Poi poi2 = new com.velbevik.dao.entity.Poi();
      poi2.isCruise = poi.isCruise;
      poi2.reviewable = poi.reviewable;

      if (poi.id > 0) {
        poi2.id = poi.id;
      }
      // poiId is stored as the entity's sortOrder when positive.
      if (poi.poiId > 0) {
        poi2.sortOrder = poi.poiId;
      }
      if (poi.shareId > 0) {
        poi2.shareId = poi.shareId;
      }

      poi2.isPrivate = poi.isPrivate;

      // Ohne jede ID bekommt der Poi eine neue lokale ID
      if (poi.id <= 0 && poi.poiId <= 0 && poi.shareId <= 0 && AppUtils.isEmpty(poi.localId)) {
        poi2.localId = CommonUtils.newApoiId();
      } else {
        poi2.localId = poi.localId;
      }

      if (poi.userId > 0) {
        poi2.userId = poi.userId;
      }

      double latitude = poi.getLatitude();
      double longitude = poi.getLongitude();
      poi2.name = poi.name;
      // priceRange 1 to 5 maps to low, middle, high, very_high and luxury; any other value,
      // including 0, gives an empty string. Example: 3 becomes high.
      poi2.priceRange = poi.priceRange == 1 ? "low" : poi.priceRange == 2 ? "middle": poi.priceRange == 3 ? "high" : poi.priceRange == 4 ? "very_high" : poi.priceRange == 5 ? "luxury" : "";
      poi2.numberOfVotes = poi.numberOfVotes;
      poi2.categoryId = poi.categoryId;
      poi2.latitude = latitude;
      poi2.longitude = longitude;
      poi2.phone = poi.phone;
      poi2.municipality = poi.municipality;
      poi2.zip = poi.zip;
      // An existing pictures array wins. Otherwise a single picture is built from imageFileName
      // when set, tied to the POI by server, local and share id.
      if (poi.pictures != null) {
        poi2.pictures = poi.pictures;
      } else {
        if (!CommonUtils.isEmpty(poi.imageFileName)) {
          com.velbevik.dao.entity.Picture img = new com.velbevik.dao.entity.Picture();
          img.imageFileName = poi.imageFileName;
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
      // resetGeo is handed to DataStore.save unchanged.
      return DataStore.getInstance(ctx).save(poi2, resetGeo);
    } catch (Throwable e) {
    AppUtils.logError(e, false);
    }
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

      // The filter below uses ZSUBJECTCONFITEM and ZSUBJECTCONFCATEGORYITEM columns that are not
      // joined explicitly here; they come from the subjectJoin and categoryJoin fragments.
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
              SqlFragments.subjectJoin("zsubject.zidmtrip") +
              " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
              SqlFragments.categoryJoin("ZPOI.ZCATEGORY");

      // Keeps favourites that were not manually deleted, that belong to a genius-favourite subject
      // or a genius category, and that have no visit in the main trip yet.
      String select = "zguide.zisselected=1" +
              " AND ZPOI.ZISACTIVE=1" +
              " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
              " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND " +
              "( " +
              "( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 )" +
              " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  )" +
              ")" +
              "  AND zvisit.z_pk is null ";

      // poiFavoriteColumns is the column set fromFavoriteCursor reads.
      cursor = database.query("zguide", from, PoiQueries.poiFavoriteColumns, select, new String[0], null);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromFavoriteCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeQuietly(cursor);
    }

    return result;
  }

  /**
   * Reads only the aliased columns of PoiQueries.poiFavoriteColumns; any query feeding this must
   * select those aliases, or getColumnIndex returns -1 and the read fails.
   */
  private static Poi fromFavoriteCursor(Cursor cursor) {

    Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));

    poi.duration = cursor.getDouble(cursor.getColumnIndex("ZA_ZDURATION"));
    poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
    poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
    poi.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
    poi.favorite = cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
    poi.numberOfVotes = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
    poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
    // The catalogue id: opening hours (isOpenOn) are stored under it.
    poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));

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
             SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
             " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";
      // zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ties the joined subject configuration to
      // the selected guide.
      String select = "zguide.zisselected=1 " +

              " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +

              " AND ZPOI.ZISACTIVE=1 " +

              " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 " +

              " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))"+

              " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";

      cursor = database.query("zguide", from, PoiQueries.poiFavoriteColumns, select, new String[0], null);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromFavoriteCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeQuietly(cursor);
    }

    return result;
  }

  /**
   * Unplanned, non-favourite, not manually deleted POIs of the given categories, with a rating of
   * at least 3 and a vote count between minVotes and maxVotes inclusive, best rated first. Rows
   * are read with fromFavoriteCursor, so the projection must stay poiFavoriteColumns.
   */
  public static ArrayList<Poi> loadRatedInCategories(ArrayList<Integer> catIds, double minVotes, double maxVotes, Database database) {

    Cursor cursor = null;

    String logTag = Poi.class.getName();
    EmptyHolder chrono = new EmptyHolder();

    ArrayList<Poi> result = new ArrayList<Poi>();

    try {

      // Kategorien mit OR verknuepfen, das letzte OR wird abgeschnitten
      String catFilter = " zguide.zisselected=1 " +
          " AND ZPOI.ZISACTIVE=1 " +
          " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
          " AND ( ";
      // Example: catIds [3, 7] gives ' ZCATEGORY.zidmtrip = 3 OR  ZCATEGORY.zidmtrip = 7 OR ', and
      // the substring cuts at the last ' OR '. With an empty list the parenthesis stays empty, the
      // query throws, and the logged failure returns an empty list.
      Iterator<Integer> iterator = catIds.iterator();
      while (iterator.hasNext()) {
        catFilter = catFilter + " ZCATEGORY.zidmtrip = " + iterator.next().intValue() + " OR ";
      }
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
          SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
          " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
          " left join ztrip on ztrip.zismain=1 " +
          " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
      // ZA_ZFAVORITE, ZA_ZRATING and ZA_ZNUMBEROFVOTES are aliases from poiFavoriteColumns used in
      // the where clause. The vote bounds are doubles, so they appear as values like 10.0 in the
      // SQL.
      String select = catFilter + ") AND zvisit.z_pk is null" +

          " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
          " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" +
          " AND ZA_ZRATING >= 3" +
          " AND ZA_ZNUMBEROFVOTES>= "+ minVotes + " AND ZA_ZNUMBEROFVOTES <= " + maxVotes;

      String order = " ZPOI.ZRATING DESC";

      // The order argument sorts by the raw ZPOI.ZRATING, best first.
      cursor = database.query("zguide", from, PoiQueries.poiFavoriteColumns, select, new String[0], order);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromFavoriteCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeQuietly(cursor);
    }
    return result;
  }
  /**
   * Like loadRatedInCategories, except that a POI passes when its vote count lies strictly between
   * minVotes and middleVotes or is above maxVotes; most popular first. Example: with 10, 50 and
   * 200, counts 30 and 250 pass, while 10, 50 and 120 do not.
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
      // The category list is joined with OR as in loadRatedInCategories, with the same outcome for
      // an empty list.
      Iterator<Integer> iterator = catIds.iterator();
      while (iterator.hasNext()) {
        catFilter = catFilter + " ZCATEGORY.zidmtrip = " + iterator.next().intValue() + " OR ";
      }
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
              SqlFragments.categoryJoin("ZPOI.ZCATEGORY");
      String select = catFilter + ") AND zvisit.z_pk is null" +

              " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
              " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" +
              " AND ZA_ZRATING >= 3" +
              " AND ((ZA_ZNUMBEROFVOTES> "+minVotes+" AND ZA_ZNUMBEROFVOTES < "+middleVotes+")" +
              " OR ZA_ZNUMBEROFVOTES > "+maxVotes+")";

      String order = " ZPOI.ZPOPULARITYRANK DESC";

      cursor = database.query("zguide", from, PoiQueries.poiFavoriteColumns, select, new String[0], order);
      while (cursor != null && cursor.moveToNext()) {
        Poi poi = fromFavoriteCursor(cursor);
        result.add(poi);
      }
    } catch (Throwable e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeQuietly(cursor);
    }
    return result;
  }


	public int priority;
	
	/**
	 * Unplanned, non-favourite, not manually deleted POIs rated 3 or more, most popular first.
	 * They are limited to the given categories when the list is non-empty. On failure the POIs
	 * read so far are returned.
	 */
	public static ArrayList<Poi> findByCategories(ArrayList<Integer> categoriesSelected, Database db) {

		Cursor cursor = null;
		ArrayList<Poi> list = new ArrayList<Poi>();
		try {
			String where = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ";
			String categoriesCond = "";
			// Example: [4, 9] yields 'ZCATEGORY.zidmtrip =4 OR ZCATEGORY.zidmtrip =9 OR ', trimmed
			// at the last ' OR '. An empty list leaves the where text without any category term.
			Iterator<Integer> iterator = categoriesSelected.iterator();
			while (iterator.hasNext()) {
				categoriesCond = categoriesCond + "ZCATEGORY.zidmtrip =" + iterator.next().intValue() + " OR ";
			}
			// restrict to the selected categories, if any
			if (categoriesSelected.size() > 0) {
				where = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND  ( "
						+ categoriesCond.substring(0, categoriesCond.lastIndexOf(" OR ")) + " ) AND ";
			}
			cursor = db.query("zguide",
					" left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
					+ " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
					PoiQueries.poiFavoriteColumns,
					where
					+ " zvisit.z_pk is null  AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING >= 3",
					new String[0], " ZPOI.ZPOPULARITYRANK DESC");
			while (cursor != null && cursor.moveToNext()) {
				list.add(fromFavoriteCursor(cursor));
			}
		} catch (Throwable t) {
			AppUtils.handleThrowable(t, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Reads one list row into a Poi. The cursor must select every alias read here, or
	 * getColumnIndex gives -1 and the read fails. applyDescription runs last, on the fields set so
	 * far.
	 */
	public static Poi fromCursor(Cursor c) {
		Poi poi = new Poi(c.getInt(c.getColumnIndex("_id")));
		poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
		poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
		poi.duration = c.getDouble(c.getColumnIndex("ZA_ZDURATION"));
		poi.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));
		poi.name = c.getString(c.getColumnIndex("ZA_ZNAME"));
		poi.picture = c.getString(c.getColumnIndex("ZA_ZPICTURE"));
		poi.categoryId = c.getInt(c.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
		poi.subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
		poi.color = AppUtils.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
		poi.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
		poi.categoryName = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
		poi.usedInTrip = c.getInt(c.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
		poi.numberOfVotes = c.getInt(c.getColumnIndex("ZA_ZNUMBEROFVOTES"));
		poi.priceRange = c.getInt(c.getColumnIndex("ZA_ZPRICERANGE"));
		poi.yelpUrl = c.getString(c.getColumnIndex("ZA_HAS_YELP"));
		poi.applyDescription(c);
		return poi;
	}

	/**
	 * Chooses the description column. A POI with a booking id takes the hotel description.
	 * Otherwise an activity takes the visit comment, and if the text is still blank, the column of
	 * the first id the POI has (server, then share, then local) is used. It reads bookingId, kind,
	 * mtripId, shareId and localId, so those must be set before the call.
	 */
	private void applyDescription(Cursor c) {
		if (bookingId > 0)
			description = c.getString(c.getColumnIndex("DESCRIPTION_HOTEL"));
		else {
			if ("activity".equalsIgnoreCase(kind)) {
				description = c.getString(c.getColumnIndex("visit_comment"));
			}		
			if (CommonUtils.isBlank(description)) {
				if (mtripId > 0) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POI_ZTEXTHTML"));
				} else if (shareId > 0) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POISHARE_ZTEXTHTML"));
				} else if (!CommonUtils.isBlank(localId)) {
					description = c.getString(c.getColumnIndex("ZDESCRIPTION_POILOCAL_ZTEXTHTML"));
				}
			}
		}
	}

	/**
	 * Loads the POI with the given primary key together with its visit details
	 * @param visitId primary key of the POI
	 * @param forceOnlyMain takes the visit with the lowest day number instead of the visit of the current day
	 * @param db database access for queries
	 * @return Poi or null if no visits
	 */
	public static Poi loadVisitDetails(int visitId, boolean forceOnlyMain, Database db) {
		if(visitId < 0) return null;
		
		Cursor c = null;
		Poi poi = null;
		try {
			StringBuilder sql = new StringBuilder();
			// With forceOnlyMain, the main-trip visit with the lowest day number is taken;
			// otherwise only a visit on the trip's current day matches. A POI without a matching
			// visit gets null visit columns, which are turned into empty strings below.
			sql.append("SELECT ")
				.append("ZVISIT.zreservation_code as ZVISIT_ZRESERVATION_CODE,")
				.append("ZVISIT.ztype_of_room as ZVISIT_ZTYPE_OF_ROOM,")
				.append("ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS, ")
				.append("ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , ZPOI.ZLATITUDE AS ZA_ZLATITUDE , ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE , ZPOI.ZPHONE AS ZA_ZPHONE , ZPOI.ZSTREET AS ZA_ZSTREET , ")
				.append(SqlFragments.poiColumns())
				.append(" FROM ZPOI left join ztrip on ztrip.zismain=1  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
				.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
				.append(SqlFragments.poiJoin("Zpoi.zidmtrip"))
				.append(" WHERE ZPOI.z_pk=").append(visitId)
				.append(forceOnlyMain ? 
				    " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
				    :" AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");
			c = db.rawQuery(sql.toString(), null);
			if (c!= null && c.moveToNext()) {
				// The Poi is keyed by visitId, the Z_PK that was passed in.
				poi = new Poi(visitId);
				poi.reservationCode = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZRESERVATION_CODE")));
				poi.roomType = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM")));
				poi.comments = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZVISIT_ZCOMMENTS")));
				poi.houseNumber = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZHOUSE_NUMBER")));
				poi.street = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZSTREET")));
				poi.name = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZNAME")));
				poi.phone = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZPHONE")));
				// The address is 'house number street' when both are non-blank, e.g. 12 and Main
				// Street give '12 Main Street'. Otherwise it is only the street, which may be
				// empty.
				if(!CommonUtils.isBlank(poi.houseNumber) && !CommonUtils.isBlank(poi.street)) {
					poi.address = poi.houseNumber + " " + poi.street;
				} else {
					poi.address = poi.street;
				}
				double latitude = c.getDouble(c.getColumnIndex("ZA_ZLATITUDE"));
				double longitude = c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE"));
				poi.setLatitude(latitude);
				poi.setLongitude(longitude);
			}
		} catch(Throwable t) {
			poi = null;
			AppUtils.handleThrowable(t, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return poi;
	}
	
	
	public int shareIdForSql;
	
	
	public String audioNote;
	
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
		// The statement is assembled from named subqueries. The nearby test uses a square of plus
		// or minus delta degrees around the POI; for example, a nearbyRadius of 500 gives 0.005.
		try {
			/*
			 * Names of the nearby POIs, used when there is no metro description.
			 */
			String sql = " (  SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM (" +
					"  SELECT " +
					PoiQueries.coalesceColumns("NBPOI.ZNAME", "NBPOI.zname") +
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
			final double delta = GuideCache.get(db.context).nearbyRadius * 1e-05;
			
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
			
			// subjectAndCondition is just ' AND ', used to chain the conditions of the subqueries
			// below.
			String subjectAndCondition=" AND ";
			// Matches a visit to the POI by the visit's server id when set, else its share id,
			// else its local id. It is pasted into the visit_comment, visit_booking_url and
			// ZA_ZUSEDINTRIP subqueries.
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
			// Returns a visited ZPOIVISIT key from an active trip, main trip first. Its outer
			// parenthesis is closed by the ') AS ZPOIVISIT_ZVISITED' appended further down.
			String zhasVisited ="(select ZPOIVISIT.z_pk" +" FROM ZPOIVISIT" +
					" LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip " +
						" WHERE  ztrip.ZISACTIVE=1" +
						subjectAndCondition+"ZPOIVISIT.ZPOI=ZPOI.z_pk " +
						subjectAndCondition+"ZPOIVISIT.zvisited=1" +
						visit_order_limit;
			
			// House number and street are joined with a space, each replaced by '' when empty or
			// the text 'null': ZHOUSENO '7' and ZSTREET 'Rue X' give '7 Rue X'. Because this
			// column uses GROUP_CONCAT, the whole statement is an aggregate and SQLite returns a
			// single row.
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
								PoiQueries.coalesceColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname")+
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
				
				// ZA_HAS_REVIEW finds a review not written under the name 'me'.
				// ZA_HAS_MORE_THAN_ONE_PIC counts the pictures linked by server, share or local
				// id, and hasMorePictures is set when that count exceeds 1.
				sql+=", (select ZREVIEW.Z_PK FROM ZREVIEW WHERE "
						+ " ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' " 
						+ "LIMIT 1 ) AS ZA_HAS_REVIEW "
						+", (SELECT count(Z_PK ) FROM zpicture WHERE "
						+" (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip) "
						+" OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare) "
						+" OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal) "
						+" ) as ZA_HAS_MORE_THAN_ONE_PIC ";

				// ZA_ZPICTURE_RANDOM skips five pictures of other POIs in the same city and takes
				// the sixth (LIMIT 5,1), so it is null when fewer than six exist.
				// ZA_HAS_VALID_PERIOD finds a period type linked to the subject. ZA_ZUSEDINTRIP
				// finds a visit on the current day and period of an active, non-template trip.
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
								+ ", " +hasTourPass+ ","+hasBookingInfo+","+PoiQueries.coalesceColumns("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")+" AS ZCITYAREA_ZNAME ," +"ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL ," +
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
				// The condition appended next is placed directly after this join, so it extends
				// the join's ON clause.
				sql += SqlFragments.joinSubjectConfItem("zsubject.zidmtrip");
				/*
				 * Necessary to have the correct ZSHOWRATING
				 */
				sql+=" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ";				
								
				/*
				 * Translation
				 */
				sql += " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ";
				
				
				// PICTUREMTRIP, PICTURELOCAL and PICTURESHARE take pictures tagged with the
				// display language. The DEFAULT_ joins apply only when those found nothing, and
				// take the guide's default language. DEFAULTNOLANGUAGEPICTUREMTRIP falls back to
				// the POI's main picture.
				sql += " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi ";

				sql += " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL ";

				sql += " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE"
						+ " AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE ";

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

				sql += " LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON"
						+ " ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) "
						+ " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip ";

				// One description join per id kind, each in the display language. The select list
				// falls back to the guide's default language through subqueries.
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
				// ztrip is joined as the main trip only; its current day and period feed the
				// subqueries above.
				sql += " LEFT JOIN ztrip ON ztrip.zismain=1 ";

				
				sql +=" WHERE ";
				
				// The key is inlined as an int, so no selection arguments are needed.
				sql +=" ZPOI.z_pk="+id;

				Integer.valueOf(id);
				cursor = db.rawQuery(sql, (String[]) null);
				Integer.valueOf(id);
				/**
				 * Read the first result
				 */
				if (cursor != null && cursor.moveToFirst()) {
					// _id is read back from the row rather than reusing id.
					int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
					Poi result = new Poi(poiId);		
					result.priceRange = cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
					result.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));

					double latitude =cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")) ;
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
					// code keeps the raw translated name and falls back to name when the POI has
					// no translation.
					result.code=cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
					if(result.code==null)
						result.code=result.name;
										
					result.picture=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
					// address2 receives a picture file name of another POI in the city, not an
					// address.
					result.address2=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE_RANDOM"));
					result.pictureId=cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
					// active3 records whether a review exists; hasYelp is derived from the yelp
					// URL being non-empty.
					result.active3=cursor.getInt(cursor.getColumnIndex("ZA_HAS_REVIEW"))>0;
					result.yelpUrl=cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
					result.hasYelp =!CommonUtils.isEmpty( result.yelpUrl);
					
					result.favorite=cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
					result.categoryId=cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
					result.subjectId=cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
					
					result.color=AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
					result.symbol=cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
					// showRating follows the subject configuration of the selected guide, because
					// of the extended ON clause above.
					result.showRating= cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
					result.kind=cursor.getString(cursor.getColumnIndex("ZTYPE"));
					result.municipality=cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
					result.categoryName=cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
					result.email=cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
					result.duration=cursor.getLong(cursor.getColumnIndex("ZA_ZDURATION"));
					// The concatenated address goes through CommonUtils.normalize; the other
					// loadPoi uses CommonUtils.clean instead.
					result.address=CommonUtils.normalize(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
					// hasOpeningHours is true when the subject is linked to a period type; it is
					// not read from ZOPERATIONHOURS.
					result.hasOpeningHours=cursor.getInt(cursor.getColumnIndex("ZA_HAS_VALID_PERIOD"))>0;
					result.homepage=cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
					
					result.numberOfVotes=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));		
					result.numberOfRooms=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));	
					result.bookingId=cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
					result.shareId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
					
					// usedInTrip and active come from subqueries that return a key or null. A null
					// reads as 0, so any key above 0 sets the flag.
					result.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) > 0;
					result.active = cursor.getInt(cursor.getColumnIndex("ZPOIVISIT_ZVISITED")) > 0;
					result.hasNearby = cursor.getInt(cursor.getColumnIndex("ZA_HAS_NEAR_BY")) > 0;
					result.hasTourPass = cursor.getInt(cursor.getColumnIndex("ZA_HAS_TOUR_PASS")) > 0;
					result.hasBookingInfo = cursor.getInt(cursor.getColumnIndex("ZA_HAS_BOOKING_INFO")) > 0;
					result.cityAreaName = cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME"));
					result.cityName = cursor.getString(cursor.getColumnIndex("ZCITY_ZNAME"));
					
					result.audioNote="";
					// More pictures means a count above 1, so a POI with exactly one picture
					// reports false.
					result.hasMorePictures=(cursor.getInt(cursor.getColumnIndex("ZA_HAS_MORE_THAN_ONE_PIC")) > 1);

					
					// audioNote starts empty. It then receives either the line label plus the
					// metro description, or the comma-joined names of nearby POIs in the same
					// city.
					String metroTransport = cursor.getString(cursor.getColumnIndex("TRANSPORT_METRO"));
					//prefix the metro description with the line label, else use the nearby POI names
					if(!CommonUtils.isEmpty(metroTransport)){
						result.audioNote += db.context.getString(R.string.Line_s__tow_points_);
						result.audioNote += metroTransport;
					}else{
						String zpoistop = cursor.getString(cursor.getColumnIndex("ZA_TRANSPORT_INFO"));
						if(!CommonUtils.isEmpty(zpoistop))
							result.audioNote += zpoistop;
					}
					
					// applyDescription relies on bookingId, kind, mtripId, shareId and localId
					// being set above.
					result.applyDescription(cursor);
					// The booking URL of an optional visit on the current day and period, or null.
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
				AppUtils.closeCursor(cursor);
			}
	
		}

    /**
     * Delegates to loadPoi(int, Database).
     */
    public static Poi findPoi(int poiId, Database db) {
        return loadPoi(poiId, db);
    }

    /**
     * Loads one POI by local key with list and contact fields, its translated name, main-trip
     * usage and description. Returns null for a negative key, no row or a failure.
     */
    public static Poi loadPoi(int poiId, Database db) {
        if (poiId < 0) {
            return null;
        }
        Poi poi;
        Cursor cursor = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" left join zguide on zguide.zisselected=1 ")
                    .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                    .append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" left join ZLANGUAGE LANGUAGE")
                    .append(" on case when ")
                    .append(" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  )")
                    .append(" ==1  then LANGUAGE.ZUSERLANGUAGE =1 ")
                    .append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                    .append(SqlFragments.poiJoin("ZPOI.ZIDMTRIP"))
                    .append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(SqlFragments.categoryJoin("ZPOI.ZCATEGORY"))
                    .append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
                    .append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                    .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                    .append(SqlFragments.subjectJoin("zsubject.zidmtrip"))
                    .append(" left join ztrip on ztrip.zismain=1 ")
                    .append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip")
                    .append(" and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI")
                    .append(" else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare")
                    .append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
            sb.append(" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP");
            sb.append(" AND zhoteldescription.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ");
            // GROUP_CONCAT in the address column makes this an aggregate query returning one row.
            // LIMIT 1 is part of the where text.
            cursor = db.query("ZPOI",
                    sb.toString(),
                    new String[]{"ZPOI.Z_PK as _id"
                            , "ZPOI.ZIDSHARE as ZA_ZIDSHARE"
                            , "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP"
                            , "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"
                            , " case WHEN zvisit.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP"
                            , "ZPOI.ZLATITUDE as ZA_ZLATITUDE"
                            , "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
                            , "ZPOI.ZRATING as ZA_ZRATING"
                            , PoiQueries.localizedPoiNameColumn()
                            , Database.pictureColumn() + " as ZA_ZPICTURE"
                            , "ZPOI.ZCITYAREA as ZA_ZCITYAREA"
                            , "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP"
                            , "ZPOI.ZSTREET as ZA_ZSTREET"
                            , "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER"
                            , PoiQueries.categoryNameColumn()
                            , "CITYAREA.ZNAME as ZCITYAREA_ZNAME"
                            , "ZPOI.ZFAVORITE as ZA_ZFAVORITE"
                            , "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE"
                            , "ZPOI.ZPHONE as ZA_ZPHONE"
                            , "ZPOI.ZADDRESS as ZA_ZADDRESS"
                            , "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE"
                            , "ZPOI.ZFAX as ZA_ZFAX"
                            , "ZPOI.ZZIP as ZA_ZZIP"
                            , "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY"
                            , "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY"
                            , "ZPOI.ZEMAIL as ZA_ZEMAIL"
                            , "ZVISIT.Z_PK as ZVISIT_Z_PK"
                            , "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER"
                            , "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE"
                            , "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD"
                            , "ZVISIT.ZPOI as ZVISIT_ZPOI"
                            , "ZSUBJECT.ZIDMTRIP as ZIDMTRIP"
                            , "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                            , "ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS"
                            , "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID"
                            , "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE"
                            , "ZSUBJECT.ZSYMBOL as ZSYMBOL"
                            , "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
                            , "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING"
                            , "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE"
                            , "ZPOI.ZCITY as ZA_ZCITY"
                            , "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"
                            , " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "
                            + " FROM zhoteldescription "
                            + " WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE "
                            + " AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) "
                            + " ) AS DESCRIPTION_HOTEL "
                            , "zvisit.zcomments as visit_comment "
                            , " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML "
                            , " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
                            , " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "
                            , " GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' "
                            + "then ZPOI.ZHOUSENO else '' end  "
                            + "||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' "
                            + "then ZPOI.ZSTREET else '' end,'' )  AS ZA_ZADDRESS_PATERN"
                    },
                    "ZPOI.z_pk=" + poiId + " LIMIT 1 ",
                    new String[0],
                    null);
            // Fields are filled in the order applyDescription needs: the ids come first and the
            // description is chosen last.
            if (cursor != null && cursor.moveToFirst()) {
                poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
                poi.priceRange = cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
                poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                poi.shareId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                double lat =  (cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                double lon =  (cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.setLatitude(lat);
                poi.setLongitude(lon);
                poi.zip =  cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.street = cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
                poi.houseNumber = cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
                poi.rating =  cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                poi.name =  cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                // ZA_ZNAME is the translated name, which code holds (loadPoi by period sets it too).
                poi.code = poi.name;
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                poi.isPrivate = cursor.getInt(cursor.getColumnIndex("ZA_ZISPRIVATE")) == 1;
                poi.favorite =  cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
                poi.fax =  cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));
                poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
                poi.subjectId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                poi.color =  AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                poi.symbol =  cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                poi.showRating =  cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
                poi.hasPostEntryFlag = cursor.getInt(cursor.getColumnIndex("ZSHOW_PICTURE")) == 1;
                // Guide POIs (with a server id) can be shared under that id.
                poi.extensionId = poi.mtripId > 0 ? poi.mtripId : 0;
                poi.zip = cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.municipality =  cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
                poi.categoryName =  cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.cityId = cursor.getInt(cursor.getColumnIndex("ZA_ZCITY"));
                poi.cityAreaId = cursor.getInt(cursor.getColumnIndex("ZA_ZCITYAREA"));

                poi.email = cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
                // The address is house number and street joined by a space, passed through
                // CommonUtils.clean.
                poi.address =  CommonUtils.clean(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
                poi.localId =  cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
                poi.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                poi.homepage = cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
                poi.numberOfVotes = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
                poi.numberOfRooms = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));
                poi.bookingId = cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
                poi.yelpUrl =  cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                // Called last so that bookingId, mtripId, shareId and localId are already set.
                poi.applyDescription(cursor);
                return poi;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);

        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Up to 50 unplanned, non-favourite, not manually deleted POIs of one category whose rating is
     * exactly 0, read through fromCursor. On failure the POIs read so far are returned.
     */
    public static ArrayList<Poi> getPoisByCategory(int category, Database db) {
        ArrayList<Poi> list = new ArrayList();

        Cursor cursor = null;
            try {
                StringBuilder sb01 = new StringBuilder();
                sb01.append(" left join zcity city on city.zguide=zguide.zidmtrip ");
                sb01.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
                sb01.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ");
                sb01.append(" left join ZLANGUAGE LANGUAGEDEFAULT");
                sb01.append(" on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ");
                sb01.append(" left join ZLANGUAGE LANGUAGE");
                sb01.append(" on case when ");
                sb01.append(" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  )");
                sb01.append(" ==1  then LANGUAGE.ZUSERLANGUAGE =1 ");
                sb01.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
                sb01.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
                sb01.append(SqlFragments.categoryJoin("ZPOI.ZCATEGORY"));
                sb01.append(" left join ztrip on ztrip.zismain=1 ");
                sb01.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip");
                sb01.append(" and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI");
                sb01.append(" else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare");
                sb01.append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
                // ZA_ZFAVORITE and ZA_ZRATING are aliases from PoiColumns.listColumns. The text
                // ends with LIMIT 0, 50, so no condition can follow it.
                StringBuilder where = new StringBuilder();
                where.append(" zguide.zisselected=1 ");
                where.append(" AND ZPOI.ZISACTIVE=1 ");
                where.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1");
                where.append(" AND ZCATEGORY.zidmtrip= " + category);
                where.append(" AND zvisit.z_pk is null ");
                where.append(" AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL) ");
                where.append(" AND (ZPOI.zmanuallydeletedfromtrip=0 ").append(" OR ZPOI.zmanuallydeletedfromtrip is Null) ");
                where.append(" AND ZA_ZRATING =0 ");
                where.append(" LIMIT 0, 50");
                // listColumns must supply every alias that fromCursor reads.
                cursor = db.query("zguide", sb01.toString(), PoiColumns.listColumns, where.toString(), new String[0], null);
                while (cursor != null && cursor.moveToNext()) {
                    list.add(Poi.fromCursor(cursor));
                }
                return list;
            } catch (Throwable e) {
                AppUtils.logError(e, false);
                return list;
            } finally {
                AppUtils.closeCursor(cursor);
            }
    }

    // Stores the distance and its formatted text; a negative distance leaves the text empty
    public final void updateDistance(Context ctx, double distance, boolean gpsLocation) {
        this.contactInfo = "";

        this.altitude=distance;
        // Any value above -1.0 is formatted, fractions like -0.5 included; -1 and below leave
        // contactInfo empty.
        if (distance > -1.0) {
            contactInfo = MapUtils.formatDistance(ctx, distance, gpsLocation);
        }
    }

    // Deletes the POI and, when that succeeds, its translations
    public static boolean deleteFromDatabase(int mId,int mtripId,int shareId,String localId,Database db) {
        Boolean deleted = false;
            try {
                String where;
                // The first positive value among mtripId, mId and shareId decides which ZPOI
                // column is matched. With none, the local id is matched as a quoted literal with
                // its quotes doubled.
                if (mtripId > 0) {
                    where = "ZPOI.zidmtrip=" + mId;
                } else if (mId > 0) {
                    where = "ZPOI.z_pk=" + mId;
                } else if (shareId > 0) {
                    where = "ZPOI.zidshare=" + shareId;
                } else
                    where = "ZPOI.zidlocal='" + String.valueOf(localId).replace("'", "''") + "'";
                
                deleted = db.delete("ZPOI", where, (String[]) null) && db.delete("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID=" + mId, (String[]) null);
            } catch (Throwable e) {
                AppUtils.logError(e, false);
            }
        return deleted;
    }

    /**
     * The localized name of the POI with this server id, or null when none is found or the query
     * fails.
     */
    public static String getPoiName(int poiId, Database db) {
        Cursor c = null;
        String name = null;
        try {
            c = db.rawQuery(" SELECT " + PoiQueries.localizedPoiNameColumn() + " FROM ZPOI "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslation("ZPOI.ZIDMTRIP") + " WHERE  ZPOI.zidmtrip= " + poiId, null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        catch (Throwable throwable) {
            try {
                AppUtils.logException(throwable, false);
            }
            catch (Throwable throwable2) {
                AppUtils.closeCursor(c);
                throw throwable2;
            }
        }
        // Reached after both the normal path and a logged failure, so the cursor is closed either
        // way.
        AppUtils.closeCursor(c);
        return name;
    }

    /**
     * Loads the position, name, rating, subject, colour and symbol of the POI with local key
     * tripPoiId. Null for a negative key, no row or a failure.
     */
    public static Poi loadPoi(int tripPoiId, MtripDao dao) {
        Cursor c = null;
        Poi poi = null;
        try {
            if (tripPoiId < 0) {
                return null;
            }
            c = dao.query("ZPOI", " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslation("ZPOI.ZIDMTRIP")
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ", new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip AS ZIDMTRIP", PoiQueries.localizedPoiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP", "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL"}, " ZPOI.z_pk=" + tripPoiId + " LIMIT 1", new String[0], null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Columns are read by position: key 0, latitude 1, longitude 2, localized name
                    // 4, rating 5, category id 7, colour 9 and symbol 10. This assumes
                    // localizedPoiNameColumn is a single column.
                    poi = new Poi(c.getInt(0));
                    poi.setLatitude(c.getDouble(1));
                    poi.setLongitude(c.getDouble(2));
                    poi.name = c.getString(4);
                    poi.rating = c.getFloat(5);
                    poi.subjectId = Poi.resolveSubjectId(c, c.getInt(7), dao);
                    poi.color = AppUtils.parseColor(c.getString(9));
                    poi.symbol = c.getString(10);
                }
            }
        }
        catch (Throwable throwable) {
            poi = null;
            try {
                AppUtils.logException(throwable, false);
            }
            catch (Throwable throwable2) {
                AppUtils.closeCursor(c);
                throw throwable2;
            }
        }
        AppUtils.closeCursor(c);
        return poi;
    }

    /**
     * Returns the ZIDMTRIP subject column when it is above 0. Otherwise it looks up the local key
     * of the category's subject and derives the result from that key and from ZA_ZSUBJECT, so the
     * cursor must hold both columns. Returns -1 after an exception.
     */
    public static int resolveSubjectId(Cursor c, int categoryId, MtripDao dao) {
        Poi.class.getName();
        new EmptyHolder();
        try {
            int subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
            if (subjectId > 0) return subjectId;
            int idGeniusFav = dao.getPkForRemoteId(Category.getSubjectId(String.valueOf(categoryId), dao), "zsubject");
            subjectId = idGeniusFav;
            if (idGeniusFav > 0) {
                subjectId = c.getInt(c.getColumnIndex("ZA_ZSUBJECT"));
            }
            if (subjectId > 0) {
                subjectId = 900000;
            }
            return subjectId;
        }
        catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return -1;
    }

    /**
     * Recomputes ZUSEDINTRIP for the POI with local key tripPoiId from whether any visit matches
     * it by server, share or local id. It optionally sets ZMANUALLYDELETEDFROMTRIP and then,
     * unless bKeepVisits, deletes its visits in trip idTrip. The result is the ZPOI update's; the
     * visit deletion does not change it.
     */
    public static boolean deleteFromTrip(boolean bKeepVisits, int tripPoiId, boolean bExplicitelyDeletedFromTrip, int idTrip, Database db) {
        boolean ret = false;
        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            // The POI's server, share and local ids are read by subqueries on z_pk, so the caller
            // passes only the local key.
            String sqlVisitConditon = " case WHEN ZVISIT.ZPOI>0  then (select zidmtrip from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then (select zidshare from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.zpoiidshare  ELSE (select zidlocal from zpoi where z_pk= " + tripPoiId + ") = ZVISIT.zpoiidlocal  END  END ";
            // The CASE over count yields 1 when any visit matches, else 0.
            c = db.rawQuery(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit WHERE " + sqlVisitConditon + " LIMIT 1 ", null);
            // Without a row, the method returns false and changes nothing.
            if (c == null || !c.moveToFirst()) return ret;
            cv.put("ZUSEDINTRIP", c.getInt(0));
            if (bExplicitelyDeletedFromTrip) {
                cv.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            ret = db.update("ZPOI", "z_pk=" + tripPoiId, cv) > 0;
            // With bKeepVisits the visits stay and the update result is returned here.
            if (bKeepVisits) return ret;
            Visit.deleteVisitsForPoi(tripPoiId, idTrip, db);
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return ret;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return ret;
    }

    /**
     * The same ZUSEDINTRIP recomputation, keyed by server id: tripPoiId is compared directly with
     * ZVISIT.ZPOI and is used to look up the share and local ids. True when a ZPOI row was
     * updated.
     */
    public static boolean markUsedInTrip(int tripPoiId, Database db) {
        boolean blnUpdated = false;
        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            String sqlWhereTest = " case WHEN ZVISIT.ZPOI>0  then   " + tripPoiId + "  = ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then (select zidshare from zpoi where zidmtrip= " + tripPoiId + ") = ZVISIT.zpoiidshare  ELSE (select zidlocal from zpoi where zidmtrip= " + tripPoiId + ") = ZVISIT.zpoiidlocal  END  END ";
            String sqlVisitConditon = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit  WHERE " + sqlWhereTest + " LIMIT 1 ";
            c = db.rawQuery(sqlVisitConditon, null);
            if (c == null || !c.moveToFirst()) return blnUpdated;
            cv.put("ZUSEDINTRIP", c.getInt(0));
            if (db.update("ZPOI", "zidmtrip=" + tripPoiId, cv) > 0) {
                blnUpdated = true;
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return blnUpdated;
    }

    /**
     * Adds the POI as the accommodation on a run of days of the main trip and replaces that
     * period's visits on each of those days. Non-positive days or a negative POI key give false.
     * Trip.clearCache runs on every exit.
     */
    public static boolean processPeriods(int poiId, int startDate, int endDate, MtripDao db) {
        int days;
        if (endDate <= 0) {
            Trip.clearCache();
            return false;
        }
        if (startDate <= 0) {
            Trip.clearCache();
            return false;
        }
        if (poiId < 0) {
            Trip.clearCache();
            return false;
        }
        boolean ret = true;
        // When the span is more than one day, the last day is dropped. Example: 3 to 6 becomes 3
        // to 5, and the loop adds days 3, 4 and 5. A span of 3 to 4 keeps both days and adds 3 and
        // 4, and 3 to 3 adds only day 3.
        if ((days = endDate - startDate) > 1) {
            --endDate;
        }
        try {
            int nCount;
            Trip t = Trip.getMainTrip(db);
            int idTrip = t.dbId;
            int periodType = PeriodTypeQueries.getAccommodationPeriodTypeId((Database) db);
            // A span longer than the trip's day count is refused without changes.
            if (endDate - startDate > t.getDayCount()) {
                return false;
            }
            // A one-day stay adds a single visit after clearing that day.
            if (startDate == endDate) {
                Poi.hasVisit(startDate, periodType, idTrip, (Database) db);
                ret = Visit.addVisitAtEnd(poiId, startDate, periodType, idTrip, null, db);
                return ret;
            }
            int nPeriodDay = startDate - 1;
            while (nPeriodDay <= (nCount = endDate - 1)) {
                // For each day, hasVisit first deletes that day's accommodation-period visits,
                // then the POI is appended. ret ANDs the result of every add.
                Poi.hasVisit(++nPeriodDay, periodType, idTrip, (Database) db);
                ret &= Visit.addVisitAtEnd(poiId, nPeriodDay, periodType, idTrip, null, db);
            }
            return ret;
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return false;
        }
        finally {
            Trip.clearCache();
        }
    }

    /**
     * Deletes the visits of trip checkTrip on day checkDay with period type checkPeriod and
     * returns the delete's result. The trip cache is cleared afterwards.
     */
    private static boolean hasVisit(int checkDay, int checkPeriod, int checkTrip, Database db) {
        boolean bIsDeleted = false;
        try {
            bIsDeleted = db.delete("zvisit", " zperiodType=" + checkPeriod + " AND zdaynumber=" + checkDay + " AND ztrip=" + checkTrip, null);
            Trip.clearCache();
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
        }
        return bIsDeleted;
    }

    /**
     * Makes the POI the accommodation of every day of the main trip, from 1 through its day count,
     * replacing each day's accommodation visits. stringChecker is passed through to
     * Visit.addVisitAtEnd.
     */
    public static boolean processPeriodsWithView(int poiId, StringChecker stringChecker, MtripDao db) {
        boolean ret = true;
        try {
            Trip t = Trip.getMainTrip(db);
            int idTrip = t.dbId;
            int periodType = PeriodTypeQueries.getAccommodationPeriodTypeId((Database) db);
            double nTripDuration = t.getDayCount();
            for (int i = 0; i < nTripDuration; ++i) {
                Poi.hasVisit(i + 1, periodType, idTrip, (Database) db);
                ret &= Visit.addVisitAtEnd(poiId, i + 1, periodType, idTrip, stringChecker, db);
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return false;
        }
        finally {
            Trip.clearCache();
        }
        return ret;
    }

    /**
     * True when at least one favourite, not manually deleted, active and visible POI of the
     * selected guide belongs to a genius-favourite subject or a genius category.
     */
    public static boolean hasFavorites(Database db) {
        boolean bHasFavorites = false;
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT ZPOI.Z_PK AS _id," + "ZPOI.ZFAVORITE AS ZA_ZFAVORITE," + "ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP," + "ZPOI.ZLATITUDE AS ZA_ZLATITUDE," + "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE," + "ZPOI.ZRATING AS ZA_ZRATING," + "ZPOI.ZDURATION AS ZA_ZDURATION," + " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + PoiQueries.coalesceColumns("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME," + "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP," + "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES FROM zsubject " + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip " + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslation("ZPOI.ZCATEGORY") + " WHERE  " +
                    "zguide.zisselected=1" + " AND ZPOI.zfavorite=1 " + " AND zpoi.zsubject=zsubject.zidmtrip " + " AND ZPOI.ZISACTIVE=1 " + " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)" + " AND (" + "ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1" + " OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1" + " ) LIMIT 1 ", null);
            if (c != null) {
                // Only the row count is checked; the selected columns are not read.
                if (c.getCount() <= 0) return bHasFavorites;
                bHasFavorites = true;
            }
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return bHasFavorites;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return bHasFavorites;
    }

    /**
     * The server id of the POI with local key poiId, with the key bound as a parameter. Returns 0
     * when not found or on failure.
     */
    public static int getTripPoiId(int poiId, Database db) {
        int nPoiId = 0;
        Cursor c = null;
        try {
            c = db.query("ZPOI", new String[]{"ZPOI.zidmtrip"}, " ZPOI.z_pk=?", new String[]{String.valueOf(poiId)});
            if (c == null || !c.moveToFirst()) return nPoiId;
            nPoiId = c.getInt(0);
        }
        catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return nPoiId;
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return nPoiId;
    }

    /**
     * The accommodation of the main trip's current day; the -1 day and trip are ignored because
     * isMPOI is true.
     */
    public static Poi loadDefault(MtripDao dao) {
        return Poi.findVisitOnDay(-1, -1, true, dao);
    }

    /**
     * Per-date answers shared by isOpenOn, isAvailable and isAvailableAt, so a date cached by one
     * of them answers the others too. Date keys compare by exact millisecond, so two times on the
     * same day are separate entries. clearCache empties the map.
     */
    private final HashMap<Date, Boolean> availabilityCache = new HashMap<>();
    /**
     * The server id, set by findVisitOnDay and findCurrentAccommodation.
     */
    public int remoteId;
    public int tripId;

    /**
     * Finds the poi which is the accommodation of the given day in the given trip,
     * or of the current day in the main trip when {@code isMPOI} is set.
     * @return the poi or null
     */
    public static Poi findVisitOnDay(int dayNumber, int tripId, boolean isMPOI, MtripDao dao) {
        Cursor cursor = null;
        // A negative trip id is accepted only together with isMPOI.
        if (tripId < 0 && !isMPOI) {
            return null;
        }
        try {
            // For isMPOI the where text picks the main trip and its current day; otherwise it
            // picks the trip with key tripId and dayNumber. The order argument carries LIMIT 1
            // after the day sort.
            cursor = dao.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip" +
                    " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                    " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else " +
                        "case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else " +
                            "ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
                    " left join zcity city on city.zidmtrip=zpoi.zcity " +
                    " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  " +
                        "( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  " +
                            "SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  " +
                        "then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"), PoiQueries.POI_COLUMNS,
                    new StringBuilder().append(isMPOI ? " ztrip.zismain=1 " : "ztrip.z_pk=".concat(String.valueOf(tripId)))
                            .append(" AND zperiodtype.ZISACCOMMODATION=1 AND zvisit.zdaynumber=")
                            .append(isMPOI ? "ztrip.ZCURRENTDAYNUMBER" : String.valueOf(dayNumber))
                            .toString(),
                    new String[0], "zvisit.zdaynumber LIMIT 1");
            // No row means the day has no accommodation visit, and null is returned.
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
            poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
            poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
            poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
            poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
            poi.remoteId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
            poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            poi.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), dao);
            poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
            poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
            poi.kind = cursor.getString(cursor.getColumnIndex("ZTYPE"));
            poi.municipality = cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
            // shortDescription holds the visit's start time, and comments holds the visit's
            // comments.
            poi.shortDescription = cursor.getString(cursor.getColumnIndex("ZVISIT_ZSTART_TIME"));
            poi.comments = cursor.getString(cursor.getColumnIndex("ZVISIT_ZCOMMENTS"));
            poi.reservationCode = cursor.getString(cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE"));
            poi.roomType = cursor.getString(cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM"));
            poi.pictureId = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
            poi.yelpUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
            return poi;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Finds the poi which is the accommodation of the current day in the main trip.
     * @return the poi or null
     */
    public static Poi findCurrentAccommodation(MtripDao dao) {
        Cursor cursor = null;
        // The where clause requires the subject configuration of the selected guide, a
        // non-template main trip and an accommodation period on the current day. Only the first
        // such visit is read.
        String sql = new StringBuilder()
                .append(" SELECT ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ,ZPOI.Z_PK AS _id,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ,ZPOI.ZRATING AS ZA_ZRATING , ")
                .append(PoiQueries.coalesceColumns("POITRANSLATION.ZNAME","ZPOI.zname") + " AS ZA_ZNAME ,")
                .append(SqlFragments.pictureColumn())
                .append(" AS ZA_ZPICTURE,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE,ZSUBJECT.ZIDMTRIP AS ZIDMTRIP ")
                .append(",ZPOI.ZSUBJECT AS ZA_ZSUBJECT,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP,ZSUBJECT.ZSYMBOL AS ZSYMBOL,ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ")
                .append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ")
                .append(" FROM ztrip ")
                .append(" left join zguide on zguide.zisselected=1 ")
                .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                .append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
                .append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                .append(" left join zcity city on city.zguide=zguide.zidmtrip ")
                .append(" LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip ")
                .append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype ")
                .append(" LEFT JOIN ZPOI ON ").append(" ZVISIT.ztrip = ztrip.z_pk ").append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ").append(" and ").append(" case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ").append(" else ").append(" case when ZVISIT.zpoiidshare>0 ").append(" then ZPOI.zidshare=ZVISIT.zpoiidshare ").append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal ").append(" end ").append(" end ").append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ")
                .append(SqlFragments.subjectConfJoin("zsubject.zidmtrip") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
                .append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
            	.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                .append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zperiodtype.ZISACCOMMODATION=1 AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY zvisit.zdaynumber LIMIT 1 ")
                .toString();
        try {
            boolean z;
            cursor = dao.rawQuery(sql, null);
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            Poi poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
            poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
            poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
            poi.remoteId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
            poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            poi.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), dao);
            poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
            poi.color = AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
            poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
            poi.yelpUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
            // showRating is true only when ZSHOW_RATING is exactly 1.
            if (cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1) {
                z = true;
            } else {
                z = false;
            }
            poi.showRating = z;
            return poi;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Upload JSON for the POI: identifiers, position, name, description and contact fields.
     * houseNo, not houseNumber, is sent as house_no. Returns the JSON text, or null after logging
     * an exception.
     */
    public final String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("iphone_poi_id", iphonePoiId);
            json.put("subject_id", subjectId);
            json.put("category_id", categoryId);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("name", name);
            json.put("description", description);
            json.put("phone", phone);
            json.put("zip", zip);
            json.put("street", street);
            json.put("email", email);
            json.put("house_no", houseNo);
            return json.toString();
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * @return distance between this and the other point
     */
    public final double distanceTo(Poi other) {
        return MapUtils.distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    /**
     * @return distance between this and the other point, 0 if other is null
     */
    public final double distanceTo(a_2 other) {
        // A null point counts as distance 0 rather than an error.
        if (other == null) {
            return 0.0d;
        }
        return MapUtils.distanceMeters(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
    }

    
    /**
     * Checks whether the poi is open on given day; results are cached per date.
     */
    public final boolean isOpenOn(Date date, Database dbAdapter)
    {
        // A date answered before, by any of the three availability methods, is returned from the
        // cache.
        if (availabilityCache.containsKey(date)) {
            return availabilityCache.get(date).booleanValue();
        }
        // The date range passed to loadRules matters only on the first load; afterwards the same
        // rules are reused for every date. A POI with no rules at all is open.
        if (loadRules(dbAdapter, date, date).isEmpty()) {
            availabilityCache.put(date, Boolean.TRUE);
            return true;
        }
        // f: a rule matching the date decided the result; d: some rule has state 1 (open)
        boolean f = false, d = false;
        boolean result = false;
        Calendar date1 = Calendar.getInstance();
        date1.setTime(date);
        // The date's day of month, weekday and month are read once here. Rules are compared by day
        // and month only, so the year of a rule's date is ignored.
        int day = date1.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = date1.get(Calendar.DAY_OF_WEEK);
        int month = date1.get(Calendar.MONTH);
        // A rule can settle the answer and stop the loop: either a matching on-date rule that is
        // open, or a matching rule of any type that is closed with every time at 0. Otherwise, a
        // matching open rule sets result, and any open rule sets d.
        for (OperationHour o : dayRules) {
            Calendar c;
            if (o.rangeType == DayRecurrence.ON_DATE) {
                if (o.onDate == null) {
                    continue;
                }
                // c is the same Calendar object as date1. The target date's fields were already
                // read above, so overwriting it with the rule's date does not change them.
                c = date1;
                c.setTime(o.onDate);
                int ruleDay = c.get(Calendar.DAY_OF_MONTH);
                int ruleMonth = c.get(Calendar.MONTH);
                if (day == ruleDay && month == ruleMonth) {
                    if (o.state == 0) {
                        // A closed rule counts as closed for the whole day only when every time is
                        // 0. A closed rule with times does not change result.
                        if (o.endHour == 0 && o.startHour == 0 && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    } else if (o.state == 1) {
                        result = true;
                        f = true;
                        break;
                    }
                }
                // if state == 1 (open)
                if (o.state == 1) {
                    d = true;
                }
            } else if (o.rangeType == DayRecurrence.ALL_YEAR) {
                boolean n = false;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        n = o.monday == 1;
                        break;

                    case Calendar.TUESDAY:
                        n = o.tuesday == 1;
                        break;

                    case Calendar.WEDNESDAY:
                        n = o.wednesday == 1;
                        break;

                    case Calendar.THURSDAY:
                        n = o.thursday == 1;
                        break;

                    case Calendar.FRIDAY:
                        n = o.friday == 1;
                        break;

                    case Calendar.SATURDAY:
                        n = o.saturday == 1;
                        break;

                    case Calendar.SUNDAY:
                        n = o.sunday == 1;
                        break;

                    default:
                        break;
                }

                if (n) {
                    if (o.state == 1) {
                        result = true;
                        d = true;
                    } else if (o.state == 0) {
                        if (o.endHour == 0 && o.startHour == 0
                                && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    }
                }
                if (o.state == 1) {
                    d = true;
                }
            } else if (o.rangeType == DayRecurrence.FOR_PERIOD) {
                int start_day = 0, start_month = 0;
                int end_day = 0, end_month = 0;
                boolean ok = false;
                boolean dateOk = false;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        ok = o.monday == 1;
                        break;

                    case Calendar.TUESDAY:
                        ok = o.tuesday == 1;
                        break;

                    case Calendar.WEDNESDAY:
                        ok = o.wednesday == 1;
                        break;

                    case Calendar.THURSDAY:
                        ok = o.thursday == 1;
                        break;

                    case Calendar.FRIDAY:
                        ok = o.friday == 1;
                        break;

                    case Calendar.SATURDAY:
                        ok = o.saturday == 1;
                        break;

                    case Calendar.SUNDAY:
                        ok = o.sunday == 1;
                        break;

                    default:
                        break;
                }
                if (o.startDate != null && o.endDate != null) {
                    c = date1;
                    c.setTime(o.startDate);
                    start_day = c.get(Calendar.DAY_OF_MONTH);
                    start_month = c.get(Calendar.MONTH);
                    c.setTime(o.endDate);
                    end_day = c.get(Calendar.DAY_OF_MONTH);
                    end_month = c.get(Calendar.MONTH);
                    // When endDate does not compare as NSOrderedAscending to startDate, the date
                    // matches from the start day and month through the end day and month. If that
                    // fails, a date strictly between the two full dates still matches. Example: 1
                    // May to 30 September matches 15 July.
                    if (o.endDate.compareTo(o.startDate) != ComparisonResult.NSOrderedAscending.value) {
                        boolean fromStart = false;
                        boolean untilEnd = false;
                        if (month > start_month
                                || (month == start_month
                                        && day >= start_day)) {
                            fromStart = true;
                        }
                        if (month < end_month
                                || (end_month == month && day <= end_day)) {
                            untilEnd = true;
                        }
                        if (fromStart && untilEnd) {
                            dateOk = true;
                        }
                        if (!dateOk) {
                            if (date.after(o.startDate)
                                    && date.before(o.endDate)) {
                                dateOk = true;
                            } else {
                                dateOk = false;
                            }
                        }
                    } else {
                        // Otherwise the date matches when it is on or before the start day and
                        // month, or on or after the end day and month.
                        boolean untilStart = false;
                        boolean fromEnd = false;
                        if (month < start_month
                                || (month == start_month
                                        && day <= start_day)) {
                            untilStart = true;
                        }
                        if (month > end_month
                                || (end_month == month && day >= end_day)) {
                            fromEnd = true;
                        }
                        dateOk = untilStart || fromEnd;
                    }
                } else if (o.startDate != null && o.endDate == null) {
                    c = date1;
                    c.setTime(o.startDate);
                    start_day = c.get(Calendar.DAY_OF_MONTH);
                    start_month = c.get(Calendar.MONTH);
                    if (month > start_month
                            || (month == start_month && day >= start_day)) {
                        dateOk = true;
                    }
                } else if (o.startDate == null && o.endDate != null) {
                    c = date1;
                    c.setTime(o.endDate);
                    end_day = c.get(Calendar.DAY_OF_MONTH);
                    end_month = c.get(Calendar.MONTH);
                    if (month < end_month
                            || (end_month == month && day <= end_day)) {
                        dateOk = true;
                    }
                } else {
                    dateOk = true;
                }
                if (ok && dateOk) {
                    if (o.state == 1) {
                        result = true;
                        d = true;
                    } else if (o.state == 0) {
                        if (o.endHour == 0 && o.startHour == 0
                                && o.endMinute == 0 && o.startMinute == 0) {
                            result = false;
                            f = true;
                            break;
                        }
                    }
                }
                if (o.state == 1) {
                    d = true;
                }
            }
        }
        
        // without any opening rule the poi counts as open
        if (!f && !d) {
            result = true;
        }
        // The result is cached for this exact Date, whichever branch produced it.
        availabilityCache.put(date, result);
        return result;
    }

    private String cityName2;

    private String countryName;

    private ArrayList<PoiPriceCategory> events = new ArrayList<>();

    /**
     * Loads the rules once per Poi, keyed by mtripId; day1 and day2 take effect only on that first
     * load. An empty result is not remembered, so a POI without rules queries again on every call.
     */
    private ArrayList<OperationHour> loadRules(Database db, Date day1, Date day2) {
        if (dayRules.isEmpty()) {
            // dayRules is replaced, not merged, with the freshly loaded list.
            dayRules = OperationHour.loadHours(db, mtripId, day1, day2);
        }
        return dayRules;
    }

    /**
     * Whether the POI is open on at least one day from day1 up to day2, with one slot per started
     * day. A null day1 means yes, and exceptions are logged and also treated as open. Only the
     * no-rules answer is cached; computed answers are not stored.
     */
    public final boolean isAvailable(Date day1, Date day2, Database db) {
        if (day1 == null) {
            return true;
        }
        try {
            if (availabilityCache.containsKey(day1)) {
                return availabilityCache.get(day1);
            } else {
                List<OperationHour> hours = loadRules(db, day1, day2);
                if (hours.isEmpty()) {
                    availabilityCache.put(day1, true);
                    return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(day1);
                // The weekday of day1; slot i falls on the weekday i days later.
                int dayNumber1 = calendar.get(Calendar.DAY_OF_WEEK);
                // Example: day1 on a Monday at 10:00 and day2 on Thursday at 10:00 give 3 slots:
                // Monday, Tuesday and Wednesday. Equal dates give no slot, so when rules exist the
                // answer is false.
                int dayCount = (int) Math.ceil(CommonUtils.rawDaysBetween(day1.getTime(), day2.getTime()));

                // Slots start closed; rules only open them, except on-date rules, which set their
                // slot directly.
                boolean[] availables = new boolean[dayCount];
                for (OperationHour hour : dayRules) {
                    // ALL_YEAR rules that are not closed apply their weekday flag to every slot; a
                    // closed one (e.g. closed on Fridays) opens nothing.
                    if (hour.rangeType == DayRecurrence.ALL_YEAR && hour.state != 0) {
                        for (int i = 0; i < availables.length; i++) {
                            // The weekday of slot i: with day1 a Friday (6) and i = 2, (6 - 1 + 2)
                            // % 7 + 1 = 1, which is Sunday.
                            switch ((dayNumber1 - 1 + i) % 7 + 1) {
                                case Calendar.SUNDAY:
                                    availables[i] = availables[i] || hour.sunday == 1;
                                    break;
                                case Calendar.MONDAY:
                                    availables[i] = availables[i] || hour.monday == 1;
                                    break;
                                case Calendar.TUESDAY:
                                    availables[i] = availables[i] || hour.tuesday == 1;
                                    break;
                                case Calendar.WEDNESDAY:
                                    availables[i] = availables[i] || hour.wednesday == 1;
                                    break;
                                case Calendar.THURSDAY:
                                    availables[i] = availables[i] || hour.thursday == 1;
                                    break;
                                case Calendar.FRIDAY:
                                    availables[i] = availables[i] || hour.friday == 1;
                                    break;
                                case Calendar.SATURDAY:
                                    availables[i] = availables[i] || hour.saturday == 1;
                                    break;
                            }
                        }
                    } else if (hour.rangeType == DayRecurrence.FOR_PERIOD) {
                        // When day1 compares as NSOrderedAscending to the period start, start is
                        // that start floored to its day, otherwise day1; end mirrors this with
                        // NSOrderedDescending and ceilToDay. startIndex is the first slot inside
                        // the period, and endIndex the number of slots cut off at the end.
                        Date start = day1.compareTo(hour.startDate) == ComparisonResult.NSOrderedAscending.value ? CommonUtils.floorToDay(hour.startDate) : day1;
                        Date end = day2.compareTo(hour.endDate) == ComparisonResult.NSOrderedDescending.value ? CommonUtils.ceilToDay(hour.endDate) : day2;
                        int startIndex = (int) Math.ceil(CommonUtils.rawDaysBetween(day1.getTime(), start.getTime()));
                        int endIndex = (int) Math.ceil(CommonUtils.rawDaysBetween(end.getTime(), day2.getTime()));
                        // Slots from startIndex up to, but not including, length - endIndex are
                        // opened when the weekday flag is set and the rule is open. A closed rule
                        // leaves them as they are.
                        while (startIndex >= 0 && endIndex >= 0
                                && startIndex < availables.length - endIndex && availables.length - endIndex > 0) {
                            boolean available = hour.state == 1;
                            switch ((dayNumber1 - 1 + startIndex) % 7 + 1) {
                                case 1:
                                    availables[startIndex] = availables[startIndex] || (hour.sunday == 1 && available);
                                    break;
                                case 2:
                                    availables[startIndex] = availables[startIndex] || (hour.monday == 1 && available);
                                    break;
                                case 3:
                                    availables[startIndex] = availables[startIndex] || (hour.tuesday == 1 && available);
                                    break;
                                case 4:
                                    availables[startIndex] = availables[startIndex] || (hour.wednesday == 1 && available);
                                    break;
                                case 5:
                                    availables[startIndex] = availables[startIndex] || (hour.thursday == 1 && available);
                                    break;
                                case 6:
                                    availables[startIndex] = availables[startIndex] || (hour.friday == 1 && available);
                                    break;
                                case 7:
                                    availables[startIndex] = availables[startIndex] || (hour.saturday == 1 && available);
                                    break;
                            }
                            startIndex++;
                        }
                    } else if (hour.rangeType == DayRecurrence.ON_DATE) {
                        // An on-date rule sets its slot to its own state. So a closed date can
                        // close a slot that an earlier rule opened, and a later weekly rule can
                        // open it again.
                        int index = (int) CommonUtils.rawDaysBetween(day1.getTime(), hour.onDate.getTime());
                        if (index >= 0 && index < availables.length) {
                            availables[index] = hour.state == 1;
                        }
                    }
                }

                // One open slot is enough for true.
                for (boolean a : availables) {
                    if (a) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return true;
        }
    }

    // rule times are compared in minutes against the slot hours of p
    public final boolean isAvailableAt(Date day, Database db, PlaceCategory p) {
        // A null day or slot means available. Rules are checked in order, and the first rule that
        // matches and settles the question returns. If none settles it, the answer is true only
        // when no rule is open at all.
        if (p != null && day != null) {
            boolean haveDefine = false;
            boolean result2;
            if (availabilityCache.containsKey(day)) {
                return availabilityCache.get(day);
            } else {
                // As in isOpenOn, the rules loaded first are reused whatever day is asked.
                List<OperationHour> hours = loadRules(db, day, day);
                if (hours.isEmpty()) {
                    availabilityCache.put(day, true);
                    return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(day);
                int dayCount = calendar.get(Calendar.DAY_OF_MONTH);
                int weekNumber = calendar.get(Calendar.DAY_OF_WEEK);
                int monthNumber = calendar.get(Calendar.MONTH);
                int dayCount1 = 0;
                int monthNumber1 = 0;
                for (OperationHour hour : hours) {
                    if (hour.rangeType == DayRecurrence.ALL_YEAR) {
                        boolean matchDay = false;
                        switch (weekNumber) {
                            case Calendar.SUNDAY:
                                matchDay = hour.sunday == 1;
                                break;
                            case Calendar.MONDAY:
                                matchDay = hour.monday == 1;
                                break;
                            case Calendar.TUESDAY:
                                matchDay = hour.tuesday == 1;
                                break;
                            case Calendar.WEDNESDAY:
                                matchDay = hour.wednesday == 1;
                                break;
                            case Calendar.THURSDAY:
                                matchDay = hour.thursday == 1;
                                break;
                            case Calendar.FRIDAY:
                                matchDay = hour.friday == 1;
                                break;
                            case Calendar.SATURDAY:
                                matchDay = hour.saturday == 1;
                                break;
                            default:
                                matchDay = true;
                                break;
                        }
                        if (hour.state == 1) {
                            haveDefine = true;
                        }
                        if (matchDay) {
                            // Whole-day rules (both hours negative, or every time 0) decide by
                            // state alone.
                            if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)) {
                                if (hour.state == 0) {
                                    return false;
                                } else if (hour.state == 1) {
                                    return true;
                                }
                            } else if (hour.endHour < 0 && hour.startHour >= 0) {
                                if (hour.state == 0 && hour.startHour * 60 + hour.startMinute <= p.fromHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.startHour * 60 + hour.startMinute <= p.toHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour < 0) {
                                if (hour.state == 0 && hour.endHour * 60 + hour.endMinute >= p.toHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.endHour * 60 + hour.endMinute >= p.fromHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour >= 0) {
                                int startTimeWithMinute = hour.startHour * 60 + hour.startMinute;
                                int endTimeWithMinute = hour.endHour * 60 + hour.endMinute;
                                if (hour.state == 0 && (startTimeWithMinute <= p.fromHour * 60 && endTimeWithMinute >= p.toHour * 60)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= (p.toHour - p.fromHour + 1) * 60) {
                                        return false;
                                    }
                                } else if (hour.state == 1 && (startTimeWithMinute <= p.toHour * 60 && endTimeWithMinute >= p.toHour * 60)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= 60) {
                                        return true;
                                    }
                                } else if (hour.state == 1 && (startTimeWithMinute > endTimeWithMinute) && startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                    return true;
                                }
                            }
                        }
                    } else if (hour.rangeType == DayRecurrence.FOR_PERIOD) {
                        boolean matchDay = false;
                        if (hour.state == 1) {
                            haveDefine = true;
                        }
                        switch (weekNumber) {
                            case 1:
                                matchDay = hour.sunday == 1;
                                break;
                            case 2:
                                matchDay = hour.monday == 1;
                                break;
                            case 3:
                                matchDay = hour.tuesday == 1;
                                break;
                            case 4:
                                matchDay = hour.wednesday == 1;
                                break;
                            case 5:
                                matchDay = hour.thursday == 1;
                                break;
                            case 6:
                                matchDay = hour.friday == 1;
                                break;
                            case 7:
                                matchDay = hour.saturday == 1;
                                break;
                            default:
                                matchDay = true;
                                break;
                        }
                        boolean matchMonth = false;
                        if (hour.startDate != null && hour.endDate != null) {
                            calendar.setTime(hour.startDate);
                            dayCount1 = calendar.get(Calendar.DAY_OF_MONTH);
                            monthNumber1 = calendar.get(Calendar.MONTH);
                            calendar.setTime(hour.endDate);

                            int dayCount2 = calendar.get(Calendar.DAY_OF_MONTH);
                            int monthNumber2 = calendar.get(Calendar.MONTH);
                            if (hour.endDate.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value) {
                                matchMonth = ((monthNumber > monthNumber1) || (monthNumber == monthNumber1 && dayCount >= dayCount1)) &&
                                        ((monthNumber < monthNumber2) || (monthNumber == monthNumber2 && dayCount <= dayCount2));
                                if (!matchMonth) {
                                    matchMonth = (day.after(hour.startDate) && day.before(hour.endDate));
                                }
                            } else {
                                matchMonth = ((monthNumber < monthNumber1) || (monthNumber == monthNumber1 && dayCount <= dayCount1)) ||
                                        ((monthNumber > monthNumber2) || (monthNumber == monthNumber2 && dayCount >= dayCount2));
                            }
                        } else if (hour.startDate != null) {
                            calendar.setTime(hour.startDate);
                            dayCount1 = calendar.get(Calendar.DAY_OF_MONTH);
                            monthNumber1 = calendar.get(Calendar.MONTH);
                            matchMonth = (monthNumber > monthNumber1) || (monthNumber == monthNumber1 && dayCount >= dayCount1);
                        } else if (hour.endDate != null) {
                            calendar.setTime(hour.endDate);
                            dayCount1 = calendar.get(Calendar.DAY_OF_MONTH);
                            monthNumber1 = calendar.get(Calendar.MONTH);
                            matchMonth = (monthNumber < monthNumber1) || (monthNumber == monthNumber1 && dayCount <= dayCount1);
                        } else {
                            matchMonth = true;
                        }
                        if (matchMonth && matchDay) {
                            if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)) {
                                if (hour.state == 0) {
                                    return false;
                                } else if (hour.state == 1) {
                                    return true;
                                }
                            } else if (hour.endHour < 0 && hour.startHour >= 0) {
                                if (hour.state == 0 && hour.startHour * 60 + hour.startMinute <= p.fromHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.startHour * 60 + hour.startMinute <= p.toHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour < 0) {
                                if (hour.state == 0 && hour.endHour * 60 + hour.endMinute >= p.toHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.endHour * 60 + hour.endMinute >= p.fromHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour >= 0) {
                                int startTimeWithMinute = hour.startHour * 60 + hour.startMinute;
                                int endTimeWithMinute = hour.endHour * 60 + hour.endMinute;
                                if (hour.state == 0 && (startTimeWithMinute <= p.fromHour * 60 && endTimeWithMinute >= 720)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= (p.toHour - p.fromHour + 1) * 60) {
                                        return false;
                                    }
                                } else if (hour.state == 1 && (startTimeWithMinute <= p.toHour * 60 && endTimeWithMinute >= p.fromHour * 60)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= 60) {
                                        return true;
                                    }
                                }
                            }
                        }
                    } else if (hour.rangeType == DayRecurrence.ON_DATE) {
                        calendar.setTime(hour.onDate);
                        int dayCount3 = calendar.get(Calendar.DAY_OF_MONTH);
                        int monthNumber3 = calendar.get(Calendar.MONTH);
                        if (hour.state == 1) {
                            haveDefine = true;
                        }

                        if (dayCount == dayCount3 && monthNumber == monthNumber3 && dayCount == dayCount3 && monthNumber == monthNumber3) {
                            if ((hour.endHour < 0 && hour.startHour < 0) || (hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)) {
                                if (hour.state == 0) {
                                    return false;
                                } else if (hour.state == 1) {
                                    return true;
                                }
                            } else if (hour.endHour < 0 && hour.startHour >= 0) {
                                if (hour.state == 0 && hour.startHour * 60 + hour.startMinute <= p.fromHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.startHour * 60 + hour.startMinute <= p.toHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour < 0) {
                                if (hour.state == 0 && hour.endHour * 60 + hour.endMinute >= p.toHour * 60) {
                                    return false;
                                } else if (hour.state == 1 && hour.endHour * 60 + hour.endMinute >= p.fromHour * 60) {
                                    return true;
                                }
                            } else if (hour.endHour >= 0 && hour.startHour >= 0) {
                                int startTimeWithMinute = hour.startHour * 60 + hour.startMinute;
                                int endTimeWithMinute = hour.endHour * 60 + hour.endMinute;
                                if (hour.state == 0 && (startTimeWithMinute <= p.fromHour * 60 && endTimeWithMinute >= p.toHour * 60)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= (p.toHour - p.fromHour - 1) * 60) {
                                        return false;
                                    }
                                } else if (hour.state == 1 && (startTimeWithMinute <= p.toHour * 60 && endTimeWithMinute >= p.fromHour * 60)) {
                                    if (startTimeWithMinute <= (p.fromHour - 1) * 60) {
                                        startTimeWithMinute = (p.fromHour - 1) * 60;
                                    }
                                    if (endTimeWithMinute >= (p.toHour + 1) * 60) {
                                        endTimeWithMinute = (p.toHour + 1) * 60;
                                    }
                                    if (endTimeWithMinute - startTimeWithMinute >= 60) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // No rule settled the question: the slot is open only when no rule with state 1
                // was seen.
                result2 = !haveDefine;
            }
            return result2;
        } else {
            return true;
        }
    }

    /**
     * Two POIs are equal when they share a positive local key, server id or share id. Failing
     * those, they are equal when they have the same non-blank local id, ignoring case. Objects of
     * other types are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Poi) {
            Poi p = (Poi) o;
            boolean idsMatch = (poiId > 0 && poiId == p.poiId) || (mtripId > 0 && mtripId == p.mtripId)
                    || (shareId > 0 && shareId == p.shareId);
            if (!idsMatch) {
                idsMatch = !CommonUtils.isBlank(localId) && localId.equalsIgnoreCase(p.localId);
            }
            return idsMatch;
        }
        return false;
    }

    /**
     * Returns the name, which is null when no name was loaded.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Empties the per-date availability answers so the next check recomputes them.
     */
    public final void clearCache() {
        availabilityCache.clear();
    }

    /**
     * A subtitle built from address, city area and municipality, cached in cityName2. Example: '7
     * Rue X', 'Old Town' and 'North' give '7 Rue X<br>Old Town - North'; address and municipality
     * alone give '7 Rue X, North'. With all three blank nothing is cached and null is returned.
     */
    public final String getDescription() {
        try {
            // A cached empty string from an earlier error is returned as it is.
            if (cityName2 != null) {
                return cityName2;
            } else {
                boolean cityNameFound = !CommonUtils.isBlank(cityAreaName);
                boolean municipalityFound = !CommonUtils.isBlank(municipality);
                String address = CommonUtils.isBlank(this.address) ? "" : CommonUtils.nullToEmpty(this.address);
                if (!CommonUtils.isBlank(address)) {
                    if (cityNameFound && municipalityFound) {
                        cityName2 = address + "<br>" + cityAreaName + " - " + municipality;
                    } else if (cityNameFound) {
                        cityName2 = address + "<br>" + cityAreaName;
                    } else if (municipalityFound) {
                        cityName2 = address + ", " + municipality;
                    } else {
                        cityName2 = address;
                    }
                } else {
                    if (cityNameFound && municipalityFound) {
                        cityName2 = cityAreaName + " - " + municipality;
                    } else if (cityNameFound) {
                        cityName2 = cityAreaName;
                    } else if (municipalityFound) {
                        cityName2 = municipality;
                    }
                }
                return cityName2;
            }
        } catch (Exception e) {
            cityName2 = "";
            AppUtils.logException(e, false);
        }
        return cityName2;
    }

    /**
     * An HTML list of the POI's price categories, cached in countryName. A negative price shows
     * only the name with no line break. A price of 0 shows the name with the coloured Free label,
     * and a positive price the name with the converted price; both end with <br>. With no
     * categories null is returned; with a null db or context, whatever is cached.
     */
    public final String buildPriceText(Database db, Context cnt) {
        if (db == null || cnt == null) {
            return countryName;
        }
        try {
            if (countryName != null) {
                return countryName;
            } else {
                if (db != null) {
                    // The categories are loaded once, by server id, and kept in events.
                    if (events.isEmpty()) {
                        events = PoiPriceCategory.loadPriceCategories(db, mtripId);
                    }
                }
                CurrencyInfo currency = CurrencyInfo.getCurrent(db);
                for (PoiPriceCategory poiPriceCategory : events) {
                    if (countryName == null) {
                        countryName = "";
                    }
                    if (poiPriceCategory.getPrice() < 0) {
                        countryName += poiPriceCategory.getName();
                    } else if (poiPriceCategory.getPrice() == 0) {
                        countryName += poiPriceCategory.getName();
                        countryName += ": " + OpeningHoursFormatter.applyTextColor(cnt.getString(R.string.Free), cnt);
                        countryName += "<br>";
                    } else {
                        countryName += poiPriceCategory.getName();
                        countryName += ": " + GuideUtils.formatPriceWithConversion(poiPriceCategory.getPrice(), currency, cnt, db);
                        countryName += "<br>";
                    }
                }
            }
        } catch (Exception e) {
            countryName = "";
            AppUtils.logException(e, false);
        }
        return countryName;
    }
    private HashMap<String,ArrayList<String>> tagMap = new HashMap<>();

    /**
     * An HTML summary of the opening rules: open rules, free texts and closed periods in sorted
     * order, then the closed all-year rules, closed dates and closed times. The text is cached in
     * cachedHoursText. An empty string means no rules, a missing db or context, or an error.
     */
    public final String buildHoursText(Database db, android.content.Context ctx)
    {
        loadRules(db,null,null);
        if(db == null||ctx==null||dayRules==null||dayRules.isEmpty()) return "";
        String result;
        try
        {
            if (cachedHoursText != null) return cachedHoursText;
            StringBuilder text = new StringBuilder();
            OperationHour day;

            // Sorted in place, so dayRules keeps this order for later callers.
            Collections.sort(dayRules);
            String closedThisYearForDates = "";
            String closedThisYearForPeriods =  "";
            String closedThisYear = "";

            java.text.DateFormat dateFormat = AppUtils.getDateFormat(db.context);
            String currentLang = com.velbevik.tools.AppSettings.getLocale(ctx).getLanguage();

            for(int i=0; dayRules!=null&&i<dayRules.size();i++) {
                day = dayRules.get(i);
                boolean open = day.isOpen();
                if (open) {
                    // coupons show their validity period instead of opening hours
                    if("coupon".equalsIgnoreCase(kind)) {
                        text.append(OpeningHoursFormatter.formatValidPeriod(ctx, day, currentLang));
                    } else
                        text.append(OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang) + "<br>");
                }
                else if(day.isFreeText()) {
                    String freeText = day.freeText;
                    if(!CommonUtils.isBlank(freeText)) text.append(freeText).append("<br>");
                }
                else if(!open && day.rangeType == DayRecurrence.FOR_PERIOD)
                {
                    text.append(OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang)).append("<br>");
                }
                else if(!open && day.rangeType == DayRecurrence.ON_DATE)
                {
                    // Closed dates without times are collected as formatted dates, and those with
                    // times as formatted hours. Both lists are separated by ', ' and trimmed at
                    // the end.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(day.onDate);
                    String hours = OpeningHoursFormatter.formatTimes(db.context, day);
                    if(CommonUtils.isBlank(hours))
                        closedThisYearForDates += dateFormat.format(day.onDate)+", ";
                    else
                        closedThisYearForPeriods += OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang)+", ";
                }
                else if(!open && day.rangeType == DayRecurrence.ALL_YEAR)
                {
                    closedThisYear += OpeningHoursFormatter.formatOpeningHours(ctx, day, currentLang);
                }
            }

            String resultStr = text.toString();
            int spacePos = resultStr.lastIndexOf("<br>");
            if(spacePos != -1 && (spacePos == resultStr.length()-1)) {
                text = new StringBuilder(text.substring(0, spacePos));
            }
            if(closedThisYear.length()>0) {
                if (text.length() > 0)
                    text.append(closedThisYear).append("<br>");
                else text.append(closedThisYear).append("<br>");
            }

            // drop the trailing ", " separator
            if(closedThisYearForDates.length()>2)
                closedThisYearForDates = closedThisYearForDates.substring(0,closedThisYearForDates.length()-2);

            // Example: closed dates D1 and D2 end the text with 'D1, D2: ' followed by the
            // coloured Closed label, in the format AppUtils.getDateFormat gives.
            if(closedThisYearForDates.length()>0)
            {
                text.append(closedThisYearForDates).append(": ").append(OpeningHoursFormatter.applyTextColor(db.context.getString(R.string.Closed),db.context));
            }

            if(closedThisYearForPeriods.length()>2)
                closedThisYearForPeriods = closedThisYearForPeriods.substring(0,closedThisYearForPeriods.length()-2);

            if(closedThisYearForPeriods.length()>0)
            {
                text.append(closedThisYearForPeriods);
            }

            cachedHoursText = text.toString();
            result = cachedHoursText;
        } catch (Exception e) {
            cachedHoursText = "";
            AppUtils.logException(e, false);
            result = "";
        }
        return result;
    }

    /**
     * An HTML block of facility groups from getFacilitiesByType, loaded once per Poi and keyed by
     * server id. Each group gives a bold heading in the main colour and a comma list: {'Sports':
     * ['Pool', 'Gym']} gives '<br>' + heading + '<br>Pool, Gym'. Later groups get an extra leading
     * '<br>'. HashMap gives the groups no fixed order.
     */
    public final String buildCategoriesHtml(MtripDao db)
    {
        if(db==null) return "";
        if(tagMap.isEmpty()) tagMap = db.getFacilitiesByType(mtripId);
        if(tagMap==null||tagMap.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for(Map.Entry<String,ArrayList<String>> entry:tagMap.entrySet())
        {
            StringBuilder listBuilder = new StringBuilder();
            for (String category : entry.getValue()) {
                if(!CommonUtils.isBlank(category)) listBuilder.append(category).append(", ");
            }
            String categories = listBuilder.toString();
            builder.append(i > 0 ? "<br>" : "").append("<br>").append(WebHelper.bold(WebHelper.colorText(entry.getKey(),AppUtils.toHexColor(AppUtils.getColor(db.context,R.color.mainColor)))))
            .append("<br>").append(categories.substring(0, categories.length() - 2));
            i++;
        }

        return builder.toString();
    }

    /**
     * Drops the loaded rules, price categories and facility groups, and the cached texts:
     * description, subtitle, audio note, price text and hours text.
     */
    public final void clear()
    {
        if(dayRules!=null) {dayRules.clear();dayRules = null;}
        if(events!=null) events.clear();events = null;
        if(dayRules!=null)dayRules.clear();dayRules=null;
        if(tagMap!=null) tagMap.clear();tagMap = null;
        description = null;
        cityName2 = null;
        audioNote = null;
        countryName = null;
        cachedHoursText = null;
    }

    /**
     * True when the POI has any identity the detail loaders can use: a share id, a server id or a
     * non-blank local id.
     */
    public final boolean hasDetails()
    {
        return shareId>0||mtripId>0||!CommonUtils.isBlank(localId);
    }

    /**
     * A dial URI built from the raw phone text; a null phone gives 'tel:null'.
     */
    public final String getPhoneUri() {
		return "tel:" + phone;
	}

    /**
     * The text shared with a POI (Facebook quote): the start of its description in the display
     * language, as plain text; "" when it has none.
     */
    public static String getFacebookDescription(MtripDao dao, int poiMtripId) {
        // Locked because loadExtension writes to shareTexts off the UI thread. A stored empty
        // string also counts as known. A direct read below is not stored.
        synchronized (shareTexts) {
            String known = shareTexts.get(poiMtripId);
            if (known != null) {
                return known;
            }
        }
        return readShareText(dao, poiMtripId);
    }

    /**
     * The description text of a guide POI, preferring the display language and otherwise any
     * language with text, returned as trimmed plain text.
     */
    private static String readShareText(MtripDao dao, int poiMtripId) {
        Cursor cursor = null;
        try {
            cursor = dao.rawQuery("SELECT ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION"
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " WHERE ZDESCRIPTION.ZPOI=? AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
                    + " ORDER BY CASE WHEN ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE THEN 0 ELSE 1 END LIMIT 1",
                    new String[]{String.valueOf(poiMtripId)});
            if (cursor != null && cursor.moveToFirst()) {
                // Example: a 350-character text becomes its first 297 characters plus '...', 300
                // in all; a text of exactly 300 characters is kept whole.
                String text = AppUtils.fromHtml(CommonUtils.nullToEmpty(cursor.getString(0))).toString().trim();
                // Facebook quotes are short: the first 300 characters are kept.
                return text.length() > 300 ? text.substring(0, 297) + "..." : text;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return "";
    }

    /**
     * The guide POI with that server id as a one-row list (_id, symbol, name, type, server id), or
     * null for an id of 0 or less or on error. The caller closes it.
     */
    public static Cursor queryPoisById(MtripDao dao, int poiMtripId) {
        if (poiMtripId <= 0) {
            return null;
        }
        try {
            return dao.rawQuery("SELECT ZPOI.z_pk AS _id, zsubject.zsymbol AS ZSYMBOL, " + PoiQueries.localizedPoiNameColumn()
                    + ", ZSUBJECT.ZTYPE AS ZTYPE, ZPOI.zidmtrip AS ZA_ZIDMTRIP FROM ZPOI"
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject "
                    + SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP")
                    + " WHERE ZPOI.zidmtrip=? LIMIT 1", new String[]{String.valueOf(poiMtripId)});
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /** Share texts read ahead by loadExtension, by POI server id. */
    private static final SparseArray<String> shareTexts = new SparseArray<>();

    /**
     * Reads ahead, off the UI thread, the share text of the POI shown (primary key poiPk), so the
     * share buttons of the screen answer at once; nothing when the screen is gone.
     */
    public static void loadExtension(MtripDao dao, int poiPk, com.velbevik.view.poi.BaseBrowsePoiActivity activity) {
        // Checked once before the lookup; the activity is not consulted again afterwards.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // There is no catch here: a query failure propagates to the caller after the finally
        // closes the cursor.
        Cursor cursor = null;
        int mtripId = 0;
        try {
            // The key is bound as a parameter.
            cursor = dao.rawQuery("SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiPk)});
            if (cursor != null && cursor.moveToFirst()) {
                mtripId = cursor.getInt(0);
            }
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        // Only guide POIs, those with a server id, get a share text. Entries are never removed, so
        // a text stays as it was first read.
        if (mtripId > 0) {
            String text = readShareText(dao, mtripId);
            synchronized (shareTexts) {
                shareTexts.put(mtripId, text);
            }
        }
    }

    /**
     * The centre of the POIs planned on that day of the main trip (from the day on when the day is
     * 0 or less), for routing the day; null when cancelled or when no planned POI has a position.
     * withAccommodation also counts the accommodation periods.
     */
    public static a_2 loadBoundingArea(int dayNumber, boolean cancelled, boolean withAccommodation, MtripDao dao) {
        if (cancelled) {
            return null;
        }
        Cursor cursor = null;
        try {
            // One aggregate row over the main trip's visits and their POIs, joined by server,
            // share or local id. Only coordinates within -90 to 90 and -180 to 180 count.
            cursor = dao.rawQuery("SELECT min(ZPOI.ZLATITUDE), max(ZPOI.ZLATITUDE), min(ZPOI.ZLONGITUDE), max(ZPOI.ZLONGITUDE) FROM ZVISIT"
                    + " JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP AND ZTRIP.ZISMAIN=1"
                    + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZVISIT.ZPERIODTYPE"
                    + " JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end"
                    + " WHERE (?<1 OR ZVISIT.ZDAYNUMBER=?) AND (?=1 OR ifnull(ZPERIODTYPE.ZISACCOMMODATION,0)!=1)"
                    + " AND ZPOI.ZLATITUDE BETWEEN -90 AND 90 AND ZPOI.ZLONGITUDE BETWEEN -180 AND 180",
                    new String[]{String.valueOf(dayNumber), String.valueOf(dayNumber), withAccommodation ? "1" : "0"});
            // min(latitude) is null when no visit matched, which gives null. Otherwise the centre
            // is the middle of the enclosing box: latitudes 48.80 to 48.90 and longitudes 2.30 to
            // 2.40 give 48.85, 2.35.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new a_2((cursor.getDouble(0) + cursor.getDouble(1)) / 2.0, (cursor.getDouble(2) + cursor.getDouble(3)) / 2.0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return null;
    }
}
