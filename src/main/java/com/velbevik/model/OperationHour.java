/*
 * Decides whether a place is open at a given moment from its stored opening-hour rules, and loads
 * and orders those rules. loadHours reads one place's rows from ZOPERATIONHOURS, optionally
 * narrowed to a date window, and maps each row's text state and range type onto int and enum
 * fields. isOpenAt walks that list in the query's order and returns on the first rule whose date
 * and time match with a closed or open state. compareTo and the start, end and midnight helpers
 * rank and classify single rules, where -1 marks an unset hour.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.types.ComparisonResult;
import com.velbevik.types.DayRecurrence;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One opening-hour rule, whose public fields are filled by loadHours and read directly by isOpenAt
 * and the helpers below.
 */
public final class OperationHour implements Comparable
{
    /**
     * Last day of a FOR_PERIOD rule; isOpenAt uses the full value only for the exact range test
     * and otherwise just its day and month.
     */
    public Date endDate;
    /**
     * Hour of the closing time, with -1 for none; together with endMinute it becomes minutes after
     * midnight, e.g. 17:30 gives 1050.
     */
    public int endHour;
    public int endMinute;
    /**
     * Each weekday flag, this one and the six others, matches a day only when it equals 1;
     * dayCount sums all seven.
     */
    public int friday;
    /**
     * Translated text, set from the translation join only for rows whose stored state is
     * free_text, so it can be null when no translation matches, and the empty string for every
     * other row.
     */
    public String freeText;
    public int monday;
    /**
     * Day of an ON_DATE rule; isOpenAt compares only its day of month and month, so the rule
     * repeats every year.
     */
    public Date onDate;
    /**
     * Selects the branch of isOpenAt that handles the rule; it stays null when the row has no
     * range type, and such a rule never decides the result.
     */
    public DayRecurrence rangeType;
    public int saturday;
    /**
     * Hour of the opening time, with -1 for none.
     */
    public int startHour;
    public int startMinute;
    // 0 = closed, 1 = open, 2 = free text
    public int state;
    /**
     * First day of a FOR_PERIOD rule; when null, the period has no start bound.
     */
    public Date startDate;
    public int sunday;
    public int thursday;
    /**
     * Row id read from zidmtrip.
     */
    public int tripId;
    public int tuesday;
    public int wednesday;

    /**
     * Both hours and the state start at -1 so that a rule never filled from a row has no times and
     * no known state; the minute fields stay 0.
     */
    public OperationHour()
    {
        startHour = -1;
        endHour = -1;
        state = -1;
    }

