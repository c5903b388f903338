/*
 * Works out, off the UI thread, whether the fragment's POI is closed today, closed tomorrow or
 * open on both days, and publishes that result. It then publishes the POI's top tour POIs. Unless
 * the fragment's poiMode is 151000, it also publishes the POI's top coupon POIs when there are
 * any. Each publish goes through onProgressUpdate to BasePoiFragment.updateOpeningHours, together
 * with the task's day number. The fragment's loading flag is true from onPreExecute until
 * onPostExecute. The background result is always false; all output reaches the fragment through
 * progress updates.
 */
package com.velbevik.view.fragment.poi;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.loader.CustomAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Async task that publishes whether the POI is closed today or tomorrow,
 * the POI's top tours and, unless the fragment is in mode 151000, its
 * top coupons.
 */
final class OpeningHoursTask extends CustomAsyncTask {

    /**
     * Background, i.e. off-UI-thread, portion of the handler.
     */
    @Override
    protected final Object doInBackground2() {
        return computeHoursStatus();
    }

    private Boolean computeHoursStatus() {
        getClass().getName();
        final EmptyHolder emptyHolder = new EmptyHolder();
        try {
            // Detach and cancel state are checked again before every publish and database read.
            // The fragment can be detached, or the task cancelled, while the preceding reads run.
            if (fragment.isActivityUnavailable() || isCancelled()) {
                return false;
            }
            boolean open;
            // The same Calendar instance, set to the current moment, is moved one day ahead below
            // for the tomorrow check.
            final Calendar now = Calendar.getInstance();
            open = fragment.poi.isOpenOn(now.getTime(), fragment.getDatabase());
            if (!open) {
                if (fragment.isActivityUnavailable() || isCancelled()) {
                    return false;
                }

                // Progress 1119 carries a flag, a color and a label; here they are true, the
                // closed-today color and the closed-today text. Tomorrow is then not checked.
                publishProgress(1119, true,
                        AppUtils.getColorCompat(fragment.getActivity().getApplicationContext(), R.color.closedTodayColor),
                        fragment.getString(R.string.___CLOSED_TODAY));
            } else {
                if (fragment.isActivityUnavailable() || isCancelled()) {
                    return false;
                }

                // find out whether POI will be closed tomorrow
                now.add(Calendar.DATE, 1);
                open = fragment.poi.isOpenOn(now.getTime(), fragment.getDatabase());
                if (!open) {
                    if (fragment.isActivityUnavailable() || isCancelled()) {
                        return false;
                    }

                    publishProgress(1119, true,
                            AppUtils.getColorCompat(fragment.getActivity().getApplicationContext(), R.color.closedTomorrowColor),
                            fragment.getString(R.string.___CLOSED_TOMORROW));
                } else {
                    // POI is open today and tomorrow
                    if (fragment.isActivityUnavailable() || isCancelled()) {
                        return false;
                    }

                    // When the POI is open on both days, 1119 is published with false, -1 and
                    // null, so the opening-hours update receives no color and no text.
                    publishProgress(1119,
                            false, -1, null);
                }
            }

            Integer.valueOf(dayNumber);
            if (fragment.isActivityUnavailable() || isCancelled()) {
                return false;
            }
            // Progress 1117 carries the top tour POIs loaded for the POI's mtripId.
            publishProgress(1117, Poi.loadTopTourPois(fragment.getDatabase(), fragment.poi.mtripId));

            if (fragment.isActivityUnavailable() || isCancelled()) {
                return false;
            }

            if (fragment.poiMode != 151000) {
                Integer.valueOf(dayNumber);
                final ArrayList<Poi> offers =
                        Poi.loadTopCouponPois(fragment.getDatabase(),
                                fragment.poi.mtripId);
                if (fragment.isActivityUnavailable() || isCancelled()) {
                    return false;
                }
                // An empty coupon list publishes nothing. Otherwise 121212 carries the whole list
                // plus the rangeType of its first entry.
                if (!offers.isEmpty()) {
                    final Poi firstOffer = offers.get(0);
                    final String rangeTag = firstOffer.rangeType;

                    publishProgress(121212, offers, rangeTag);
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining steps; updates that were already published are
            // still delivered.
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Foreground/UI portion of the handler.
     *
     * @param results Returned results.
     */
    @Override
    protected final void onProgressUpdate(Object[] results) {
        // Progress updates still queued when the task is cancelled are dropped here.
        if (isCancelled()) {
            return;
        }
        BasePoiFragment.updateOpeningHours(fragment, results, dayNumber);
    }

    /**
     * Foreground/UI preparation portion of the handler.
     */
    @Override
    protected final void onPreExecute() {
        fragment.loading = true;
    }

    /**
     * Foreground/UI post-completion portion of the handler.
     *
     * @param result Result of background processing.
     */
    @Override
    protected final void onPostExecute(Object result) {
        fragment.loading = false;
    }

    /**
     * The fragment whose layout is updated.
     */
    final BasePoiFragment fragment;
    final int dayNumber;
    OpeningHoursTask(BasePoiFragment newFragment, int dayNo) {
        fragment = newFragment;
        dayNumber = dayNo;
    }
}
