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
import com.velbevik.dao.beans.Picture;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Poi extends org.mapsforge.a.a.a_2 {
	public double distanceMeters;
	public int sortIndex;
	public Date visitDate;
	/**
	 * Caches the open or closed result per date. Keys are Date objects, so only dates with the
	 * same millisecond value hit the same entry.
	 */
	private final HashMap<Date, Boolean> openOnDate = new HashMap<>();
	public float scale = 1.0F;
	public boolean showRating = true;
	public int numberOfVotes = 0;
	public int priceRange = 0;
	/**
	 * A value of -1 means the POI is not placed in any group or list position.
	 */
	public int groupIndex = -1;
	public int itemIndex = -1;
	public boolean active = false;
	public boolean isFavorite = false;
	public boolean hasNearby = false;
	public boolean hasTourPass = false;
	public boolean hasBookingInfo = false;
	public int mtripId = 0;
	/**
	 * A value of -1 means there is no booking or share linked to the POI.
	 */
	public int bookingId = -1;
	public int shareId = -1;
	/**
	 * These lazily built texts start as null, and the copy constructor does not carry them over.
	 */
	private String cachedHoursText = null;
	private String cachedSubtitle = null;
	private String cachedDetails = null;
	private ArrayList<OperationHour> dayRules = new ArrayList<>();
	private HashMap<String, ArrayList<String>> tagValues = new HashMap<>();
	private ArrayList<PoiTag> tags = new ArrayList<>();
	public int poiId;
	public String name;
	public int subjectId;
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
	public double altitude;
	public String extraInfo;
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
	public String address2;
	public String code;
	public boolean active3;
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
	public Picture[] pictures;
	public boolean reviewable;
	public String bookingUrl;
	public boolean isBookable;
	private boolean fromCruise;

	public Poi() {
	}

	public Poi(int aPoiId) {
		poiId = aPoiId;
	}

	/**
	 * A null marker leaves every field at its default. For a non-null marker, the subject lookup
	 * must return a result, because its rank and note are read without a null check.
	 */
	public Poi(MapMarker aMarker, Database aHelper) {
		if (aMarker != null) {
			poiId = aMarker.groupId;
			this.name = aMarker.sourceId;
			setLatitude(aMarker.getLatitude());
			setLongitude(aMarker.getLongitude());
			subjectId = 900002;
			// Color and symbol come from the record stored for subject 900002, which costs a
			// database query each time this constructor runs.
			Activity2 aTrip = CityAreaModel.getBySubject(aHelper, 900002);
			this.color = aTrip.rank;
			this.symbol = aTrip.note;
		}
	}

	/**
	 * Copies fields one by one. The pictures array is shared with the source, and the
	 * opening-hours, tag and cached text fields are not copied, so the copy starts with empty
	 * rules and no cached strings.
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
	 * Coordinates are set only when the place details have a location; otherwise they keep their
	 * defaults.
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
	 * Follows the same pattern as the marker constructor: the picture's row id becomes poiId and
	 * its file name becomes the name.
	 */
	public Poi(GeoPicture aPicture, Database aHelper) {
		if (aPicture != null) {
			poiId = aPicture.poiRowId;
			this.name = aPicture.imageFileName;
			setLatitude(aPicture.getLatitude());
			setLongitude(aPicture.getLongitude());
			subjectId = 900002;
			Activity2 aTrip = CityAreaModel.getBySubject(aHelper, 900002);
			this.color = aTrip.rank;
			this.symbol = aTrip.note;
		}
	}

	/**
	 * Missing keys fall back to the org.json defaults: 0 for ints, false for booleans and NaN for
	 * coordinates. The catalogue id goes into mtripId, not poiId, so poiId stays 0.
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
		// zip is passed through nullToEmpty, unlike the other string fields.
		zip = CommonUtils.nullToEmpty(jsonObject.optString("zip"));
		// Every POI built from JSON is marked as already suggested.
		alreadySuggested = true;
		fromCruise = jsonObject.optBoolean("from_cruise");

		JSONArray picturesJson = jsonObject.optJSONArray("pictures");
		// An absent or empty "pictures" array leaves pictures null rather than a zero-length
		// array.
		if (picturesJson != null && picturesJson.length() > 0) {
			pictures = new Picture[picturesJson.length()];
			for (int i = 0; i < picturesJson.length(); i++) {
				JSONObject picturesJsonObject = picturesJson.optJSONObject(i);

				Picture pic = new Picture();
				pic.id = picturesJsonObject.optInt("id");
				// Pictures are linked through mtripId, which is read from "poi_id" above;
				// reordering these steps would leave pic.poi at zero.
				pic.poi = mtripId;
				// The share id comes from the outer POI object, not from the picture entry, so
				// every picture in the array carries the same poiIdShare.
				pic.poiIdShare = jsonObject.optInt("id");
				pic.imageFileName = picturesJsonObject.optString("image_file_name");
				pic.latitude = picturesJsonObject.optDouble("latitude");
				pic.longitude = picturesJsonObject.optDouble("longitude");
				pic.uri = picturesJsonObject.optString("image_path");

				// A picture is stored only when it has a file name or an image path, so slots for
				// entries with neither stay null and readers of pictures must skip null elements.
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
	 * Builds a user-shared POI. It is always flagged new and private, the server "id" becomes
	 * shareId, and the catalogue id again goes into mtripId. Unlike the JSON constructor, it reads
	 * category, city and description but no pictures.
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
	 * Returns a cursor over POIs of the selected guide that are active, not hidden, in a selected
	 * category and open at some point between the start of beginDate and the end of endDate.
	 * Returns null if building or running the query throws; the caller owns the cursor and must
	 * close it.
	 */
	public static Cursor queryByDateRange(String subjectConfItemMtripId, int subjectId, String sortKey, Date beginDate, Date endDate, Location userLocation, Database db) {

		Cursor singleResultItem = null;
		try {
			String ql_query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject   left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1  and zguide.zidmtrip=ztrip.zguide  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

			// Both bounds are widened to whole days, so a range from one day to the same day
			// covers that whole day.
			long beginTime = CommonUtils.dayStart(beginDate).getTime();
			long endTime = CommonUtils.dayEnd(endDate).getTime();

			// distance columns are only added when the user's location is known
			String[] columns = userLocation != null
					? PoiQueries.withDistanceColumns(userLocation.getLatitude(), userLocation.getLongitude(), PoiQueries.poiCaseProjection)
					: PoiQueries.poiCaseProjection;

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

			// The query is rooted at zsubject, so the joins above go from subject to guide, city
			// and then POI.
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
			// Any Throwable, including errors, is logged and turned into a null result instead of
			// reaching the caller.
			AppUtils.logException(e, false);
			singleResultItem = null;
		}

		return singleResultItem;
	}

	/**
	 * Returns a cursor over active, visible POIs of one subject in the selected guide, ordered by
	 * sortKey with the "Others" label as the fallback group. Returns null on any error; the caller
	 * must close a non-null cursor.
	 */
	public static Cursor queryByGuide(String subjectConfItemMtripId, int subjectId, String sortKey, boolean order, Database db) {

		Cursor singleResultItem = null;
		try {
			String[] columns = PoiQueries.poiListProjection;
			String ql_query = " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ SqlFragments.cityJoin("ZPOI.zcity")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					// pictures in the user's language first, then the guide's default language, then any language
					+ " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi  left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL  left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE  LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1)  and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi  LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1)  and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE  and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL  LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1)  and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE  and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE  LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1)  and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";

			Calendar cal = Calendar.getInstance();
			// Only the date part of today is kept, so opening ranges that end earlier today still
			// count as current.
			long beginDate = CommonUtils.truncateToDay(cal.getTime()).getTime();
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
							+ PoiQueries.orderClause(sortKey, db.context.getString(com.lybianspider.guide.libya.R.string.Others), order);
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
}
