package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.detail.MarkerInfo;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.a.a.a_2;

/**
 * The city list: the guide's cities or city areas, as its filter has them, that
 * BoundingBox.cityItems builds. A pick is reported with result code 1040 and the city's id.
 */
public final class CityListDialog extends AsyncListDialogFragment {

    public static void showDialog(FragmentManager fm) {
        dismissByTag(fm, CityListDialog.class.toString());
        CityListDialog dialog = new CityListDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, CityListDialog.class.toString());
    }

    @Override
    protected List<MarkerInfo> loadItems() {
        List<MarkerInfo> items = new ArrayList<>();
        for (CityItem city : BoundingBox.cityItems(false, false, getDaoService())) {
            items.add(new MarkerInfo("", city.title, city.id));
        }
        return items;
    }

    @Override
    protected int getResultCode() {
        return 1040;
    }

    public static final class CityItem {
        public final boolean topTen;
        public final String title;
        public final int id;
        public final int sortOrder;
        /** The guide row that is current (a free V4 guide): selecting it selects no other city. */
        public final boolean downloaded;
        public final boolean city;
        public final boolean guide;
        public final a_2 location;
        /** The map zoom level for the city. */
        public final int rank2;

        public CityItem(boolean topTen, String title, int id, int sortOrder, boolean downloaded,
                        boolean city, boolean guide, a_2 location, int rank2) {
            this.topTen = topTen;
            this.title = title;
            this.id = id;
            this.sortOrder = sortOrder;
            this.downloaded = downloaded;
            this.city = city;
            this.guide = guide;
            this.location = location;
            this.rank2 = rank2;
        }
    }
}
