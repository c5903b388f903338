/*
 * Checks the map-side rules against the bundled guide under Robolectric. Routes can fail, fall
 * back to walking when no metro data exists, or walk straight when no streets join the two places.
 * The augmented-reality view places only the markers it can place, and a cruise stop's label takes
 * its picture from its first visit. The route and street files that writeStreets produces are the
 * ones the route calculator and StreetQueries read, so they are written before the calculator that
 * depends on them is built. The cruise case calls a private static builder through reflection with
 * a hand-made cursor row.
 */
package com.velbevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.ar.views.AugmentedRealityView;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.model.LocationLabel;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiMarker;
import com.velbevik.model.StreetQueries;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.net.ImageUrls;
import com.velbevik.view.guide.GuideActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.a.a.a_2;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the map jobs rest on: routes that can't be built, places without coordinates, no location yet. */
@RunWith(RobolectricTestRunner.class)
public class MapsRulesTest {

    @Test
    public void unreachableRoutesAreReportedAndAMetroRouteWithoutStationsFallsBackToWalking() throws Exception {
        // The guide home activity returned here is the context for the dao, the route store and
        // every RouteCalculator below, so all three route checks share one database.
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        MtripDao db = MtripDao.getInstance(home);
        // Computed routes are stored here; each calculator's routeId selects its instructions, and
        // the store stays open until close2 after the last check.
        TripDatabase routes = new TripDatabase(home.getApplicationContext());
        Poi redCastle = Poi.loadPoi(1001, db);

        // A place with no coordinates, and a walk from Tripoli to Benghazi (over 50 km): no route.
        for (a_2 end : new a_2[] {new a_2(0, 0), Poi.loadPoi(6001, db)}) {
            // A fresh calculator per end, so routeFound and errorCode from the first pass cannot
            // carry into the second.
            RouteCalculator walk = new RouteCalculator(home, db);
            // calculate returns true even when no route exists; the failure shows only in
            // routeFound and errorCode, a string resource id. The final false asks for walking.
            assertTrue(walk.calculate(home, redCastle, end, routes, false));
            assertFalse(walk.routeFound);
            assertEquals(R.string.We_cannot_calculate_the_routing_between_the_specified_locations, walk.errorCode);
        }

        // The guide has no metro data: the route is walked, with the no-public-transport message.
        RouteCalculator metro = new RouteCalculator(home, db);
        // true asks for public transport; without metro data the result is still a found route,
        // and errorCode carries a notice rather than a failure.
        metro.calculate(home, redCastle, Poi.loadPoi(1002, db), routes, true);
        assertTrue(metro.routeFound);
        assertEquals(R.string.No_public_transport_near_POI, metro.errorCode);
        // The fallback route stored under routeId holds exactly two instructions.
        assertEquals(2, routes.loadInstructions(metro.routeId).size());

        // Streets that do not join the two places: the walk goes straight, with the no-foot-path message.
        writeStreets(home, new double[][] {{32.8963, 13.18}, {32.8963, 13.177}, {32.88, 13.23}, {32.881, 13.23}},
                new int[] {0, 1}, new int[] {2, 3});
        // The street files are in place before this calculator is built. Nodes 0 and 1 make one
        // street and nodes 2 and 3 another, about 0.05 degrees of longitude away, and the two
        // share no node.
        RouteCalculator apart = new RouteCalculator(home, db);
        apart.calculate(home, redCastle, Poi.loadPoi(1013, db), routes, false);
        assertEquals(R.string.There_is_no_foot_path_between_specified_locations__, apart.errorCode);
        // The straight fallback again stores two instructions, as in the metro case.
        assertEquals(2, routes.loadInstructions(apart.routeId).size());
        routes.close2();
    }

