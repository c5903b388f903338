/*
 * A list dialog of cities built on AsyncListDialogFragment. loadItems asks BoundingBox.cityItems
 * for the cities, keeps them in cities and returns one MarkerInfo per city with its title and id,
 * so positions in both lists match. A tap saves the map state for that city on a background
 * thread. Only after that does it let the base class handle the click with result code 1050.
 */
package com.velbevik.view.fragment.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.dao.MtripDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.component.map.MapStateSaver;
import com.velbevik.view.detail.MarkerInfo;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.a.a.a_2;

/**
 * The city list: the guide's cities or city areas, as its filter has them, that
 * BoundingBox.cityItems builds, and that MapStateSaver turns into the selected city and map position.
 * A pick is saved so, then reported with result code 1050 and the city's id.
 */
public final class CityListDialog extends AsyncListDialogFragment {

    /**
     * Filled by loadItems and indexed by list position in onItemClick; empty until the items have
     * loaded.
     */
    private List<CityItem> cities = new ArrayList<>();

    public static void showDialog(FragmentManager fm) {
        // The class's toString is the tag for both dismissByTag and show.
        dismissByTag(fm, CityListDialog.class.toString());
        CityListDialog dialog = new CityListDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, CityListDialog.class.toString());
    }

    @Override
    protected List<MarkerInfo> loadItems() {
        List<MarkerInfo> items = new ArrayList<>();
        // cities is replaced, not appended to, so each load starts fresh.
        cities = BoundingBox.cityItems(false, false, getDaoService());
        for (CityItem city : cities) {
            // The first MarkerInfo argument is left empty; the title and id come from the city.
            items.add(new MarkerInfo("", city.title, city.id));
        }
        return items;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // The city is taken before the task starts, so the task saves the city that was tapped
        // even if cities is reloaded in the meantime.
        final CityItem city = cities.get(position);
        final MtripDao dao = getDaoService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return MapStateSaver.saveMapState(city, dao);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread after the save, whatever its result, so the receiver of
                // result code 1050 finds the state already saved.
                CityListDialog.super.onItemClick(parent, view, position, id);
            }
        }.execute();
    }

    @Override
    protected int getResultCode() {
        return 1050;
    }

    /**
     * An immutable row of the city list as BoundingBox.cityItems fills it; every field is set
     * once, in the constructor.
     */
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
