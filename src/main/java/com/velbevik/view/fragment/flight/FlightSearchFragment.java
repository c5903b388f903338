/*
 * Flight search form. Its text watchers and date picker call updateValidation, which passes
 * isComplete to the parent FlightActionView's Search button. FlightSearchCallback reads the
 * getters and toggles the inputs with setInputEnabled. Only the chosen day is saved in
 * onSaveInstanceState. onPickerCancelled tells the activity, then asks the parent to close the
 * dialog.
 */
package com.velbevik.view.fragment.flight;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The flight search form of FlightSearchDialog: airline code, flight number and departure day.
 * The host's Search button is enabled once the three are given; FlightSearchCallback runs the
 * search. A flight created from a result closes the search (FlightPickerListener).
 */
public class FlightSearchFragment extends BaseMtripFragment implements FlightListFragment.FlightPickerListener {

    /**
     * These are package-private for the callback; a null carrierField means the view is not
     * created yet.
     */
    EditText carrierField;
    EditText flightNumberField;
    private TextView dateView;
    /**
     * Null until a day is picked or restored; isComplete requires it.
     */
    private Calendar departureDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        carrierField = (EditText) view.findViewById(R.id.carrierET);
        flightNumberField = (EditText) view.findViewById(R.id.flightNumberET);
        dateView = (TextView) view.findViewById(R.id.flightDateTV);
        // Only a positive saved value restores the day; an absent key reads as -1 and leaves it
        // unset.
        if (savedInstanceState != null && savedInstanceState.getLong("departureDay", -1) > 0) {
            departureDay = Calendar.getInstance();
            departureDay.setTimeInMillis(savedInstanceState.getLong("departureDay"));
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the Search button follows the fields as the user
                // types.
                updateValidation();
            }
        };
        carrierField.addTextChangedListener(watcher);
        flightNumberField.addTextChangedListener(watcher);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the parent set its Search button's state once this child is attached.
        if (getParentFragment() instanceof FlightActionView) {
            ((FlightActionView) getParentFragment()).refreshValidation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (departureDay != null) {
            // Stored as epoch millis, and only when a day has been chosen.
            outState.putLong("departureDay", departureDay.getTimeInMillis());
        }
    }

    private void pickDate() {
        // The picker opens on the chosen day, or on today when none is chosen.
        Calendar shown = departureDay != null ? departureDay : Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                departureDay = Calendar.getInstance();
                // clear zeroes the time fields so the day starts at local midnight; the picker's
                // zero-based month is passed straight to set.
                departureDay.clear();
                departureDay.set(year, month, dayOfMonth);
                refreshDateLayout();
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Shows the chosen departure day and re-evaluates the host's Search button. */
    public final void refreshDateLayout() {
        // Before the view exists this returns early, so neither the label nor the validation is
        // updated.
        if (dateView == null) {
            return;
        }
        if (departureDay == null) {
            dateView.setText(R.string.Date);
        } else {
            // The medium date format follows the device locale.
            dateView.setText(DateFormat.getMediumDateFormat(getActivity()).format(departureDay.getTime()));
        }
        updateValidation();
    }

    private void updateValidation() {
        if (getParentFragment() instanceof FlightActionView) {
            ((FlightActionView) getParentFragment()).setValidationEnabled(isComplete());
        }
    }

    final boolean isComplete() {
        // The null check keeps getCarrier from failing before the view exists; the flight number
        // field is bound in the same step.
        return carrierField != null && !CommonUtils.isBlank(getCarrier())
                && !CommonUtils.isBlank(getFlightNumber()) && departureDay != null;
    }

    final String getCarrier() {
        // Trimmed and upper-cased with Locale.US, so " af " becomes "AF" whatever the device
        // locale, with no locale-specific case rules.
        return carrierField.getText().toString().trim().toUpperCase(Locale.US);
    }

    final String getFlightNumber() {
        return flightNumberField.getText().toString().trim();
    }

    /** The departure day as yyyy-MM-dd, or null before one is chosen. */
    final String getDepartureDate() {
        return departureDay == null ? null
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(departureDay.getTime());
    }

    final void setInputEnabled(boolean enabled) {
        // The carrier field stands in for all three views, since they are bound together.
        if (carrierField != null) {
            carrierField.setEnabled(enabled);
            flightNumberField.setEnabled(enabled);
            dateView.setEnabled(enabled);
        }
    }

    /** A flight was added from a search result: the screen is told and the search closes. */
    @Override
    public void onPickerCancelled() {
        // The activity is told first, then the parent closes the dialog; each step is skipped if
        // the type does not match.
        if (getActivity() instanceof FlightSearchDialog.FlightDialogListener) {
            ((FlightSearchDialog.FlightDialogListener) getActivity()).onCancelRequested();
        }
        if (getParentFragment() instanceof FlightActionView) {
            ((FlightActionView) getParentFragment()).dismissDialog();
        }
    }
}
