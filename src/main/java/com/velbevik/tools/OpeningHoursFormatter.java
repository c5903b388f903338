/*
 * Turns an OperationHour into display text for opening hours, marked up in colour and bold through
 * WebHelper. formatOpeningHours chooses a branch on open or closed and on rangeType (all year, one
 * date or a period). It then turns the seven day flags into a DaySelection with groupDays and
 * builds the text from appendDayList (lone days), formatDaySelection (runs of days), formatTimes
 * and formatDateRange. The locale passed to either public entry point is kept in the static
 * language field, which formatTimes reads later. Calling formatTimes directly therefore uses
 * whatever locale the last entry-point call left there.
 */
package com.velbevik.tools;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.OperationHour;
import com.velbevik.types.DayRecurrence;
import com.velbevik.view.web.WebHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class OpeningHoursFormatter {

    /**
     * Resource ids in Monday-to-Sunday order; index i must match slot i of the opening array.
     * groupDays stores these ids, and later code tests ranges against R.string.Mon, R.string.Fri,
     * R.string.Sat and R.string.Sun by id.
     */
    static final int[] dayNameIds = {R.string.Mon, R.string.Tue, R.string.Wed, R.string.Thu,
            R.string.Fri, R.string.Sat, R.string.Sun};

    /**
     * Only formatOpeningHours and formatValidPeriod change this field, and the value persists
     * between calls. formatTimes uses it to skip the "from midnight" wording when it equals "no".
     */
    private static String language = "en";

    public static String formatOpeningHours(Context context, OperationHour operationHour, String locale) {
        language = locale;
        // The flag order must match dayNameIds; groupDays treats only the value 1 as a selected
        // day.
        int[] opening = {operationHour.monday, operationHour.tuesday, operationHour.wednesday, operationHour.thursday,
                operationHour.friday, operationHour.saturday, operationHour.sunday};
        StringBuilder sb = new StringBuilder();
        DateFormat df = AppUtils.getDateFormat(context);
        DayRecurrence by = operationHour.rangeType;
        if (operationHour.isOpen()) {
            if (by == DayRecurrence.ALL_YEAR) {
                // When all seven days are flagged, day grouping is skipped and a single daily line
                // is built.
                if (operationHour.dayCount() == 7) {
                    // all days
                    sb.append(" ").append(formatDailyHours(context, operationHour));
                    return sb.toString();
                } else {// specific weekdays
                    DaySelection ds = groupDays(opening);
                    boolean hasDays = appendDayList(context, ds, sb);
                    // With no runs of two or more days, the output is the lone day names followed
                    // by the times. If there are no times, the coloured Open label is used
                    // instead.
                    if (ds.ranges.isEmpty()) { //has only days
                        if (hasDays) {sb.append(" ");}
                        String hours = formatTimes(context, operationHour);
                        if (CommonUtils.isBlank(hours)) {
                            sb.append(applyTextColor(context.getString(R.string.Open), context));
                        } else {
                            sb.append(hours);
                        }
                    } else {
                        // When runs exist, the output has the lone days, a comma, the run text
                        // (for example "weekdays"), and then the times.
                        if (hasDays) {sb.append(", ");}
                        sb.append(formatDaySelection(context, ds));
                        sb.append(" ").append(applyTextColor(formatTimes(context, operationHour), context));
                    }
                    return sb.toString();
                }
            } else if (by == DayRecurrence.ON_DATE) {// special day openning hours
                sb.append(formatTimes(context, operationHour));
                // An empty builder means formatTimes returned "" because there are no times. The
                // date is then followed by the Open label instead of ": times".
                if (sb.length() > 0) {
                    return df.format(operationHour.onDate) + ": " + sb.toString();
                } else {
                    return df.format(operationHour.onDate) + " " + applyTextColor(context.getString(R.string.Open), context);
                }
            } else if (by == DayRecurrence.FOR_PERIOD) {
                // formatDateRange returns "" when both dates are null, so the period prefix can be
                // absent.
                sb.append(formatDateRange(context, operationHour, false));
                if (operationHour.dayCount() == 7) {//normal daily + for period
                    sb.append(applyTextColor(" " + formatDailyHours(context, operationHour), context));
                    return sb.toString();
                } else {// specific weekdays
                    DaySelection ds = groupDays(opening);
                    boolean hasDays = appendDayList(context, ds, sb);
                    if (hasDays) {sb.append(", ");}
                    String daySelection = formatDaySelection(context, ds);
                    // The run text is blank when groupDays found only lone days, and then no extra
                    // spaces are added around it.
                    if (!CommonUtils.isBlank(daySelection)) {
                        sb.append(" ").append(applyTextColor(daySelection, context)).append(" ");
                    }
                    sb.append(formatTimes(context, operationHour));
                    return sb.toString();
                }
            }
        } else { //Closed
               // For an all-year closure, the builder collects run text, then times plus a
               // newline, then lone days. If anything was collected, it is wrapped as "Closed:
               // ..."; otherwise only the Closed label is returned.
               if (by == DayRecurrence.ALL_YEAR) {
                    DaySelection ds = groupDays(opening);
                    String daySelected = formatDaySelection(context, ds);
                    if (!CommonUtils.isBlank(daySelected)) {
                        sb.append(applyTextColor(daySelected, context))
                                .append(" ");
                    }
                    String hours = formatTimes(context, operationHour);
                    if (!CommonUtils.isBlank(hours)) {
                        sb.append(hours).append("\n");
                    }
                    appendDayList(context, ds, sb);

                    // trim() makes a builder holding only spaces or the newline count as empty.
                    if (sb.toString().trim().length() > 0) {
                        sb = new StringBuilder(context.getString(R.string.Closed) + ": ")
                                .append(applyTextColor(sb.toString(), context));
                    } else {
                        sb = new StringBuilder(context.getString(R.string.Closed));
                    }
                    return sb.toString();
                } else if (by == DayRecurrence.ON_DATE) {// special day openning hours
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(operationHour.onDate);
                    String times = formatTimes(context, operationHour);
                    if (CommonUtils.isBlank(times)) {
                        return df.format(operationHour.onDate) + ": " + applyTextColor(context.getString(R.string.Closed), context);
                    } else {
                        return df.format(operationHour.onDate) + ": " + applyTextColor(context.getString(R.string.Closed), context) + " " + times;
                    }
                } else if (by == DayRecurrence.FOR_PERIOD) {
                    // A period with no flagged days is shown as closed for the whole range,
                    // followed by the times.
                    if (operationHour.dayCount() == 0) {
                        sb.append(formatDateRange(context, operationHour, false));
                        sb.append(WebHelper.bold(context.getString(R.string.Closed))).append(" ").append(formatTimes(context, operationHour));
                        return sb.toString();
                    } else {
                        DaySelection ds = groupDays(opening);
                        String dateRange = formatDateRange(context, operationHour,
                                ds.ranges.size() > 1);
                        if (!CommonUtils.isBlank(dateRange)) sb.append(dateRange).append(" ");
                        appendDayList(context, ds, sb);
                        for (int[] range : ds.ranges) {
                            int r1 = range[0];
                            String r1Name = context.getString(r1);
                            int r2 = range[1];
                            String r2Name = context.getString(r2);
                            // A Monday-to-Sunday run gets the plain Closed label. Any other run
                            // gets "Closed" plus its two day names joined by the
                            // STRING_TIRET_STRING pattern, then a newline.
                            if (r1 == R.string.Mon && r2 == R.string.Sun) {
                                sb.append(applyTextColor(context.getString(R.string.Closed), context));
                            } else {
                                sb.append(applyTextColor(context.getString(R.string.Closed) + " " + context.getString(R.string.STRING_TIRET_STRING, r1Name, r2Name), context));
                                sb.append("\n");
                            }
                        }
                        sb.append(" ").append(formatTimes(context, operationHour));
                        return sb.toString();
                    }
                }
            }

        return sb.toString();
    }


    /**
     * Returns text only for FOR_PERIOD entries where both dates are set; every other case returns
     * "". It formats dates in LONG style for the app locale, unlike formatDateRange, which uses
     * AppUtils.getDateFormat.
     */
    public static String formatValidPeriod(Context context, OperationHour operationHour, String locale) {
        language = locale;
        DayRecurrence by = operationHour.rangeType;
        if (by != DayRecurrence.FOR_PERIOD)
            return "";
        Date from = operationHour.startDate;
        Date until = operationHour.endDate;
        if (from != null && until != null) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, AppSettings.getLocale(context));
            return context.getString(R.string.Valid_from_STRING_to_STRING, df.format(from),
                    df.format(until));
        }
        return "";
    }


    /**
     * Appends each lone day name followed by ", " and returns whether any day was appended.
     * Example: lone days Mon and Wed give "Mon, Wed, ", and the trim step below makes that "Mon,
     * Wed".
     */
    private static boolean appendDayList(Context context, DaySelection ds, StringBuilder sb) {
        boolean res = false;
        Iterator<Integer> i = ds.singleDays.iterator();
        while (i.hasNext()) {
            sb.append(context.getString(i.next()));
            sb.append(", ");
            if (!res)
                res = true;
        }
        int len = sb.length();
        // The check looks at the whole builder, not only the text added here. Any ", " already at
        // the end of sb is removed too, including when no days were appended.
        if (len > 1 && sb.charAt(len - 2) == ',') {
            sb.deleteCharAt(len - 1);
            sb.deleteCharAt(len - 2);
        }
        return res;
    }


    /**
     * Returns "" when there are no times. Otherwise it picks a wording in this order: ends at
     * midnight, starts at midnight (skipped when language is "no"), start only, end only, or a
     * full span. Each part is formatted through the towDigitPattern resource.
     */
    public static String formatTimes(Context context, OperationHour operationHour) {
        if (!operationHour.hasTimes()) { return ""; }
        String time;
        // In the midnight, start-only and end-only branches, a minute of -1 becomes 0 only when
        // the hour is above 0. For example, startHour 9 with startMinute -1 is formatted with
        // minute 0, while hour 0 with minute -1 passes -1 through.
        if (operationHour.endsAtMidnight()) {
            time = context.getString(R.string.from_STRING_to_STRING,
                    context.getString(R.string.towDigitPattern, operationHour.startHour)
                            + ":"
                            + context.getString(R.string.towDigitPattern, operationHour.startHour > 0 && operationHour.startMinute == -1 ? 0 : operationHour.startMinute),
                    context.getString(R.string.midnight));
        } else if (operationHour.startsAtMidnight() && !language.equalsIgnoreCase("no")) {
            time = context.getString(R.string.from_STRING_to_STRING,
                    context.getString(R.string.midnight),
                    context.getString(R.string.towDigitPattern, operationHour.endHour)
                            + ":"
                            + context.getString(R.string.towDigitPattern, operationHour.endHour > 0 && operationHour.endMinute == -1 ? 0 : operationHour.endMinute));
        } else if (operationHour.hasStartOnly()) {
            // 12 with a minute of 0 or -1 (unset) is shown as the noon label, not as a clock time.
            if (operationHour.startHour == 12 && (operationHour.startMinute == 0 || operationHour.startMinute == -1)) {
                time = context.getString(R.string.from__STRING_, context.getString(R.string.noon));
            } else {
                time = context.getString(R.string.from__STRING_,
                        context.getString(R.string.towDigitPattern, operationHour.startHour)
                                + ":"
                                + context.getString(R.string.towDigitPattern, operationHour.startHour > 0 && operationHour.startMinute == -1 ? 0 : operationHour.startMinute));
            }
        } else if (operationHour.hasEndOnly()) {
            time = context.getString(R.string.until__STRING_,
                    context.getString(R.string.towDigitPattern, operationHour.endHour)
                            + ":"
                            + context.getString(R.string.towDigitPattern, operationHour.endHour > 0 && operationHour.endMinute == -1 ? 0 : operationHour.endMinute));
        } else {
            // In the full-span branch, any minute of 0 or below is formatted as 0, whatever the
            // hour.
            time = context.getString(R.string.from_STRING_to_STRING,
                    context.getString(R.string.towDigitPattern, operationHour.startHour)
                            + ":"
                            + context.getString(R.string.towDigitPattern, operationHour.startMinute <= 0 ? 0 : operationHour.startMinute),
                    context.getString(R.string.towDigitPattern, operationHour.endHour)
                            + ":"
                            + context.getString(R.string.towDigitPattern, operationHour.endMinute <= 0 ? 0 : operationHour.endMinute));
        }
        // Colour is applied only to non-blank text, so an empty result stays empty.
        if (!CommonUtils.isBlank(time)) {
            return applyTextColor(time, context);
        }
        return time;
    }

    public static String applyTextColor(String content, Context context) {
        // Masking with 0xFFFFFF drops the alpha byte of the ARGB colour int, so %06X gives
        // "#RRGGBB". For example, 0xFF336699 becomes "#336699".
        String foregroundColor = String.format("#%06X", 0xFFFFFF & AppUtils.getColor(context, R.color.TGMainColor));
        return WebHelper.colorText(content, foregroundColor);
    }

    /**
     * Both dates give " from-to:" (or ":<br>" when twoLines is set). Only one date gives " from
     * ..." or " until ..." with no colon. Neither date gives "".
     */
    private static String formatDateRange(Context context, OperationHour operationHour, boolean twoLines) {
        String result = "";
        Date from = operationHour.startDate;
        Date to = operationHour.endDate;
        if (from != null && to != null) {
            DateFormat df = AppUtils.getDateFormat(context);
            result = context.getString(R.string.STRING_to_STRING, df.format(from), df.format(to));
            if (twoLines) {
                result += ":<br>";
            } else {
                result += ":";
            }
            result = " " + result;
        } else if (from != null) {
            DateFormat df = AppUtils.getDateFormat(context);
            result = " " + context.getString(R.string.from__STRING_, df.format(from));
        } else if (to != null) {
            DateFormat df = AppUtils.getDateFormat(context);
            result = " " + context.getString(R.string.until__STRING_, df.format(to));
        }
        return result;
    }

    /**
     * Monday to Sunday, Monday to Friday and Saturday to Sunday become named phrases, and the loop
     * stops at the first of these, so later runs are not appended. Other runs are joined as "A-B,
     * C-D": a comma is added after each, a space before every run but the first, and the final
     * comma is then removed.
     */
    private static String formatDaySelection(Context context, DaySelection ds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = ds.ranges.size(); i < size; i++) {
            int[] ints = ds.ranges.get(i);
            if (ints[0] == R.string.Mon && ints[1] == R.string.Sun) {
                sb.append(context.getString(R.string.every_day));
                break;
            } else if (ints[0] == R.string.Mon && ints[1] == R.string.Fri) {
                sb.append(context.getString(R.string.weekdays));
                break;
            } else if (ints[0] == R.string.Sat && ints[1] == R.string.Sun) {
                sb.append(context.getString(R.string.on_weekends));
                break;
            } else {
                if (i > 0)
                    sb.append(" ");
                sb.append(context.getString(R.string.STRING_TIRET_STRING, context.getString(ints[0]), context
                        .getString(ints[1])));
                sb.append(",");
            }
        }
        int len = sb.length();
        if (len > 0) {
            if (sb.charAt(len - 1) == ',') {
                sb.deleteCharAt(len - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Returns just the Open label in two cases: all four start and end fields are 0 (open around
     * the clock), or both hours are -1. Otherwise it returns the every-day label followed by
     * formatTimes.
     */
    private static String formatDailyHours(Context context, OperationHour operationHour) {
        if ((operationHour.endHour != -1 && operationHour.startHour != -1)
                && (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0 && operationHour.startMinute == 0)) {//day open 24h
            return context.getString(R.string.Open);
        } else if (operationHour.endHour == -1 && operationHour.startHour == -1) {//oppened
            return context.getString(R.string.Open);
        }
        return context.getString(R.string.every_day) + " " + formatTimes(context, operationHour);
    }


    /**
     * Scans Monday to Sunday, with envi holding the first and till the last open day of the
     * current run. A closed day flushes the run: one day goes to singleDays and two or more go to
     * ranges as [first, last]. Sunday flushes a run that is still open, since no closed day
     * follows it. Runs do not wrap from Sunday to Monday. Example: flags 1,1,1,0,1,0,1 give ranges
     * [Mon,Wed] and singleDays [Fri, Sun].
     */
    private static DaySelection groupDays(int[] week) {
        DaySelection result = new DaySelection();

        int envi = -1;
        int till = -1;
        for (int i = 0; i < 7; i++) {
            if (week[i] == 1) {
                if (envi == -1) {
                    envi = dayNameIds[i];
                    // On this branch a run has just started, so till is -1 and a Sunday reached
                    // here always becomes a single day.
                    if (i == 6) {
                        // handle last day if we are on 6 and we have at least one open day
                        if (envi != -1 && till != -1) {
                            result.ranges.add(new int[]{envi, till});
                        } else if (envi != -1) {
                            result.singleDays.add(envi);
                        }
                    }
                } else {
                    till = dayNameIds[i];
                    if (i == 6) {
                        //handle last day non closed
                        if (envi != -1 && till != -1) {
                            result.ranges.add(new int[]{envi, till});
                        } else if (envi != -1) {
                            result.singleDays.add(envi);
                        }
                    }
                }
            } else {
                if (envi != -1 && till != -1)
                    result.ranges.add(new int[]{envi, till});
                else if (envi != -1)
                    result.singleDays.add(envi);
                till = -1;
                envi = -1;
            }
        }
        return result;
    }

    /**
     * Holds the output of groupDays in Monday-to-Sunday order. ranges holds [start id, end id]
     * pairs for runs of two or more days, and singleDays holds the ids of isolated open days.
     */
    static final class DaySelection {
        final ArrayList<int[]> ranges = new ArrayList<int[]>();
        final ArrayList<Integer> singleDays = new ArrayList<Integer>();
    }
}
