/*
 * Rebuilds the stored order of a trip's visits one day at a time, all from within the DayPlanner
 * constructor. For each day from a computed first day up to the day count, it reads that day's
 * morning and afternoon visits from the database and removes each one. The visits then go into a
 * DayRoute, which optimizes and regroups them by period, and they are written back at the end of
 * the day in the new order. The static cancelled flag is checked between steps so a run can stop
 * early, and an exception on one day only skips that day.
 */
package com.velbevik.itinerary;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.DayRoute;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.types.PlaceCategory;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public final class DayPlanner {
    /**
     * Being static, it is shared by every planner; the constructor resets it to false on entry, so
     * only a cancel set while the loop runs stops it.
     */
    public static boolean cancelled = false;

    public DayPlanner(Context context, Trip aTrip, MtripDao database, org.mapsforge.a.a.a_2 currentLocation) {
        Cursor poiCursor;
        PlaceCategory category;
        double dayIntensity;
        cancelled = false;
        TimeZone tzTimeZone = TimeZone.getTimeZone("GMT");
        Calendar tzDateTime = Calendar.getInstance(tzTimeZone);
        Date nowDateTime = tzDateTime.getTime();
        // Planning starts at day 1 when either secondsBetween test against the trip start or end
        // holds; otherwise it starts at today's day within the trip: whole days since the start
        // plus one, truncated by the cast, so 2.7 days gives day 3.
        int dayNumber = CommonUtils.secondsBetween(nowDateTime.getTime(), aTrip.getStartDate()) <= 0 || CommonUtils.secondsBetween(nowDateTime.getTime(), aTrip.getEndDate()) > 0 ? 1 : (int) (CommonUtils.absDaysBetween(aTrip.getStartDate(), nowDateTime.getTime()) + 1.0d);
        double dayCount = aTrip.getDayCount();
        // With the reorder setting at 0, both the first and the last day become the trip's current
        // day, so the loop below handles that single day.
        if (AppSettings.getInt(context, "U_ORDER_RE_ORDER", 1) == 0) {
            new StringBuilder().append(aTrip.currentDayNumber).append("_");
            AppUtils.logDebug();
            dayCount = (double) aTrip.currentDayNumber;
            dayNumber = aTrip.currentDayNumber;
        } else {
            AppUtils.logDebug();
        }
        tzDateTime.setTimeInMillis(aTrip.getStartDate());
        // A start hour of 0 counts as a full first day; any later hour makes day 1 a half day.
        boolean startOnFullDay = tzDateTime.get(Calendar.HOUR_OF_DAY) <= 0;
        if (!startOnFullDay) {
            AppUtils.logDebug();
        }
        tzDateTime.setTimeInMillis(aTrip.getEndDate());
        boolean endOnFullDay = tzDateTime.get(Calendar.HOUR_OF_DAY) == 0;
        // The intensity setting is scaled by 1000 and reduced by 700, so the default 1.0 gives 300
        // for a full day and 150 for a half day.
        float doIntensity = AppSettings.getFloat(context, "U_DO_INTENSITY", 1.0f) * 1000.0f;
        double doVal = doIntensity - 700.0f;
        int mrnType = PlaceCategory.MORNING.id;
        int apnType = PlaceCategory.AFTERNOON.id;
        Calendar startDate = Calendar.getInstance(tzTimeZone);
        while (!cancelled && dayNumber <= dayCount) {
            poiCursor = null;
            try {
                // Queried afresh for each day; the finally block closes the cursor on every path
                // the day takes.
                poiCursor = Visit.queryVisitsInDayRange(dayNumber, mrnType, apnType, database);
                // Reset to the trip start on each pass, so the day shift below counts from the
                // start rather than accumulating over earlier days.
                startDate.setTimeInMillis(aTrip.getStartDay());
                if (cancelled) {
                    dayNumber++;
                } else {
                    PlaceCategory periodType = PlaceCategory.ALL;
                    // A partial first day is limited to the afternoon, and the last day, when the
                    // trip ends at hour 0, to the morning; both get half the intensity, and every
                    // other day uses all periods.
                    if ((dayNumber == 1 && !startOnFullDay) || (((double) dayNumber) == aTrip.getDayCount() && endOnFullDay)) {
                        dayIntensity = doVal / 2.0d;
                        if (dayNumber == 1) {
                            category = PlaceCategory.AFTERNOON;
                        } else {
                            category = PlaceCategory.MORNING;
                        }
                    } else {
                        dayIntensity = doVal;
                        category = periodType;
                    }
                    // This shifts the start date by dayNumber - 1 days before the route is built,
                    // so the DayRoute gets the date of its own day.
                    startDate.add(Calendar.DAY_OF_MONTH, dayNumber - 1);
                    DayRoute someTrip = new DayRoute(currentLocation, dayNumber, dayIntensity, startDate.getTime(), category);
                    if (poiCursor == null) {
                        dayNumber++;
                    } else {
                        int dayIndexCol = poiCursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
                        int vtIndexCol = poiCursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
                        int latCol = poiCursor.getColumnIndex("ZA_ZLATITUDE");
                        int longCol = poiCursor.getColumnIndex("ZA_ZLONGITUDE");
                        int catCol = poiCursor.getColumnIndex("ZCATEGORY_ZNAME");
                        int durCol = poiCursor.getColumnIndex("ZA_ZDURATION");
                        while (poiCursor.moveToNext()) {
                            Poi aPoi = new Poi();
                            aPoi.poiId = poiCursor.getInt(poiCursor.getColumnIndex("_id"));
                            aPoi.setLatitude(poiCursor.getDouble(latCol));
                            aPoi.setLongitude(poiCursor.getDouble(longCol));
                            aPoi.categoryName = poiCursor.getString(catCol);
                            aPoi.duration = poiCursor.getDouble(durCol);
                            aPoi.pictureCount = poiCursor.getInt(vtIndexCol);
                            someTrip.addVisit(aPoi);
                            // Each visit is removed from its day and period as it is read, so it
                            // appears only once when it is appended again below in the route's
                            // order.
                            Visit.removeVisit(aPoi.poiId, poiCursor.getInt(dayIndexCol), poiCursor.getInt(vtIndexCol), true, false, aTrip.dbId, false, null, database);
                        }
                        // The main trip is touched only when at least one visit was moved.
                        if (poiCursor != null && poiCursor.getCount() > 0) {
                            Trip.touchMainTrip(database);
                        }
                        if (!cancelled) {
                            // Skipped after a cancel; the write-back loop below also stops as soon
                            // as it sees the flag.
                            someTrip.optimizeRoute();
                            someTrip.optimizeRoute();
                            someTrip.regroup();
                        }
                        Iterator<Map.Entry<PlaceCategory, ArrayList<Poi>>> visitPeriods = someTrip.visitsByType.entrySet().iterator();
                        while (visitPeriods.hasNext() && !cancelled) {
                            Map.Entry<PlaceCategory, ArrayList<Poi>> typeVisits = visitPeriods.next();
                            Iterator<Poi> visitItems = typeVisits.getValue().iterator();
                            while (visitItems.hasNext()) {
                                Poi visit = visitItems.next();
                                if (cancelled) {
                                    break;
                                }
                                // Each visit is appended to the route's day under the period group
                                // it ended up in, so the new order follows the iteration order of
                                // the regrouped map.
                                Visit.addVisitAtEnd(visit.poiId, someTrip.dayIndex.intValue(), typeVisits.getKey().id, aTrip.dbId, null, database);
                            }
                        }
                        // Cleared after each day's rewrite, so trip data read later reflects the
                        // new visit order.
                        Trip.clearCache();
                        dayNumber++;
                    }
                }
            } catch (Exception e) {
                // the day number is advanced, so a failing day is skipped
                dayNumber++;
            } finally {
                AppUtils.closeQuietly(poiCursor);
            }
        }
        if (!cancelled) {
            AppUtils.logDebug();
        }
    }
}
