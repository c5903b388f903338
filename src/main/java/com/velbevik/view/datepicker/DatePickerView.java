/*
 * Keeps one position over the main trip's days and mirrors it into two labels and two step
 * buttons. The constructor gets the main trip through the DAO, builds one GMT date per day, picks
 * and clamps the start position, wires the buttons and draws. Every later change goes through
 * clamp, updates position and redraws with show. When the position really moved, it calls the
 * listener: onDateChanged for any move, plus onDateSettled after a step back or onDateSwipedBack
 * after a step forward.
 */
package com.velbevik.view.datepicker;

import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day strip over the days of the main trip, bound to the views of a layout: R.id.dateTV (day of
 * month, or the day number for a trip without dates), R.id.dayNumberTV (weekday, or "Day") and
 * the R.id.previousDateBtn / R.id.nextDateBtn buttons. Positions count from 0; with the
 * no-selection entry the strip starts before the first day and getSelectedIndex gives -1 there.
 */
public class DatePickerView {

    /**
     * Hears the strip's changes; the same calls as the package's DateChangeListener.
     */
    public interface DateChangeListener extends com.velbevik.view.datepicker.DateChangeListener {
    }

    /**
     * Typed as the package interface, so both it and the nested one are accepted.
     */
    private final com.velbevik.view.datepicker.DateChangeListener listener;
    private final boolean withNoSelection;
    private final TextView dateText;
    private final TextView dayText;
    private final View previousButton;
    private final View nextButton;
    /** One entry per trip day; null when the trip has no dates. */
    private final ArrayList<Date> days = new ArrayList<Date>();
    /**
     * At least 1, even without a trip, so the strip always has a day 0 and clamp has an upper
     * bound.
     */
    private int dayCount;
    /** -1 stands for the no-selection entry. */
    private int position;

    /**
     * @param withNoSelection    adds an entry before the first day that selects no day
     * @param startOnCurrentDay  starts on the trip's current day instead of the first entry
     */
    public DatePickerView(View root, MtripDao dao, com.velbevik.view.datepicker.DateChangeListener listener,
                          boolean withNoSelection, boolean startOnCurrentDay) {
        this.listener = listener;
        this.withNoSelection = withNoSelection;
        this.dateText = (TextView) root.findViewById(R.id.dateTV);
        this.dayText = (TextView) root.findViewById(R.id.dayNumberTV);
        this.previousButton = root.findViewById(R.id.previousDateBtn);
        this.nextButton = root.findViewById(R.id.nextDateBtn);

        Trip trip = dao == null ? null : Trip.getMainTrip(dao);
        loadDays(trip);
        int start = withNoSelection ? -1 : 0;
        if (startOnCurrentDay && trip != null) {
            start = trip.currentDayNumber - 1;
        }
        // Clamping needs dayCount, so it runs after loadDays. currentDayNumber counts from 1: day
        // 3 gives position 2, and day 9 of a 5-day trip is clamped to 4.
        this.position = clamp(start);

        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    movePrevious();
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveNext();
                }
            });
        }
        show();
    }

    private void loadDays(Trip trip) {
        days.clear();
        dayCount = trip == null ? 1 : Math.max(1, (int) trip.getDayCount());
        if (trip == null || !trip.hasDates()) {
            return;
        }
        // Days are stepped in GMT, which has no clock shifts, so each added calendar day moves
        // exactly one whole day from the start instant.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(trip.getStartDate());
        for (int i = 0; i < dayCount; i++) {
            days.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
    }

    private int clamp(int value) {
        int min = withNoSelection ? -1 : 0;
        // Example with 5 days and the no-selection entry: 7 gives 4 and -3 gives -1. Without the
        // entry, -3 gives 0.
        return Math.max(min, Math.min(dayCount - 1, value));
    }

    /**
     * Selected day from 0, or -1 on the no-selection entry.
     */
    public int getSelectedIndex() {
        return position;
    }

    public boolean hasSelection() {
        return position >= 0;
    }

    /**
     * Date of the selected day, or null without a selection or for a trip without dates.
     */
    public Date getSelectedDate() {
        return position >= 0 && position < days.size() ? days.get(position) : null;
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * Shows the day at the position (clamped) and tells the listener.
     */
    public void setSelectedIndex(int index) {
        int newPosition = clamp(index);
        boolean changed = newPosition != position;
        position = newPosition;
        // The view is redrawn even when nothing changed, but the listener hears only a real move.
        show();
        if (changed && listener != null) {
            listener.onDateChanged(position);
        }
    }

    public void movePrevious() {
        int newPosition = clamp(position - 1);
        // At either end the step clamps back to the same position and is dropped without notifying
        // the listener.
        if (newPosition == position) {
            return;
        }
        position = newPosition;
        show();
        if (listener != null) {
            // onDateChanged always comes first, then the direction callback.
            listener.onDateChanged(position);
            listener.onDateSettled(position);
        }
    }

    public void moveNext() {
        int newPosition = clamp(position + 1);
        if (newPosition == position) {
            return;
        }
        position = newPosition;
        show();
        if (listener != null) {
            listener.onDateChanged(position);
            listener.onDateSwipedBack(position);
        }
    }

    private void show() {
        Locale locale = Locale.getDefault();
        if (position < 0) {
            setText(dateText, "-");
            setText(dayText, "");
        } else if (position < days.size()) {
            Date date = days.get(position);
            setText(dateText, format("dd", date, locale));
            setText(dayText, format("EEE", date, locale).toUpperCase(locale));
        } else {
            // A trip without dates has no entries in days, so the 0-based position is shown as a
            // 1-based day number with the Day label.
            setText(dateText, String.valueOf(position + 1));
            setText(dayText, dateText == null ? "" : dateText.getContext().getString(R.string.Day));
        }
        int min = withNoSelection ? -1 : 0;
        if (previousButton != null) {
            // The previous button stays usable down to the no-selection entry, -1, when it exists,
            // and otherwise down to 0.
            previousButton.setEnabled(position > min);
        }
        if (nextButton != null) {
            nextButton.setEnabled(position < dayCount - 1);
        }
    }

    private static String format(String pattern, Date date, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // The days are built in GMT, so they are shown in GMT as well.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static void setText(TextView view, String text) {
        // findViewById returns null for a missing id, so absent labels are skipped.
        if (view != null) {
            view.setText(text);
        }
    }
}
