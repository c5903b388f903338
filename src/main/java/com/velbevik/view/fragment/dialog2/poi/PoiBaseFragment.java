/*
 * Reads the POI dialog's arguments into protected fields in onCreate for subclasses, which choose
 * the query and the target screen. The final overrides send CouponPagerFragment's getSubjectClass
 * and getDataService to the abstract getTargetActivity and createContent. As a result, each call
 * to getDataService builds a new provider from the current field values.
 */
package com.velbevik.view.fragment.dialog2.poi;

import android.os.Bundle;

import com.velbevik.cursors.CursorProvider;
import com.velbevik.view.fragment.poi.CouponPagerFragment;
import com.velbevik.view.fragment.poi.PoiDetailHostFragment;

/**
 * Pager of POI detail pages shown in the POI dialog: the pager, favourite, share and back work of
 * CouponPagerFragment, with the query (createContent) and the screen whose keys it uses
 * (getTargetActivity) chosen by the browse type of the dialog's arguments.
 */
public abstract class PoiBaseFragment extends CouponPagerFragment implements PoiDetailHostFragment {

    /**
     * The dialog mode ("mode_poi_dialog"), which picks the query.
     */
    protected int browseType;
    /**
     * "ID_POI_KEY": the POI the dialog opened on.
     */
    protected int itemId;
    /**
     * "ID_SHARE_POI".
     */
    protected int shareId;
    /**
     * "ID_M_POI_KEY": a second id some queries take (category, POI list).
     */
    protected int categoryId;
    /**
     * "SUBJECT_ID_MTRIP_1"; -1 when the dialog has no subject, which empties the subject keys.
     */
    protected int dayIndex = -1;
    /**
     * "KY_MAP_MODE": the trip is shown as a map.
     */
    protected boolean tripMap;
    /**
     * Coordinates the dialog was opened at; -500 when unset.
     */
    protected double latitude = -500;
    protected double longitude = -500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its initial value: 0 for the ids and browse type, -1
        // for dayIndex and -500 for the coordinates.
        Bundle args = getArguments();
        if (args != null) {
            browseType = args.getInt("mode_poi_dialog", 0);
            itemId = args.getInt("ID_POI_KEY");
            shareId = args.getInt("ID_SHARE_POI");
            categoryId = args.getInt("ID_M_POI_KEY");
            // A missing subject reads as -1 rather than 0, so "no subject" stays distinguishable
            // from id 0.
            dayIndex = args.getInt("SUBJECT_ID_MTRIP_1", -1);
            tripMap = args.getBoolean("KY_MAP_MODE");
            // The -500 default lies outside any valid latitude or longitude, so it cannot be
            // mistaken for a real position.
            latitude = args.getDouble("com.velbevik.osm.views.latitude", -500);
            longitude = args.getDouble("com.velbevik.osm.views.longitude", -500);
        }
    }

    /**
     * Data a browse type adds to its query; none by default.
     */
    protected Object getItemData() {
        return null;
    }

    protected abstract Class<?> getTargetActivity();

    public abstract CursorProvider createContent();

    @Override
    protected final Class<?> getSubjectClass() {
        // The final keyword keeps subclasses on the getTargetActivity hook instead of this one.
        return getTargetActivity();
    }

    @Override
    public final CursorProvider getDataService() {
        // createContent reads the fields set in onCreate; a call before onCreate sees only the
        // initial values.
        return createContent();
    }
}
