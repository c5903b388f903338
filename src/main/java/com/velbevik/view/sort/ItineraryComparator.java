/*
 * Orders POIs with nulls last and POIs with active2 set first. Next comes visit date, ascending,
 * with undated POIs before dated ones, and finally name.
 */
package com.velbevik.view.sort;

import com.velbevik.model.Poi;

import java.util.Comparator;
import java.util.Date;

public final class ItineraryComparator implements Comparator {
    @Override
    public final int compare(final Object o1, final Object o2) {
        final Poi first = (Poi) o1;
        final Poi second = (Poi) o2;
        if (first == null && second == null) {
            return 0;
        }
        if (second == null) {
            return -1;
        }
        if (first == null) {
            return 1;
        }
        if (first.active2 && !second.active2) {
            return -1;
        }
        if (!first.active2 && second.active2) {
            return 1;
        }
        // Two undated POIs return 0 here without their names being compared.
        if (first.visitDate == null && second.visitDate == null) {
            return 0;
        }
        final Date firstDate = first.visitDate;
        if (firstDate == null) {
            return -1;
        }
        final Date secondDate = second.visitDate;
        if (secondDate == null) {
            return 1;
        }
        // For example, visit dates on day 1 and day 2 make after false and before true, so the
        // result is -1. Equal dates fall through to the name comparison.
        if (firstDate.after(secondDate)) {
            return 1;
        }
        if (first.visitDate.before(second.visitDate)) {
            return -1;
        }
        return first.name.compareTo(second.name);
    }
}
