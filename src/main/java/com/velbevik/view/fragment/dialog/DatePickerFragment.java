/*
 * Shows a date picker and reports the chosen date. onCreateDialog takes the start date from the
 * "KY_d" argument or the current time, stores it in year, month and day, and builds a
 * MinMaxDatePickerDialog. That dialog is limited by the optional "minDate" and "maxDate"
 * arguments. onDateSet stores the picked date and passes its millisecond value, with the
 * "KY_IS_FIRST_DAY" flag, to the parent fragment or else to the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.lybianspider.guide.libya.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerFragment extends LocationFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateChosenListener {
        public void onDateChosen(long timeMillis, boolean isFirstDay);
    }

    protected int year;

    protected int month;

    protected int day;

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires the arguments to be set. A missing "KY_d" gives -1, which is replaced by the
        // current time, so the picker then opens on today.
        long msDate = getArguments().getLong("KY_d", -1);

        if (msDate == -1)
            msDate = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

        final Calendar c = Calendar.getInstance();

        // Only values of 0 or 1 reach the else branch and open the picker on tomorrow. For
        // example, "KY_d" set to 0 shows the day after the current date.
        if (msDate > 1) {
            c.setTimeInMillis(msDate);
        }
        else {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Calendar months are zero-based, so January is stored as 0, which is the form
        // DatePickerDialog expects.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new MinMaxDatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        if (getParentFragment() instanceof OnDateChosenListener) {
            ((OnDateChosenListener) getParentFragment()).onDateChosen(getSelectedTimeMillis(),
                    getArguments().getBoolean("KY_IS_FIRST_DAY"));
        }
        else if (getActivity() instanceof OnDateChosenListener) {
            ((OnDateChosenListener) getActivity()).onDateChosen(getSelectedTimeMillis(),
                    getArguments().getBoolean("KY_IS_FIRST_DAY"));
        }
    }

    /**
     * Starts from the current time and replaces only year, month and day. The result therefore
     * keeps the current time of day in the default time zone.
     */
    private long getSelectedTimeMillis() {

        Calendar c = Calendar.getInstance();

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        return c.getTimeInMillis();
    }

    public final class MinMaxDatePickerDialog extends DatePickerDialog {

        boolean autoValidate = false;

        public MinMaxDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                int dayOfMonth) {

            super(context, R.style.Theme_datePiker, callBack, year, monthOfYear, dayOfMonth);

            Bundle arg = getArguments();

            if (arg != null)
            {
                // getLong returns 0 for an absent key, so a limit is only applied when a positive
                // value was passed.
                long minDate = arg.getLong("minDate");
                if (minDate > 0) {
                    getDatePicker().setMinDate(minDate);
                }

                long maxDate = arg.getLong("maxDate");
                if (maxDate > 0) {
                    getDatePicker().setMaxDate(maxDate);
                }
            }

            if (autoValidate && (arg != null) && arg.getBoolean("auto_validate")) {
                setOnShowListener(new OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        MinMaxDatePickerDialog.this.getButton(DatePickerDialog.BUTTON_POSITIVE).setVisibility(
                                View.GONE);
                        MinMaxDatePickerDialog.this.getButton(DatePickerDialog.BUTTON_NEGATIVE).setVisibility(
                                View.GONE);
                    }
                });

            }

        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            if (autoValidate && (getArguments() != null) && getArguments().getBoolean("auto_validate")) {

                DatePickerFragment.this.onDateSet(view, year, month, day);
            }
        }
    }

    /**
     * Returns false, and location results are ignored, since the picker does not use location.
     */
    @Override
    public final boolean isReceiverEnabled() {

        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int errorCode, Location location) {
    }

}
