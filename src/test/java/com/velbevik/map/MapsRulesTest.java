package com.velbevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.ar.views.AugmentedRealityView;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiMarker;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.view.guide.GuideActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.a.a.a_2;
import org.robolectric.RobolectricTestRunner;

/** The rules the map jobs rest on: routes that can't be built, places without coordinates, no location yet. */
@RunWith(RobolectricTestRunner.class)
public class MapsRulesTest {

    @Test
    public void unreachableRoutesAreReportedAndAMetroRouteWithoutStationsFallsBackToWalking() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        MtripDao db = MtripDao.getInstance(home);
        TripDatabase routes = new TripDatabase(home.getApplicationContext());
        Poi redCastle = Poi.loadPoi(1001, db);

        // A place with no coordinates, and a walk from Tripoli to Benghazi (over 50 km): no route.
        for (a_2 end : new a_2[] {new a_2(0, 0), Poi.loadPoi(6001, db)}) {
            RouteCalculator walk = new RouteCalculator(home, db);
            assertTrue(walk.calculate(home, redCastle, end, routes, false));
            assertFalse(walk.routeFound);
            assertEquals(R.string.We_cannot_calculate_the_routing_between_the_specified_locations, walk.errorCode);
        }

        // The guide has no metro data: the route is walked, with the no-public-transport message.
        RouteCalculator metro = new RouteCalculator(home, db);
        metro.calculate(home, redCastle, Poi.loadPoi(1002, db), routes, true);
        assertTrue(metro.routeFound);
        assertEquals(R.string.No_public_transport_near_POI, metro.errorCode);
        assertEquals(2, routes.loadInstructions(metro.routeId).size());
        routes.close2();
    }

    @Test
    public void theArViewLeavesOutPlacesWithoutCoordinatesAndShowsNothingBeforeALocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.8900);
        here.setLongitude(13.1800);
        PoiMarker ahead = new PoiMarker(32.8963, 13.18);
        PoiMarker nowhere = new PoiMarker(0, 0);
        PoiMarker behind = new PoiMarker(32.88, 13.18);
        List<PoiMarker> places = Arrays.asList(ahead, nowhere, behind);

        List<AugmentedRealityView.Placement> placed = AugmentedRealityView.placeOverlays(here, 0f, places);
        assertEquals(1, placed.size());
        assertEquals(ahead, placed.get(0).place);
        assertTrue(AugmentedRealityView.placeOverlays(null, 0f, places).isEmpty());
    }
}
