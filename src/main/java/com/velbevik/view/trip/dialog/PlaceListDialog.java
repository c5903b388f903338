/*
 * Builds the list for a city-area chooser dialog: one entry per stored city area, then a
 * private-place entry, then a favorites entry. open first dismisses by the class-name tag and then
 * shows the new dialog under that same tag. The result code comes from the "type" argument that
 * open stores.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.view.datepicker.TitleEditor;
import com.velbevik.view.detail.MarkerInfo;

import java.util.ArrayList;
import java.util.List;

public class PlaceListDialog extends CityAreaDialogFragment implements TitleEditor.TitleEditListener {

    public static void open(FragmentManager fm) {
        PlaceListDialog.dismissByTag(fm, PlaceListDialog.class.toString());
        PlaceListDialog dialog = new PlaceListDialog();
        Bundle extras = new Bundle();
        extras.putInt("type", 1043240);
        dialog.setArguments(extras);
        dialog.show(fm, PlaceListDialog.class.toString());
    }

    @Override
    protected List<MarkerInfo> loadItems() {
        List<MarkerInfo> markerInfos = new ArrayList<MarkerInfo>();
        boolean selectedDefaultItinerary = false;
        for (CityAreaModel area : CityAreaModel.loadCityAreas(getDaoService())) {
            markerInfos.add(new MarkerInfo(true, area, true));
            // Reassigned on every pass, so after the loop it holds the last area's isDefault, or
            // false when there are no areas.
            selectedDefaultItinerary = area.isDefault;
        }
        markerInfos.add(new MarkerInfo("=", getString(R.string.Private_Place), 12111112));
        if (!selectedDefaultItinerary && markerInfos.size() <= 0) {
            selectedDefaultItinerary = Poi.hasFavoritePois(getDaoService());
        }
        // The flag is passed as the favorites entry's fourth argument.
        markerInfos.add(new MarkerInfo("9", getString(R.string.Favorites), 12111113, selectedDefaultItinerary));
        return markerInfos;
    }

    @Override
    protected int getResultCode() {
        // open stores 1043240 under "type", so that value is returned. Bundle.getInt yields 0 for
        // a missing key, so only null arguments or a stored -1 fall back to the parent's code.
        Bundle extras = getArguments();
        if (extras != null) {
            int resultCode = extras.getInt("type");
            if (resultCode != -1) {
                return resultCode;
            }
        }
        return super.getResultCode();
    }

    @Override
    public void onTitleChanged() {
    }

}
