package com.velbevik.view.datepicker;

/**
 * Hears the day shown by a date strip (DatePickerView, TripDateFragment, JournalDateFragment).
 * Positions count from 0.
 */
public interface DateChangeListener {

    /**
     * The shown day changed, by a button or by selectPosition.
     */
    void onDateChanged(int position);

    /**
     * The user stepped back to the previous day.
     */
    void onDateSettled(int position);

    /**
     * The user stepped on to the next day.
     */
    void onDateSwipedBack(int position);
}
