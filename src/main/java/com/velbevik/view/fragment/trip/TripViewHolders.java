/*
 * Groups the row holders of the trip day lists in a class that cannot be instantiated.
 * DayViewHolder is the shared base, and its public fields carry the last bound visit from binding
 * to the click.
 */
package com.velbevik.view.fragment.trip;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holders shared by the trip day lists.
 */
public final class TripViewHolders {

    /**
     * Private, so the class serves only as a container for its nested holders.
     */
    private TripViewHolders() {
    }

    /**
     * Base holder of a row of a trip day: the values of the visit bound last, which the row's
     * click handler reads. Subclasses bind them from the cursor and handle the clicks.
     */
    public abstract static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /** Visit id (the row's _id); -2 and negative ids mark rows that open nothing. */
        public int id = -2;
        /** The row's ZIDMTRIP column: the place's subject, handed to the visit dialog. */
        public int isPast;
        /** The row's ZVIS_ZPOSITION column, handed to the visit dialog as the row position. */
        public int dayCount;
        /** One-based day number of the visit. */
        public int dayNumber;
        /** Period type id of the visit (PlaceCategory). */
        public int dayPeriod;
        /** True when the row is the day's starting point. */
        public boolean isHighlighted;
        /** True when the place has valid coordinates, so a walking time can be shown. */
        public boolean isToday;
        /** Order of the visit in the shown list. */
        public int position;
        /** Shows the municipality before the city area when set. */
        protected boolean municipalityFirst;

        /**
         * Only hands the row view to RecyclerView.ViewHolder. It does not set this holder as the
         * row's click listener, so a subclass must do that for onClick to run.
         */
        public DayViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
