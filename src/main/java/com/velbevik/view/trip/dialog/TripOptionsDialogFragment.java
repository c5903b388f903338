/*
 * Option list for the trip with three fixed entries, for loading, saving and sharing an itinerary,
 * built in loadItems without any DAO access. open dismisses any copy under the class-name tag, and
 * getResultCode gives the superclass the code 90.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.Arrays;
import java.util.List;

public class TripOptionsDialogFragment extends AsyncListDialogFragment {

    public static void open(final FragmentManager fm) {
        dismissByTag(fm, TripOptionsDialogFragment.class.toString());

        TripOptionsDialogFragment fragment = new TripOptionsDialogFragment();
        fragment.setArguments(new Bundle());
        fragment.show(fm, TripOptionsDialogFragment.class.toString());
    }

    @Override
    protected final int getResultCode() {
        return 90;
    }

    @Override
    protected final List<MarkerInfo> loadItems() {
        // Each entry pairs a one-character string with a localized label and a distinct numeric
        // id, and Arrays.asList returns a fixed-size list.
        return Arrays.asList(
                new MarkerInfo(
                        "\u00ca",
                        getString(R.string.Load_an_itinerary),
                        12111111),
                new MarkerInfo(
                        "\u00c1",
                        getString(R.string.Save_your_itinerary),
                        12111112),
                new MarkerInfo(
                        "\u00c2",
                        getString(R.string.Share_your_itinerary),
                        12111113));
    }
}
