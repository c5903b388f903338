/*
 * Click listener that forwards a tap to the booking activity's shareByEmail. The activity builds
 * the message.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The e-mail button: sends the booking page's URL by e-mail.
 */
final class BookingShareEmailClickListener implements View.OnClickListener {

    private final BookingActivity activity;

    BookingShareEmailClickListener(BookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.shareByEmail();
    }
}
