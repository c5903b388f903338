package com.velbevik.model;

import android.content.Context;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.types.ComparisonResult;
import com.velbevik.types.DayRecurrence;
import com.velbevik.types.PlaceCategory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Poi extends org.mapsforge.a.a.a_2 {

    public String name;
    public String address;
    public String code;
    public String municipality;
    public String cityAreaName;
    public int mtripId;
    public int poiId;
    public String localId;
    public int shareId;
    public int pictureId;
    public boolean active2;
    public int maxGuests;

    // availability results keyed by the queried day
    private final HashMap<Date, Boolean> availabilityCache = new HashMap<>();

    private String cityName2;

    private String countryName;

    private ArrayList<OperationHour> dayRules;

    private ArrayList<PoiPriceCategory> events;

    /**
     * The rules are fetched only while the list is empty, so the first caller's date range decides
     * which rows are loaded. Later calls with other ranges reuse that list. If the load finds no
     * rows, the database is queried again on the next call.
     */
    private ArrayList<OperationHour> loadRules(Database db, Date day1, Date day2) {
        if (dayRules.isEmpty()) {
            dayRules = OperationHour.loadHours(db, mtripId, day1, day2);
        }
        return dayRules;
    }

    /**
     * Returns true if at least one day from day1 up to day2 is open. A null day1 means no date is
     * chosen, so the place counts as available. Any exception is logged and also treated as
     * available.
     */
    public final boolean isAvailable(Date day1, Date day2, Database db) {
        if (day1 == null) {
            return true;
        }
        try {
            // The cache is keyed by day1 only; day2 is not part of the key. Only the "no rules"
            // result is ever stored here, so days that have rules are recomputed on every call.
            if (availabilityCache.containsKey(day1)) {
                return availabilityCache.get(day1);
            } else {
                List<OperationHour> hours = loadRules(db, day1, day2);
                // A place with no opening rules is taken to be always open.
                if (hours.isEmpty()) {
                    availabilityCache.put(day1, true);
                    return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(day1);
                // This weekday is read once, from day1. Every slot in the range is then checked
                // against that same weekday.
                int dayNumber1 = calendar.get(Calendar.DAY_OF_WEEK);
                // There is one slot per day in the range. Rounding up counts a partial day as a
                // whole one, so a 36-hour span gives 2 slots. If day2 is not after day1, the array
                // is empty and the method returns false.
                int dayCount = (int) Math.ceil(CommonUtils.rawDaysBetween(day1.getTime(), day2.getTime()));

                boolean[] availables = new boolean[dayCount];
                // Flags are combined with OR across rules, so one open rule is enough. The
                // exception is the ON_DATE rules further down, which overwrite their slot.
                for (OperationHour hour : dayRules) {
                    // ALL_YEAR rules apply their weekday flag to every slot and ignore their state
                    // field.
                    if (hour.rangeType == DayRecurrence.ALL_YEAR) {
                        for (int i = 0; i < availables.length; i++) {
                            switch (dayNumber1) {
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
                        // The start is clamped forward to the first day of the rule's period when
                        // the query begins earlier. The end is clamped back to the last day of the
                        // period when the query ends later.
                        Date start = day1.compareTo(hour.startDate) == ComparisonResult.NSOrderedAscending.value ? CommonUtils.floorToDay(hour.startDate) : day1;
                        Date end = day2.compareTo(hour.endDate) == ComparisonResult.NSOrderedDescending.value ? CommonUtils.ceilToDay(hour.endDate) : day2;
                        // startIndex is the number of days the period begins after day1. endIndex
                        // is the number of days it ends before day2. Slots from startIndex up to
                        // length minus endIndex are the ones the rule covers.
                        int startIndex = (int) Math.ceil(CommonUtils.rawDaysBetween(day1.getTime(), start.getTime()));
                        int endIndex = (int) Math.ceil(CommonUtils.rawDaysBetween(end.getTime(), day2.getTime()));
                        // The guards keep the index inside the array. A period lying wholly
                        // outside the query produces a negative or too-large index, so the loop
                        // body never runs.
                        while (startIndex >= 0 && endIndex >= 0
                                && startIndex < availables.length - endIndex && availables.length - endIndex > 0) {
                            // A FOR_PERIOD rule only opens a slot when its state is 1 and its
                            // weekday flag is set.
                            boolean available = hour.state == 1;
                            switch (dayNumber1) {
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
                        // The index is truncated, not rounded up. An on-date rule falls in the
                        // slot of the whole days between day1 and that date.
                        int index = (int) CommonUtils.rawDaysBetween(day1.getTime(), hour.onDate.getTime());
                        if (index >= 0 && index < availables.length) {
                            // This is an assignment, not an OR. An ON_DATE rule with state 0
                            // closes its slot even if an earlier rule opened it, and a later rule
                            // in the list can open it again.
                            availables[index] = hour.state == 1;
                        }
                    }
                }

                // The range is available if any single slot is open.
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
        // A missing day or slot category counts as available.
        if (p != null && day != null) {
            boolean haveDefine = false;
            boolean result2;
            // The cache is shared with isAvailable and keyed by the Date alone. A result stored by
            // either method is returned here regardless of p.
            if (availabilityCache.containsKey(day)) {
                return availabilityCache.get(day);
            } else {
                // The rules are loaded with the same day as start and end, which only matters on
                // the first load; see loadRules.
                List<OperationHour> hours = loadRules(db, day, day);
                if (hours.isEmpty()) {
                    availabilityCache.put(day, true);
                    return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(day);
                int dayCount = calendar.get(Calendar.DAY_OF_MONTH);
                int weekNumber = calendar.get(Calendar.DAY_OF_WEEK);
                // Calendar.MONTH is zero-based. Month and day-of-month comparisons below therefore
                // ignore the year.
                int monthNumber = calendar.get(Calendar.MONTH);
                int dayCount1 = 0;
                int monthNumber1 = 0;
                // Rules are checked in list order, and the first one that settles the question
                // returns at once. Order from the loader therefore decides conflicts.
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
                        // Any rule with state 1 marks the place as having defined opening times.
                        // If no rule matches, that makes the final answer closed.
                        if (hour.state == 1) {
                            haveDefine = true;
                        }
                        if (matchDay) {
                            // Both hours negative, or all four time fields zero, means the rule
                            // covers the whole day. Its state alone decides the answer.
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
                                // Times are in minutes since midnight; the slot bounds are whole
                                // hours. For example, 09:30 is 570, and a slot from 10 to 12 spans
                                // 600 to 720.
                                int startTimeWithMinute = hour.startHour * 60 + hour.startMinute;
                                int endTimeWithMinute = hour.endHour * 60 + hour.endMinute;
                                // A closed rule only closes the slot if it covers the slot fully.
                                // The rule is clamped to one hour either side of the slot, and
                                // then must span at least the slot length plus an hour. For
                                // example, a slot from 10 to 12 needs 180 minutes.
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
                            // When the end is not before the start, the period is matched by month
                            // and day within a year. If that fails, the exact dates are compared,
                            // which catches periods where only the year ordering makes the day
                            // fit.
                            if (hour.endDate.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value) {
                                matchMonth = ((monthNumber > monthNumber1) || (monthNumber == monthNumber1 && dayCount >= dayCount1)) &&
                                        ((monthNumber < monthNumber2) || (monthNumber == monthNumber2 && dayCount <= dayCount2));
                                if (!matchMonth) {
                                    matchMonth = (day.after(hour.startDate) && day.before(hour.endDate));
                                }
                            } else {
                                // When the end comes before the start, the period wraps over the
                                // new year. For example, November to February matches days outside
                                // the gap between those two months.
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
                                // Unlike the ALL_YEAR branch, this closed-rule test compares the
                                // rule's end against a fixed 720 minutes (noon), not the slot's
                                // end hour.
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
                        // ON_DATE rules match on day and month only, so they apply on that date in
                        // every year.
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
                                    // The coverage needed here is the slot length minus one hour.
                                    // For example, a slot from 10 to 12 needs 60 minutes, not 180
                                    // as in the other branches.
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
                // No rule decided the case. The place is open only if none of the rules had state
                // 1.
                result2 = !haveDefine;
            }
            return result2;
        } else {
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Poi) {
            Poi p = (Poi) o;
            // Two places are equal when any positive id of the same kind matches. The local id is
            // compared without regard to case only when no numeric id matches. A zero or negative
            // id never counts as a match.
            boolean idsMatch = (poiId > 0 && poiId == p.poiId) || (mtripId > 0 && mtripId == p.mtripId)
                    || (shareId > 0 && shareId == p.shareId);
            if (!idsMatch) {
                idsMatch = !CommonUtils.isBlank(localId) && localId.equalsIgnoreCase(p.localId);
            }
            return idsMatch;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * This clears stored availability answers, for example after the rules or the queried slot
     * category change. The loaded rule list itself is kept.
     */
    public final void clearCache() {
        availabilityCache.clear();
    }

    /**
     * Builds an HTML-ready location line and stores it in cityName2. If every part is blank, the
     * value stays null and is rebuilt on each call. On an exception, an empty string is stored and
     * returned.
     */
    public final String getDescription() {
        try {
            if (cityName2 != null) {
                return cityName2;
            } else {
                boolean cityNameFound = !CommonUtils.isBlank(cityAreaName);
                boolean municipalityFound = !CommonUtils.isBlank(municipality);
                String address = CommonUtils.isBlank(this.address) ? "" : CommonUtils.nullToEmpty(this.address);
                if (!CommonUtils.isBlank(address)) {
                    if (cityNameFound && municipalityFound) {
                        // The line break is an HTML tag because the text is shown as HTML. A
                        // municipality with no area name is joined by a comma on the same line.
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
     * The result is stored in countryName and returned as is on later calls, even when the
     * database or context is missing. Without them, the method returns whatever is stored, which
     * may be null.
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
                    // Price categories are loaded only while the list is empty. An empty result is
                    // fetched again the next time the text is built.
                    if (events.isEmpty()) {
                        events = PoiPriceCategory.loadPriceCategories(db, mtripId);
                    }
                }
                Currency2 currency = Currency2.getCurrent(db);
                for (PoiPriceCategory poiPriceCategory : events) {
                    // The stored text starts as null and becomes non-null only when at least one
                    // category exists. With no categories, the next call builds the text again.
                    if (countryName == null) {
                        countryName = "";
                    }
                    // A negative price shows only the category name, with no line break after it.
                    // Zero shows the localized "free" label, and a positive price is converted
                    // into the current currency.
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
            // After an error, an empty string is stored, so later calls return it without
            // retrying.
            countryName = "";
            AppUtils.logException(e, false);
        }
        return countryName;
    }
}
