/*
 * Picks a trip-POI query from the sort key, the location fixed at construction and the network
 * state. "distance" uses the position when one is known, and otherwise a default query whose sort
 * key depends on connectivity. The date keys, when both dates are present, read the POIs in the
 * range, give each the first available day, sort them with ItineraryComparator and copy them into
 * a MatrixCursor. Every other case goes to queryDefault. Any exception is logged and gives null.
 */
package com.velbevik.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.provider.BaseColumns;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.sort.ItineraryComparator;

import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public final class NearbyPoiQuery implements CursorProvider
{
	/**
	 * A null location means no position is known. It selects the default queries for "distance"
	 * and is passed to the date-range query as it is.
	 */
	private Location location;

	public NearbyPoiQuery(Location location)
	{
		this.location = location;
	}

	@Override
	public final Cursor query(ArrayList<Integer> catIds, int tripId, String sortKey, Date sdate, Date edate, MtripDao dao, int month, String offlineMode, int dayNumber, Object scope, int tripDay, String filter, SubjectInfo activity, int tripDuration, boolean isAllDayItins)
	{
		Cursor result = null;
		try
		{
			if ("distance".equalsIgnoreCase(sortKey))
			{
				// Connectivity is checked only for the "distance" key.
				final boolean isOnline = AppUtils.isNetworkAvailable(dao.context);
				// With no position, an online device keeps "distance" as the sort key, while an
				// offline one uses GuideUtils.getDefaultSortField(). With a position,
				// queryTripPois gets true and the position as a GeoPoint.
				if (location == null && isOnline)
				{
					result = queryDefault(offlineMode, tripId, sortKey, dao, isAllDayItins);
				}
				else
					if (location == null && !isOnline)
					{
						result = queryDefault(offlineMode, tripId, GuideUtils.getDefaultSortField(), dao, isAllDayItins);
					}
					else
					{
						result = Poi.queryTripPois(dao, offlineMode, tripId, sortKey, true, new GeoPoint(location), isAllDayItins);
					}
			}
			else if (("ac_date".equalsIgnoreCase(sortKey) || "trip_dates".equalsIgnoreCase(sortKey)) && sdate != null && edate != null)
			{
				final ArrayList<Poi> poiList = new ArrayList<Poi>();

				if (sdate == null || edate == null)
				{
					return result;
				}

				// The database cursor is closed below only after the loop ends normally.
				final Cursor poiCursor = Poi.queryByDateRange(offlineMode, tripId, sortKey, sdate, edate, location, dao);

				int colIndex = 0;
				String picture = null;
				int priceRange = 0;
				final Calendar now = Calendar.getInstance();
				final double totalDaysFromStartToEnd = CommonUtils.rawDaysBetween(sdate.getTime(), edate.getTime());

				while (poiCursor != null && poiCursor.moveToNext())
				{
					final int itemId = poiCursor.getInt(poiCursor.getColumnIndex(BaseColumns._ID));

					// The picture and price are reset on every row because they are declared
					// outside the loop. A row lacking the column must not inherit the previous
					// row's value.
					colIndex = poiCursor.getColumnIndex("ZA_ZPICTURE");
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
					poi.yelpUrl = poiCursor.getString(poiCursor.getColumnIndex("ZA_HAS_YELP"));
					poi.shareCode = poiCursor.getString(poiCursor.getColumnIndex("ZCITYAREA_ZNAME"));
					poi.subjectId = poiCursor.getInt(poiCursor.getColumnIndex("ZIDMTRIP"));
					poi.symbol = poiCursor.getString(poiCursor.getColumnIndex("ZSYMBOL"));
					poi.mtripId = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZIDMTRIP"));
					poi.usedInTrip = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
					poi.favorite = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
					poi.active = poiCursor.getInt(poiCursor.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
					poi.ownerId = poiCursor.getInt(poiCursor.getColumnIndex("ZPOIVISIT_ZTRIP"));
					poi.isBookmarked = poiCursor.getInt(poiCursor.getColumnIndex("ZSHOW_PICTURE")) == 1;
					poi.active2 = poiCursor.getInt(poiCursor.getColumnIndex("ZA_ZFEATURED")) == 1;
					poi.distanceMeters = poiCursor.getDouble(poiCursor.getColumnIndex("ZA_ZDISTANCE"));

					// The calendar restarts at the start date for each POI because the day search
					// advances it.
					now.setTime(sdate);

					// first day of the range on which the POI is available
					for (int day = 0; day < totalDaysFromStartToEnd; day++)
					{
						// For a start on day 1 and a span of 3.0 days, days 1, 2 and 3 are checked
						// in order. The first day on which isAvailable is true becomes visitDate.
						final Date date = now.getTime();
						if (poi.isAvailable(date, edate, dao))
						{
							poi.visitDate = date;
							break;
						}
						now.add(Calendar.DAY_OF_MONTH, 1);
					}

					// Every row is listed, whether or not an available day was found.
					poiList.add(poi);
				}

				// The sort runs after the whole range is read, so the comparator sees every POI's
				// visitDate.
				Collections.sort(poiList, new ItineraryComparator());

				AppUtils.closeCursor(poiCursor);

				// MatrixCursor matches values by position, so this header and the row array below
				// must change together.
				final MatrixCursor matrixCursor = new MatrixCursor(new String[] {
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
				        "ZA_HAS_YELP",
				});

				for (final Poi itinItem : poiList)
				{
					// Flags are stored back as 1 or 0, the same integer form in which they were
					// read.
					matrixCursor.addRow(new Object[] {
					        itinItem.poiId,
					        itinItem.name,
					        itinItem.rating,
					        itinItem.picture,
					        itinItem.priceRange,
					        itinItem.categoryName,
					        itinItem.distanceMeters,
					        itinItem.usedInTrip ? 1 : 0,
					        itinItem.subjectId,
					        itinItem.mtripId,
					        itinItem.favorite ? 1 : 0,
					        itinItem.active ? 1 : 0,
					        itinItem.ownerId,
					        itinItem.shareCode,
					        itinItem.municipality,
					        itinItem.active2 ? 1 : 0,
					        itinItem.symbol,
					        itinItem.isBookmarked ? 1 : 0,
					        itinItem.yelpUrl,
					});
				}

				result = matrixCursor;
			}
			else
			{
				// This covers every other sort key, and the date keys when a date is missing.
				result = queryDefault(offlineMode, tripId, sortKey, dao, isAllDayItins);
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
	 * Passes false and a null GeoPoint where the located "distance" branch passes true and the
	 * device position.
	 */
	private static Cursor queryDefault(String offlineMode, int subjectId, String sort, MtripDao dao, boolean isAllDayItins)
	{
		return Poi.queryTripPois(dao, offlineMode, subjectId, sort, false, null, isAllDayItins);
	}

}
