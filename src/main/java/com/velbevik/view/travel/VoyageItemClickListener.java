/*
 * Click listener that opens the booking page for the Ancillary captured at construction. It passes
 * the stored task and item to BookingPageLoadTask.openBookingPage.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

final class VoyageItemClickListener implements View.OnClickListener
{

    private final BookingPageLoadTask activity;
    /**
     * Fixed item, so each booking row needs its own instance.
     */
    private final Ancillary item;

    public VoyageItemClickListener(final BookingPageLoadTask activity, final Ancillary item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(final View v) {
        BookingPageLoadTask.openBookingPage(this.activity, this.item);
    }

}
