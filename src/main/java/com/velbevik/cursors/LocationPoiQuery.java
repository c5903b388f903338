/*
 * Chooses a POI query from the limit, the sort key, the location fixed at construction and the
 * network state. A positive limit wins over everything else. The "distance" key picks a location
 * query, a section query or a default-sorted query. The date keys build a sorted MatrixCursor in
 * queryByDates, and every other key goes through queryNearby, which splits tours from other
 * activities. The value received here as filter is what the helpers receive as their offlineMode
 * argument. Any exception is logged and gives null.
 */
package com.velbevik.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.provider.BaseColumns;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.sort.ItineraryComparator;

import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public final class LocationPoiQuery implements CursorProvider
{
	/**
	 * A null location means no position is known. It steers "distance" sorting away from
	 * querySubjectPois and is passed to the date-range query as it is.
	 */
	private Location location = null;

	public LocationPoiQuery(Location location)
	{
		this.location = location;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int subjectId, String sortKey, Date sdate, Date edate, MtripDao dao, int dayNumber, String filter, int itemCount, Object scope, int limit, String offlineMode, SubjectInfo activity, int categoryId, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			// A positive limit is checked first, so it overrides the sort key. It is the only
			// branch that takes the location together with isAllDayItins.
			if (limit > 0)
			{
				result = Poi.queryNearbyPois(dao, filter, subjectId, limit, sortKey, location, isAllDayItins);
			}
			else
				if ("distance".equalsIgnoreCase(sortKey))
				{
					// A null activity counts as not repeated here. queryNearby, however, calls
					// methods on activity directly, so its branches need a non-null activity; a
					// null one ends in the catch and returns null.
					final boolean isRepeated = (activity != null && activity.isRepeated());

					// With no position, the network decides: online keeps the requested sort key
					// for a section query. Offline falls back to GuideUtils.getDefaultSortField()
					// through queryNearby.
					if (location == null && AppUtils.isNetworkAvailable(dao.context))
					{
						result = Poi.queryPoiSection(filter, subjectId, sortKey, catIds, isRepeated, isAllDayItins, dao);
					}
					else if (location == null)
					{
						result = queryNearby(GuideUtils.getDefaultSortField(), catIds, subjectId, dao, filter, activity, isAllDayItins);
					}
					else
					{
						// Only this branch sorts by the real position, converted to a GeoPoint.
						result = Poi.querySubjectPois(subjectId, sortKey, new GeoPoint(location), filter, isRepeated, dao);
					}
				}
				else
					if ("ac_date".equalsIgnoreCase(sortKey) || "trip_dates".equalsIgnoreCase(sortKey))
					{
						// Both date keys share one path, and queryByDates itself handles missing
						// dates.
						result = queryByDates(subjectId, sortKey, sdate, edate, dao, filter, isAllDayItins);
					}
					else
					{
						result = queryNearby(sortKey, catIds, subjectId, dao, filter, activity, isAllDayItins);
					}
		}
		catch (Exception e)
		{
			AppUtils.logError(e, false);
			result = null;
		}
		return result;
	}

	/**
	 * Always returns a MatrixCursor, never null. It is empty when a date is missing or the read
	 * fails, and it keeps whatever rows were added before an exception. The offlineMode argument
	 * is the query's filter value, and useItinDates is not read here.
	 */
	private Cursor queryByDates(int subjectId, String sort, Date sdate, Date edate, MtripDao dao, String offlineMode, boolean useItinDates)
	{
		// These 21 columns are filled by position from the row array further down, so the two
		// lists must change together.
		final MatrixCursor result = new MatrixCursor(new String[] {
		        BaseColumns._ID,
		        "ZA_ZNAME",
		        "ZA_ZRATING",
		        "ZA_ZPICTURE",
		        "ZA_ZPRICERANGE",
		        "ZCATEGORY_ZNAME",
		        "ZA_ZDISTANCE",
		        "ZA_ZUSEDINTRIP",
		        "ZIDMTRIP",
		        "ZA_ZIDMTRIP",
		        "ZA_ZFAVORITE",
		        "ZPOIVISIT_ZVISITED",
		        "ZPOIVISIT_ZTRIP",
		        "ZCITYAREA_ZNAME",
		        "ZA_ZMUNICIPALITY",
		        "ZA_ZFEATURED",
		        "ZSYMBOL",
		        "ZSHOW_PICTURE",
		        "ZTYPE",
		        "ZA_ZPICTURE_IDMTRIP",
		        "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD"
		});

		final ArrayList<Poi> poiList = new ArrayList<Poi>();

		// Without a full date range, the caller gets headers but no rows.
		if (sdate == null || edate == null)
		{
			return result;
		}

		Cursor poiCursor = null;
		try
		{
			poiCursor = Poi.queryByDateRange(offlineMode, subjectId, sort, sdate, edate, location, dao);
			// The metricDistance flag is read once, before the loop, and every row reuses it in
			// updateDistance.
			final boolean isOffline = GuideCache.get(dao.context).metricDistance;

			String picture = null;
			int priceRange = 0;
			final Calendar now = Calendar.getInstance();
			final double totalDaysFromStartToEnd = CommonUtils.rawDaysBetween(sdate.getTime(), edate.getTime());

			while (poiCursor != null && poiCursor.moveToNext())
			{
				final int itemId = poiCursor.getInt(poiCursor.getColumnIndex(BaseColumns._ID));

				// The picture and price are reset on every row because they are declared outside
				// the loop. A row lacking the column must not inherit the previous row's value.
				int colIndex = poiCursor.getColumnIndex("ZA_ZPICTURE");
				if (colIndex >= 0)
				{
					picture = poiCursor.getString(colIndex);
				}
				else
				{
					picture = null;
				}

				colIndex = poiCursor.getColumnIndex("ZA_ZPRICERANGE");
				if (colIndex >= 0)
				{
					priceRange = poiCursor.getInt(colIndex);
				}
				else
				{
					priceRange = 0;
				}

				final Poi poi = new Poi(itemId);
				poi.name = poiCursor.getString(poiCursor.getColumnIndex("ZA_ZNAME"));
				poi.rating = poiCursor.getFloat(poiCursor.getColumnIndex("ZA_ZRATING"));
				poi.picture = picture;
				poi.priceRange = priceRange;
				poi.categoryName = poiCursor.getString(poiCursor.getColumnIndex("ZCATEGORY_ZNAME"));
				poi.shareCode = poiCursor.getString(poiCursor.getColumnIndex("ZCITYAREA_ZNAME"));
				poi.subjectId = poiCursor.getInt(poiCursor.getColumnIndex("ZIDMTRIP"));
				poi.symbol = poiCursor.getString(poiCursor.getColumnIndex("ZSYMBOL"));
				poi.municipality = poiCursor.getString(poiCursor.getColumnIndex("ZA_ZMUNICIPALITY"));
				poi.mtripId = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZIDMTRIP"));
				poi.usedInTrip = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
				poi.favorite = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
				poi.active = poiCursor.getInt(poiCursor.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
				poi.ownerId = poiCursor.getInt(poiCursor.getColumnIndex("ZPOIVISIT_ZTRIP"));
				poi.kind = poiCursor.getString(poiCursor.getColumnIndex("ZTYPE"));
				poi.isBookmarked = poiCursor.getInt(poiCursor.getColumnIndex("ZSHOW_PICTURE")) == 1;
				poi.pictureId = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
				poi.active2 = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZFEATURED")) == 1;

				// A value of -1 marks an absent ZA_ZDISTANCE column. Otherwise the stored value
				// goes through MapUtils.arcToMeters before updateDistance receives it.
				double distanceMiles = -1;
				colIndex = poiCursor.getColumnIndex("ZA_ZDISTANCE");
				if (colIndex != -1)
				{
					final double distanceMeters = poiCursor.getDouble(colIndex);
					distanceMiles = MapUtils.arcToMeters(distanceMeters);
				}
				poi.updateDistance(dao.context, distanceMiles, isOffline);

				// The calendar restarts at the start date for each POI because the day search
				// advances it.
				now.setTime(sdate);

				// Only a stored value of exactly 1 gives visitOrder 1; any other value, including
				// 2, gives 0.
				poi.visitOrder = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) == 1 ? 1 : 0;

				// first day of the range on which the POI is available
				for (int day = 0; day < totalDaysFromStartToEnd; day++)
				{
					// For a start on day 1 and a span of 3.0 days, days 1, 2 and 3 are checked.
					// The first day on which isAvailable is true becomes visitDate.
					final Date date = now.getTime();
					if (poi.isAvailable(date, edate, dao))
					{
						poi.visitDate = date;
						break;
					}
					now.add(Calendar.DAY_OF_MONTH, 1);
				}

				// Only POIs that ended the search with a visitDate are listed, so this path can
				// return fewer rows than the database returned.
				if (poi.visitDate != null)
				{
					poiList.add(poi);
				}
			}

			// The list is sorted before any row is copied, so the cursor's row order is the
			// comparator's order.
			Collections.sort(poiList, new ItineraryComparator());
			AppUtils.closeCursor(poiCursor);

			for (final Poi poi : poiList)
			{
				// The position of each value must match its column in the header above.
				result.addRow(new Object[] {
				        poi.poiId,
				        poi.name,
				        poi.rating,
				        poi.picture,
				        poi.priceRange,
				        poi.categoryName,
				        poi.contactInfo,
				        poi.usedInTrip ? 1 : 0,
				        poi.subjectId,
				        poi.mtripId,
				        poi.favorite ? 1 : 0,
				        poi.active ? 1 : 0,
				        poi.ownerId,
				        poi.shareCode,
				        poi.municipality,
				        poi.active2 ? 1 : 0,
				        poi.symbol,
				        poi.isBookmarked ? 1 : 0,
				        poi.kind,
				        poi.pictureId,
				        poi.visitOrder
				});
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed, so the caller still receives the cursor with any rows
			// already added.
			AppUtils.logError(e, false);
		}
		finally
		{
			// This also closes the source cursor when an exception stops the loop before the close
			// above is reached.
			AppUtils.closeCursor(poiCursor);
		}

		return result;
	}

	/**
	 * Tour activities get tagged POIs. All others get a section query filtered by catIds and the
	 * activity's repeated flag. Because activity is dereferenced with no null check, callers must
	 * pass a non-null activity.
	 */
	private static Cursor queryNearby(String sort, ArrayList<Integer> catIds, int subjectId, MtripDao dao, String offlineMode, SubjectInfo activity, boolean isAllDayItins)
	{
		if (activity.isTour())
		{
			return Poi.queryTaggedPois(offlineMode, subjectId, sort, isAllDayItins, dao);
		}
		else
		{
			return Poi.queryPoiSection(offlineMode, subjectId, sort, catIds, activity.isRepeated(), isAllDayItins, dao);
		}
	}

}
