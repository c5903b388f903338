/*
 * Defines the listener contract for trip date picks and a launcher that writes a POI id into app
 * settings before opening AddToTripDialog, so that dialog can read the id back under the same key.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v4.app.FragmentManager;

import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;

/**
 * Trip date choice: screens that let the user pick the trip's start, end and current day
 * receive the picked day ids through DateSelectionListener.
 */
public final class DateSelectionDialog {

    private DateSelectionDialog() {
    }

    /**
     * Asks for the trip dates of a POI through the add-to-trip dialog, which reads the POI id from
     * the setting "id_poi_key_of_br_" + its class name + "_" + the app name.
     */
    public static void showForPoi(FragmentManager fm, int poiId) {
        AppSettings settings = AppSettings.getInstance(null);
        // AppSettings.getInstance(null) can return null; the id is then not written, but the
        // dialog still opens.
        if (settings != null) {
            settings.setInt("id_poi_key_of_br_" + AddToTripDialog.class.getName() + "_" + AppSession.getAppName(), poiId);
        }
        // The setting is written before show21 so the id is in place when the dialog reads it.
        AddToTripDialog.show21(fm);
    }

    public interface DateSelectionListener {
        void onDatesSelected(int startDateId, int endDateId, int currentDateId);
    }
}
