package com.velbevik.view.fragment.dialog;

import org.mapsforge.a.a.a_2;

/**
 * The rows of the city list: the physical cities and the guide's city areas that
 * BoundingBox.cityItems builds, and that MapStateSaver turns into the selected city and map position.
 */
public final class CityListDialog {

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
