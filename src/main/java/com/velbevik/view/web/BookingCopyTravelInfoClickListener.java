/*
 * Click listener that forwards a tap to the booking activity's showCopyTravelInfo. The activity
 * supplies the details.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The copy-travel-info button: shows the travel details to copy into the booking form.
 */
final class BookingCopyTravelInfoClickListener implements View.OnClickListener {

    private final BookingActivity activity;

    BookingCopyTravelInfoClickListener(BookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showCopyTravelInfo();
    }
}