    /**
     * Returns whether the place is open at date. Rules are tried in list order, and the first one
     * whose date test passes and whose time window contains the moment decides: state 0 gives
     * false and state 1 gives true. Free-text rules never decide. If no rule decides, the result
     * is false only when an open rule was seen. The fragment is checked before every rule, and an
     * unavailable activity ends the scan with true.
     */
    public static boolean isOpenAt(Date date, MtripDao dao, int poiId, BaseMtripFragment fragment)
    {
        // Both bounds are date, so the query window runs from floorToDay(date) to ceilToDay(date).
        ArrayList<OperationHour> hours = loadHours(dao, poiId, date, date);
        // A place with no rules for that window is treated as open.
        if(hours.isEmpty())
        {
            return true;
        }
        // Day, weekday, month and minute of the day are read now because the same Calendar is
        // later reset to each rule's dates; e.g. 14:30 gives minutes = 870.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        boolean hasOpenRule = false;
        for(OperationHour hour : hours)
        {
            // Because this runs before each rule, an activity that becomes unavailable mid-scan
            // stops the scan with true.
            if(fragment.isActivityUnavailable())
            {
                return true;
            }
            DayRecurrence rangeType = hour.rangeType;
            if(rangeType == DayRecurrence.ON_DATE)
            {
                calendar.setTime(hour.onDate);
                int onDay = calendar.get(Calendar.DAY_OF_MONTH);
                int onMonth = calendar.get(Calendar.MONTH);
                // The year is ignored, so a rule for 25 December matches that day in any year.
                if(day == onDay && month == onMonth)
                {
                    // The time test picks one of four cases by which of startHour and endHour are
                    // -1, and the same chain recurs for ALL_YEAR and FOR_PERIOD; an all-zero 00:00
                    // to 00:00 rule counts like one without times.
                    if(hour.endHour < 0 && hour.startHour < 0 || hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)
                    {
                        // no times given: the rule covers the whole day
                        if(hour.state == 0)
                        {
                            return false;
                        }
                        if(hour.state == 1)
                        {
                            return true;
                        }
                    } else
                    if(hour.endHour < 0 && hour.startHour >= 0)
                    {
                        // An opening time alone covers the rest of the day: a 09:00 start matches
                        // minutes 540 and later.
                        if(hour.startHour * 60 + hour.startMinute <= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour < 0)
                    {
                        // A closing time alone covers from midnight up to and including the
                        // closing minute.
                        if(hour.endHour * 60 + hour.endMinute >= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour >= 0)
                    {
                        // The hours alone choose the same-day test, and both of its ends are
                        // inclusive, so 09:00 to 17:00 matches minutes 540 through 1020.
                        if(hour.startHour <= hour.endHour)
                        {
                            if(hour.startHour * 60 + hour.startMinute <= minutes && minutes <= hour.endHour * 60 + hour.endMinute)
                            {
                                if(hour.state == 0)
                                {
                                    return false;
                                }
                                if(hour.state == 1)
                                {
                                    return true;
                                }
                            }
                        } else
                        // range spans midnight
                        if(hour.startHour * 60 + hour.startMinute <= minutes || minutes <= hour.endHour * 60 + hour.endMinute)
                        {
                            // This is the midnight-crossing case: 22:00 to 02:00 matches 23:15
                            // (1395 >= 1320) and 01:00 (60 <= 120).
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    }
                }
                // An open ON_DATE rule counts toward hasOpenRule even when its day or time did not
                // match, so any dated opening makes an unmatched moment closed.
                if(hour.state == 1)
                {
                    hasOpenRule = true;
                }
                continue;
            }
            // ALL_YEAR rules apply on every date and are filtered only by their weekday flags and
            // times.
            if(rangeType == DayRecurrence.ALL_YEAR)
            {
                boolean dayMatches;
                // DAY_OF_WEEK selects the flag to test; a value outside the seven constants counts
                // as a match.
                switch(weekDay)
                {
                case Calendar.SUNDAY:
                    dayMatches = hour.sunday == 1;
                    break;

                case Calendar.MONDAY:
                    dayMatches = hour.monday == 1;
                    break;

                case Calendar.TUESDAY:
                    dayMatches = hour.tuesday == 1;
                    break;

                case Calendar.WEDNESDAY:
                    dayMatches = hour.wednesday == 1;
                    break;

                case Calendar.THURSDAY:
                    dayMatches = hour.thursday == 1;
                    break;

                case Calendar.FRIDAY:
                    dayMatches = hour.friday == 1;
                    break;

                case Calendar.SATURDAY:
                    dayMatches = hour.saturday == 1;
                    break;

                default:
                    dayMatches = true;
                    break;
                }
                // This is set before the weekday test, so an open rule for other weekdays still
                // makes an unmatched moment closed: with only Monday to Friday open hours, a
                // Sunday ends the loop with hasOpenRule true and returns false.
                if(hour.state == 1)
                {
                    hasOpenRule = true;
                }
                if(dayMatches)
                {
                    // This is the same four-case time chain as the ON_DATE branch.
                    if(hour.endHour < 0 && hour.startHour < 0 || hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)
                    {
                        if(hour.state == 0)
                        {
                            return false;
                        }
                        if(hour.state == 1)
                        {
                            return true;
                        }
                    } else
                    if(hour.endHour < 0 && hour.startHour >= 0)
                    {
                        if(hour.startHour * 60 + hour.startMinute <= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour < 0)
                    {
                        if(hour.endHour * 60 + hour.endMinute >= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour >= 0)
                    {
                        if(hour.startHour <= hour.endHour)
                        {
                            if(hour.startHour * 60 + hour.startMinute <= minutes && minutes <= hour.endHour * 60 + hour.endMinute)
                            {
                                if(hour.state == 0)
                                {
                                    return false;
                                }
                                if(hour.state == 1)
                                {
                                    return true;
                                }
                            }
                        } else
                        if(hour.startHour * 60 + hour.startMinute <= minutes || minutes <= hour.endHour * 60 + hour.endMinute)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    }
                }
                continue;
            }
            // FOR_PERIOD rules apply only on flagged weekdays that also fall inside the start and
            // end range.
            if(rangeType == DayRecurrence.FOR_PERIOD)
            {
                if(hour.state == 1)
                {
                    hasOpenRule = true;
                }
                boolean dayMatches;
                switch(weekDay)
                {
                case Calendar.SUNDAY:
                    dayMatches = hour.sunday == 1;
                    break;

                case Calendar.MONDAY:
                    dayMatches = hour.monday == 1;
                    break;

                case Calendar.TUESDAY:
                    dayMatches = hour.tuesday == 1;
                    break;

                case Calendar.WEDNESDAY:
                    dayMatches = hour.wednesday == 1;
                    break;

                case Calendar.THURSDAY:
                    dayMatches = hour.thursday == 1;
                    break;

                case Calendar.FRIDAY:
                    dayMatches = hour.friday == 1;
                    break;

                case Calendar.SATURDAY:
                    dayMatches = hour.saturday == 1;
                    break;

                default:
                    dayMatches = true;
                    break;
                }
                boolean inPeriod;
                // With both bounds set, the exact range is tested first; Date.compareTo yields -1,
                // 0 or 1, which is checked against the ComparisonResult values.
                if(hour.startDate != null && hour.endDate != null)
                {
                    calendar.setTime(hour.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    calendar.setTime(hour.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);
                    // If the date lies outside the exact range and the end is not before the
                    // start, the range is retried by month and day alone. For example, 15 March to
                    // 10 April includes 20 March of another year: month 2 equals startMonth with
                    // day 20 >= 15, and 2 < endMonth 3, because Calendar months count from 0.
                    if(date.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value && date.compareTo(hour.endDate) != ComparisonResult.NSOrderedDescending.value)
                    {
                        inPeriod = true;
                    } else
                    if(hour.endDate.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value)
                    {
                        // compare by day and month only, ignoring the year
                        inPeriod = !(month <= startMonth && (month != startMonth || day < startDay) || month >= endMonth && (month != endMonth || day > endDay));
                        if(!inPeriod)
                        {
                            inPeriod = date.after(hour.startDate) && date.before(hour.endDate);
                        }
                    } else
                    if(month < startMonth || month == startMonth && day <= startDay || month > endMonth || month == endMonth && day >= endDay)
                    {
                        // This is reached when endDate precedes startDate; dates on or before the
                        // start's day and month, or on or after the end's, are accepted.
                        inPeriod = true;
                    } else
                    {
                        inPeriod = false;
                    }
                } else
                if(hour.startDate == null)
                {
                    // With an end date alone, the period runs from the start of every year through
                    // the end's day and month, so an end of 30 June excludes 1 July.
                    if(hour.endDate != null)
                    {
                        calendar.setTime(hour.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                        inPeriod = !(month >= endMonth && (month != endMonth || day > endDay));
                    } else
                    {
                        // With no bounds, the weekday flags alone decide.
                        inPeriod = true;
                    }
                } else
                {
                    // With a start date alone, the period runs from that day and month to the end
                    // of every year.
                    calendar.setTime(hour.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    inPeriod = month > startMonth || month == startMonth && day >= startDay;
                }
                // A free-text rule passes through this chain without returning, so the scan moves
                // on to the next rule.
                if(dayMatches && inPeriod)
                {
                    if(hour.endHour < 0 && hour.startHour < 0 || hour.endHour == 0 && hour.startHour == 0 && hour.endMinute == 0 && hour.startMinute == 0)
                    {
                        if(hour.state == 0)
                        {
                            return false;
                        }
                        if(hour.state == 1)
                        {
                            return true;
                        }
                    } else
                    if(hour.endHour < 0 && hour.startHour >= 0)
                    {
                        if(hour.startHour * 60 + hour.startMinute <= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour < 0)
                    {
                        if(hour.endHour * 60 + hour.endMinute >= minutes)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    } else
                    if(hour.endHour >= 0 && hour.startHour >= 0)
                    {
                        if(hour.startHour <= hour.endHour)
                        {
                            if(hour.startHour * 60 + hour.startMinute <= minutes && minutes <= hour.endHour * 60 + hour.endMinute)
                            {
                                if(hour.state == 0)
                                {
                                    return false;
                                }
                                if(hour.state == 1)
                                {
                                    return true;
                                }
                            }
                        } else
                        if(hour.startHour * 60 + hour.startMinute <= minutes || minutes <= hour.endHour * 60 + hour.endMinute)
                        {
                            if(hour.state == 0)
                            {
                                return false;
                            }
                            if(hour.state == 1)
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // closed if some opening rule exists but none matched
        return !hasOpenRule;
    }

    /**
     * Reads the rules of one place, one OperationHour per row, in an order that sets the
     * precedence isOpenAt applies. A non-positive poiId returns an empty list without querying. On
     * any error, the rows read so far are returned.
     */
    public static ArrayList<OperationHour> loadHours(Database database, int poiId, Date from, Date to)
    {
        ArrayList<OperationHour> hours = new ArrayList<>();
        if(poiId <= 0)
        {
            return hours;
        }
        Cursor cursor = null;
        try
        {
            // Unless both from and to are given, the query is not narrowed by date.
            String dateFilter = "";
            if(from != null && to != null)
            {
                // The date columns are compared in seconds, so each bound is rounded to its day
                // and then converted with millisToSeconds.
                long fromSeconds = CommonUtils.millisToSeconds(CommonUtils.floorToDay(from).getTime());
                long toSeconds = CommonUtils.millisToSeconds(CommonUtils.ceilToDay(to).getTime());
                // The filter keeps all_year rows, period rows that overlap the window, rows
                // without a zidmtrip, and on-date rows inside the window; by SQL NULL rules, a
                // period row missing either date fails the overlap test.
                dateFilter = " AND ( (ZOPERATIONHOURS.zrangetype = 'all_year' ) OR ((ZOPERATIONHOURS.zstartDate <= " + toSeconds + " AND ZOPERATIONHOURS.zendDate >= " + fromSeconds + ")) OR ifnull( ZOPERATIONHOURS.zidmtrip , '') = '' OR (ZOPERATIONHOURS.zondate between " + fromSeconds + " AND " + toSeconds + ")) ";
            }
            // The joins find the selected guide (zisselected=1) and its default language, and use
            // the user language when the subquery yields 1 or the default language otherwise; the
            // translation name fills H_FREE_TEXT only for free_text rows. ORDER BY puts all_year
            // rows first, for_period rows second and all others last.
            cursor = database.rawQuery("SELECT ZOPERATIONHOURS.zidmtrip , ZOPERATIONHOURS.ZMONDAY , ZOPERATIONHOURS.ZTUESDAY , ZOPERATIONHOURS.ZWEDNESDAY , ZOPERATIONHOURS.ZTHURSDAY , ZOPERATIONHOURS.ZFRIDAY , ZOPERATIONHOURS.ZSATURDAY , ZOPERATIONHOURS.ZSUNDAY , ZOPERATIONHOURS.ZSTARTTIMEHOUR , ZOPERATIONHOURS.ZSTARTTIMEMIN , ZOPERATIONHOURS.ZENDTIMEHOUR , ZOPERATIONHOURS.ZENDTIMEMIN , ZOPERATIONHOURS.ZSTATE , ZOPERATIONHOURS.ZRANGETYPE , ZOPERATIONHOURS.zondate , ZOPERATIONHOURS.ZENDDATE , ZOPERATIONHOURS.ZSTARTDATE , CASE WHEN ZOPERATIONHOURS.zstate='free_text' THEN OperationHourTRANSLATION.zname ELSE '' END AS H_FREE_TEXT "
                    + " FROM ZOPERATIONHOURS "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when "
                    + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join ZTRANSLATION OperationHourTRANSLATION on OperationHourTRANSLATION.ZMODELTYPE='operation_hour' and OperationHourTRANSLATION.zlanguage=LANGUAGE.ZCODE and ZOPERATIONHOURS.zidmtrip=OperationHourTRANSLATION.ZMODELID "
                    + " WHERE ZPOI= " + poiId + dateFilter
                    + " order by CASE WHEN zrangetype = 'for_period' THEN 1 ELSE CASE WHEN zrangetype='all_year' THEN 0 ELSE 2 END END ", null);
            while(cursor != null && cursor.moveToNext())
            {
                OperationHour hour = new OperationHour();
                // Columns are read by position in SELECT order: 0 is the row id, 1 to 7 are Monday
                // to Sunday, and 8 to 11 are the start and end hour and minute.
                hour.tripId = cursor.getInt(0);
                hour.monday = cursor.getInt(1);
                hour.tuesday = cursor.getInt(2);
                hour.wednesday = cursor.getInt(3);
                hour.thursday = cursor.getInt(4);
                hour.friday = cursor.getInt(5);
                hour.saturday = cursor.getInt(6);
                hour.sunday = cursor.getInt(7);
                hour.startHour = Database.readInt(cursor, 8);
                hour.startMinute = Database.readInt(cursor, 9);
                hour.endHour = Database.readInt(cursor, 10);
                hour.endMinute = Database.readInt(cursor, 11);
                // The state text is matched case-insensitively: open maps to 1, free_text to 2 and
                // any other text to 0. A null state throws, which ends the loop, and the catch
                // below keeps the rows already added.
                String state = cursor.getString(12);
                if(state.equalsIgnoreCase("open"))
                {
                    hour.state = 1;
                } else
                if(state.equalsIgnoreCase("free_text"))
                {
                    hour.state = 2;
                } else
                {
                    hour.state = 0;
                }
                // This column is read by its alias because it is the computed last column of the
                // SELECT.
                hour.freeText = cursor.getString(cursor.getColumnIndex("H_FREE_TEXT"));
                String rangeType = cursor.getString(13);
                // A null range type leaves rangeType null, and isOpenAt then skips the rule.
                if(rangeType != null)
                {
                    hour.rangeType = DayRecurrence.fromValue(rangeType);
                }
                // Columns 14 to 16 pass through millisToDate, and a null result leaves the
                // matching field null.
                Date onDate = CommonUtils.millisToDate(cursor.getLong(14));
                if(onDate != null)
                {
                    hour.onDate = onDate;
                }
                Date endDate = CommonUtils.millisToDate(cursor.getLong(15));
                if(endDate != null)
                {
                    hour.endDate = endDate;
                }
                Date startDate = CommonUtils.millisToDate(cursor.getLong(16));
                if(startDate != null)
                {
                    hour.startDate = startDate;
                }
                hours.add(hour);
            }
        }
        catch(Throwable e)
        {
            // Any Throwable from the query or the row mapping is passed to handleException with
            // false, and the partial list is still returned.
            AppUtils.handleException(e, false);
        }
        finally
        {
            // This runs on both the normal and the error path, so the cursor is closed either way.
            AppUtils.closeCursor(cursor);
        }
        return hours;
    }

    /**
     * Ranks rules so that non-free-text comes before free-text, open before not open, dated rules
     * by their dates, and undated rules by how many weekdays they cover. A non-OperationHour
     * argument fails the cast.
     */
    @Override
    public final int compareTo(Object obj)
    {
        OperationHour other = (OperationHour)obj;
        // A null other, or an other that alone is free text, skips this block and gives -1.
        if(other != null && (!other.isFreeText() || isFreeText()))
        {
            if(!other.isFreeText() && isFreeText())
            {
                return 1;
            }
            // Both rules share the same open state here; a free-text rule counts as not open.
            if(other.isOpen() && isOpen() || !other.isOpen() && !isOpen())
            {
                // A rule with a startDate is placed against the other's endDate, and after any
                // rule without one; a period starting 1 May sorts after one ending 30 April.
                if(startDate != null)
                {
                    if(other.endDate == null)
                    {
                        return 1;
                    }
                    return startDate.compareTo(other.endDate);
                }
                if(onDate != null)
                {
                    if(other.onDate == null)
                    {
                        return 1;
                    }
                    return onDate.compareTo(other.onDate);
                }
                // Here this rule has neither startDate nor onDate, so it sorts before any rule
                // with an endDate or onDate.
                if(other.endDate != null)
                {
                    return -1;
                }
                if(other.onDate != null)
                {
                    return -1;
                }
                // Among undated rules, fewer weekdays come first: 5 flags against 7 gives -1.
                int days = dayCount();
                int otherDays = other.dayCount();
                if(days != otherDays)
                {
                    if(days > otherDays)
                    {
                        return 1;
                    }
                    return -1;
                }
            } else
            {
                // The states differ, so the open rule sorts first.
                if(other.isOpen())
                {
                    return 1;
                }
                if(isOpen())
                {
                    return -1;
                }
            }
            // Equal rank, including equal weekday counts.
            return 0;
        }
        return -1;
    }

    /**
     * Monday to Friday set to 1 gives 5.
     */
    public final int dayCount()
    {
        return monday + tuesday + wednesday + thursday + friday + saturday + sunday;
    }

    /**
     * True for a rule ending at 00:00 whose start is set and is not 00:00, e.g. 18:00 to 00:00.
     */
    public final boolean endsAtMidnight()
    {
        return endHour == 0 && endMinute == 0 && startHour != -1 && startMinute != -1 && (startHour != 0 || startMinute != 0);
    }

    /**
     * True when a closing time after 00:00 is set and both start fields are -1, e.g. until 17:00.
     */
    public final boolean hasEndOnly()
    {
        return (endHour > 0 || endMinute > 0) && (endHour != -1 || endHour != -1) && startHour == -1 && startMinute == -1;
    }

    /**
     * This mirrors hasEndOnly: an opening time after 00:00 with both end fields -1.
     */
    public final boolean hasStartOnly()
    {
        return (startHour > 0 || startMinute > 0) && (startHour != -1 || startMinute != -1) && endHour == -1 && endMinute == -1;
    }

    /**
     * True when any of the four time fields is neither 0 nor -1, so 00:00 to 00:00 and unset times
     * both count as no times, as in isOpenAt's whole-day case.
     */
    public final boolean hasTimes()
    {
        return endHour != 0 && endHour != -1 || endMinute != 0 && endMinute != -1 || startHour != 0 && startHour != -1 || startMinute != 0 && startMinute != -1;
    }

    public final boolean isFreeText()
    {
        return state == 2;
    }

    public final boolean isOpen()
    {
        return state == 1;
    }

    /**
     * This mirrors endsAtMidnight: 00:00 to 06:00 gives true, while 00:00 to 00:00 gives false.
     */
    public final boolean startsAtMidnight()
    {
        return startHour == 0 && startMinute == 0 && endHour != -1 && endMinute != -1 && (endHour != 0 || endMinute != 0);
    }
}
