package com.velbevik.date;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * Checks if two dates are on the same day ignoring time.
     *
     * @return true if dates on the sama day false otherwise
     */
    public static boolean isSameDay(final Date _date1, final Date _date2) {
        if (_date1 == null || _date2 == null) {
            return false;
        }
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(_date1);
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(_date2);
        // getInstance never returns null, so this branch cannot be taken.
        if (cal1 == null || cal2 == null) {
            return false;
        }
        // Day of year only matches within the same year, so the era and year check comes first.
        // Both dates are read in the default time zone.
        return isSameYear(cal1, cal2) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True if both calendars are not null and have the same era and year.
     */
    public static boolean isSameYear(final Calendar cal1, final Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }
}
