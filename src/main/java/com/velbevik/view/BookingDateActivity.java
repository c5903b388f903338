/*
 * Lets the user pick check-in and check-out dates for a place and then opens its booking link with
 * those dates. startBackgroundServices fills the date fragment from the stored CHECKING and
 * CHECKOUT values and sets up the next button. The button's handler, onNextClicked, checks the
 * order of the dates and the network before opening the link.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.component.calendar.TowDateFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BookingDateActivity extends BaseMtripActivity {
    @Override
    public final void handleBackButton() {
        finish();
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_booking_date);

        final String link = getIntent().getStringExtra("LINK_KEY");
        TowDateFragment dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        findViewById(R.id.nextBtn).setOnClickListener(new OnNextClickListener(this, dateFragment, link));
        // A missing stored time defaults to -1 and is passed to the fragment unchanged.
        dateFragment.showDates(getPrefs().getLong("CHECKING", -1L), getPrefs().getLong("CHECKOUT", -1L), true, getApplicationContext());
        ((TextView) findViewById(R.id.poiNameTv)).setText(getIntent().getStringExtra("facebook-session"));
    }

    static void onNextClicked(BookingDateActivity activity, TowDateFragment dateFragment, String link) {
        // Formats with the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        long checkIn = dateFragment.getCheckInTime();
        long checkOut = dateFragment.getCheckOutTime();
        // both dates are compared at the same time of day
        Calendar arrival = Calendar.getInstance();
        arrival.setTimeInMillis(checkIn);
        // Each pick's time of day is overwritten, so a check-out on an earlier calendar day than
        // the check-in is rejected with a toast.
        arrival.set(Calendar.HOUR_OF_DAY, 1);
        arrival.set(Calendar.MINUTE, 1);
        arrival.set(Calendar.SECOND, 1);
        Calendar departure = Calendar.getInstance();
        departure.setTimeInMillis(checkOut);
        departure.set(Calendar.HOUR_OF_DAY, 1);
        departure.set(Calendar.MINUTE, 1);
        departure.set(Calendar.SECOND, 1);
        if (arrival.after(departure)) {
            GuideUtils.showShortToastById(activity, R.string.Your_departure_date_must_be_after_your_arrival_date);
            return;
        }
        // Nothing opens without a network; ensureNetwork is given the message to use in that case.
        if (activity.ensureNetwork(R.string.No_network_is_detected)) {
            // The dates are joined to link with "&" as extra query parameters, and the picked
            // times, not the adjusted calendars, are formatted as yyyy-MM-dd.
            AppNavigator.openWebUrlDialog(-1, activity, link + "&checkin=" + format.format(checkIn) + "&checkout=" + format.format(checkOut), "", -1, false);
        }
    }
}