    /** Writes streets (lists of node numbers) in the guide's route folder as its route data holds them. */
    static void writeStreets(Context context, double[][] nodes, int[]... streets) throws IOException {
        // The folder is the route path StoragePaths gives for the current guide; mkdirs leaves an
        // existing folder as it is.
        File dir = new File(StoragePaths.getInstance(context).getRoutePath(MtripDao.getInstance(context)));
        dir.mkdirs();
        // DataOutputStream writes big-endian doubles, latitude then longitude per node, so a
        // node's number is its index in nodes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "coord_streets_node_dat.PNG")))) {
            for (double[] node : nodes) {
                out.writeDouble(node[0]);
                out.writeDouble(node[1]);
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "name_to_nodes_dat.PNG")))) {
            // Layout of the street file: the street count, one int offset per street, then each
            // street's node numbers ended by -1. Offsets count ints from the start of the file.
            // With streets {0,1} and {2,3}, at begins at 3 (the count plus two offsets), which
            // gives offsets 3 and 3+2+1 = 6, followed by 0,1,-1,2,3,-1.
            out.writeInt(streets.length);
            for (int k = 0, at = streets.length + 1; k < streets.length; at += streets[k++].length + 1) {
                out.writeInt(at);
            }
            for (int[] street : streets) {
                for (int node : street) {
                    out.writeInt(node);
                }
                out.writeInt(-1);
            }
        }
        // The street as the map's street view reads it.
        assertEquals(nodes[streets[0][1]][0], StreetQueries.loadStreetNodes(0, MtripDao.getInstance(context)).get(0).get(1).getLatitude(), 0);
    }

    @Test
    public void theArViewLeavesOutPlacesWithoutCoordinatesAndShowsNothingBeforeALocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.8900);
        here.setLongitude(13.1800);
        // ahead shares the fix's longitude 13.18 and lies north of it (32.8963 against 32.8900),
        // while behind lies south at 32.88. With the float argument 0 only the northern one is
        // placed, and the (0, 0) marker is left out.
        PoiMarker ahead = new PoiMarker(32.8963, 13.18);
        PoiMarker nowhere = new PoiMarker(0, 0);
        PoiMarker behind = new PoiMarker(32.88, 13.18);
        List<PoiMarker> places = Arrays.asList(ahead, nowhere, behind);

        // Only markers that were placed come back, each Placement keeping its marker in place.
        List<AugmentedRealityView.Placement> placed = AugmentedRealityView.placeOverlays(here, 0f, places);
        assertEquals(1, placed.size());
        assertEquals(ahead, placed.get(0).place);
        // A null location gives an empty list rather than an exception.
        assertTrue(AugmentedRealityView.placeOverlays(null, 0f, places).isEmpty());
    }

    @Test
    public void aCruiseStopWhoseFirstVisitPhotoIsNotUploadedGetsItsPictureFromTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stop day of the voyage's main trip, outside any guide, whose first visit is a place with a
        // photo not uploaded yet (no address): the destinations query gives name, file, id and an empty
        // address, which split drops.
        MatrixCursor stop = new MatrixCursor(new String[] {"ZDS_STARTTIME", "ZDS_ENDTIME", "ZDS_ZDAY", "ZDS_GUIDENAME",
                "ZFIRSTVISITINFO", "ZGUIDE_SKU", "ZVOYAGE_ZTRAVELTYPE", "ZDS_ZMAINTRIP", "ZDS_ZIDM", "ZDS_ZPICTUREURI",
                "ZDS_ZNAME2", "ZDS_ZNAME"});
        // ZFIRSTVISITINFO holds fields split by "---###---": title, picture file, picture id 77,
        // and an empty trailing address. ZDS_ZPICTUREURI is null, so the picture must come from
        // the id and file name.
        stop.addRow(new Object[] {"08:00", "17:00", 2, "Tripoli", "Red Castle---###---red_castle.jpg---###---77---###---",
                null, "organized_trip", 5, 13, null, null, "Tripoli port"});
        stop.moveToFirst();
        // buildLabel is private and static, so it is looked up by its exact parameter types,
        // opened with setAccessible, and invoked below with a null receiver.
        Method buildLabel = Class.forName("com.velbevik.view.fragment.map.cruise.CruiseItineraryMapFragment")
                .getDeclaredMethod("buildLabel", Cursor.class, Context.class, int.class, int.class, double.class, double.class);
        buildLabel.setAccessible(true);
        // 13 and 2 equal the row's ZDS_ZIDM and ZDS_ZDAY.
        LocationLabel label = (LocationLabel) buildLabel.invoke(null, stop, context, 13, 2, 32.9, 13.19);
        assertEquals(ImageUrls.buildImageUrl(77, "red_castle.jpg"), label.pictureUrl);
        // The title comes from the first visit's field, not from ZDS_ZNAME ("Tripoli port").
        assertEquals("Red Castle", label.title);
    }
}
