package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.GuideCache;
import com.velbevik.view.detail.MarkerInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Itinerary choice list whose result is delivered with code 1045.
 */
public class ItineraryOptionsDialog extends AsyncListDialogFragment {

    public static void showDialog(FragmentManager fm) {
        ItineraryOptionsDialog.dismissByTag(fm, ItineraryOptionsDialog.class.toString());
        // create a new DialogFragment instance and add relevant data
        final ItineraryOptionsDialog dialog = new ItineraryOptionsDialog();
        // An empty arguments bundle is set even though no values are passed.
        dialog.setArguments(new Bundle());
        // display the dialog
        dialog.show(fm, ItineraryOptionsDialog.class.toString());
    }

    @Override
    protected final int getResultCode() {
        return 1045;
    }

    @Override
    protected final List<MarkerInfo> loadItems() {
        // The automatic fill option is offered only when hasGenius is set; otherwise there is
        // just the one by one option.
        if (GuideCache.get(getActivity().getApplicationContext()).hasGenius) {
            return Arrays.asList(
                new MarkerInfo("=", getString(R.string.Add_places_one_by_one_to_your_itinerary),
                    12111111),
                new MarkerInfo("[", getString(R.string.Fill_your_itinerary_of_visits_automatically),
                    12111112)
            );
        }
        return Arrays.asList(
            new MarkerInfo("=", getString(R.string.Add_places_one_by_one_to_your_itinerary),
                12111111)
        );
    }
}
