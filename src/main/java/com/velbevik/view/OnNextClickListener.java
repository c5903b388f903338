/*
 * Keeps the booking activity, its date fragment and the booking link from construction, and on
 * every click hands all three to the static BookingDateActivity.onNextClicked; the clicked view is
 * not used.
 */
package com.velbevik.view;

import android.view.View;

import com.velbevik.view.component.calendar.TowDateFragment;

/**
 * The "next" button of the booking date screen: checks the picked dates and opens the booking
 * link for them (BookingDateActivity.onNextClicked).
 */
final class OnNextClickListener implements View.OnClickListener {

    private final BookingDateActivity activity;
    private final TowDateFragment dateFragment;
    private final String link;

    OnNextClickListener(BookingDateActivity activity, TowDateFragment dateFragment, String link) {
        this.activity = activity;
        this.dateFragment = dateFragment;
        this.link = link;
    }

    @Override
    public final void onClick(View v) {
        BookingDateActivity.onNextClicked(activity, dateFragment, link);
    }
}
