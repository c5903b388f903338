/*
 * Hosts the cruise itinerary map. The fragment tagged TC_MAP is reused or created, given the
 * geopoint and cruise id from the launching intent, and attached before startBackgroundServices
 * returns. Back, whether by key or by the on-screen button, opens the voyage screen.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.map.cruise.CruiseItineraryMapFragment;

public class CruiseItineraryMapActivity extends BaseMtripActivity {

    @Override
    public final void handleBackButton() {
        AppNavigator.openVoyage((Context) this);
    }

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.cruise_itinerary_map_activity);
        CircleIconTextView backButton = (CircleIconTextView) findViewById(R.id.backBtn);
        backButton.setBackgroundColor(AppUtils.getColor(getApplicationContext(), R.color.shadow_light_light3));
        backButton.setOnClickListener(new CruiseItineraryClickListener(this));
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first keeps a recreated activity from adding a second map
        // fragment.
        Fragment mapFragment = fm.findFragmentByTag("TC_MAP");
        if (mapFragment == null) {
            // the fragment is not attached yet, so create it
            mapFragment = new CruiseItineraryMapFragment();
        }
        // pass the geopoint and cruise id of the intent to the fragment, if any
        Intent intent = getIntent();
        if (intent != null) {
            String geoPoint = intent.getStringExtra("ZDS_ZTRIPGEOPOINT");
            Bundle bundle = new Bundle();
            if (!CommonUtils.isBlank(geoPoint)) {
                bundle.putString("ZDS_ZTRIPGEOPOINT", geoPoint);
            }
            // The cruise id is always put, as -1 when the intent lacks it, while a blank geopoint
            // is left out of the bundle.
            bundle.putInt("ZDS_CRUISEID", intent.getIntExtra("ZDS_CRUISEID", -1));
            mapFragment.setArguments(bundle);
        }
        FragmentTransaction trans = fm.beginTransaction();
        // A fragment found by tag is already added, so it is only shown; a new one is added under
        // the same tag so the next lookup finds it.
        if (!mapFragment.isAdded()) {
            trans.add(R.id.map_fragment_container, mapFragment, "TC_MAP");
        } else {
            trans.show(mapFragment);
        }
        trans.commit();
        // Runs the commit at once, so the fragment is attached by the time this method ends.
        fm.executePendingTransactions();
    }

    /**
     * Same navigation as handleBackButton, in static form so code holding the activity can call
     * it.
     */
    static void onBackClicked(CruiseItineraryMapActivity activity) {
        AppNavigator.openVoyage((Context) activity);
    }
}
