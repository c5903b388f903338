package com.velbevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import android.graphics.Bitmap;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppSettings;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.model.CityQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.model.VoyageQueries;
import com.velbevik.types.PlaceCategory;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.types.InstructionType;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.TripJobsTest;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.ar.views.AugmentedRealityView;

import org.mapsforge.a.a.a_2;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.settings.TransportMapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import com.velbevik.StartDriver;
import com.velbevik.PlatformFusedLocation;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.CommonUtils;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ListOverlay;
import com.velbevik.osm.views.overlay.OverlayItemBase;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.locate.BrowseMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Job 8 (maps) and 19 (compass and AR) from the guide home on the bundled Libya guide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformFusedLocation.class)
public class MapsJobsTest {

    /** The guide home, offline: the map screens then use the offline (mapsforge) maps. */
    private static FragmentActivity homeOffline() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.home();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return home;
    }

    /** The first map fragment with a map under the screen's fragments. */
    private static MapViewFragment map(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MapViewFragment && ((MapViewFragment) f).getMapPresenter() != null) {
                return (MapViewFragment) f;
            }
            MapViewFragment child = map(f.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static PoiMapView mapView(Activity screen) {
        MapViewFragment f = map(((FragmentActivity) screen).getSupportFragmentManager());
        return f == null ? null : (PoiMapView) f.getMapPresenter();
    }

    private static List<Double> markers(PoiMapView view) {
        List<Double> names = new ArrayList<>();
        for (Object layer : view.getOverlays()) {
            if (layer instanceof ListOverlay) {
                for (Object o : ((ListOverlay) layer).getItems()) {
                    Object item = o instanceof OverlayItemBase ? ((OverlayItemBase) o).getItem() : null;
                    if (item instanceof AirportPoint) {
                        names.add(((AirportPoint) item).getLatitude());
                    }
                }
            }
        }
        return names;
    }

    /** Taps the home item, then the row of the place in the list it opens: the place's page shows over the list. */
    private static Activity placePage(Activity home, String item, String place) throws Exception {
        StartDriver.tap(home, item);
        Activity list = StartDriver.next(home);
        StartDriver.idle(2000);
        StartDriver.tap(list, place);
        StartDriver.idle(3000);
        return list;
    }

    /** Taps the view with the id on the shown page of the place. */
    private static void tapOnPage(Activity screen, String place, int id) throws Exception {
        View page = StartDriver.find(screen, place);
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        page.findViewById(id).performClick();
        StartDriver.idle(1000);
    }

    /** As Android does when a screen started for a result finishes: the result goes back to the screen that asked. */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void theOfflineMapShowsTheGuidesPlaces() throws Exception {
        FragmentActivity home = homeOffline();
        // Back from the journal's main screen opens the exploration map.
        StartDriver.tap(home, "Journal");
        Activity screen = StartDriver.back(StartDriver.next(home));
        PoiMapView view = null;
        for (int i = 0; i < 100 && (view == null || markers(view).isEmpty()); i++) {
            StartDriver.idle(200);
            view = mapView(screen);
        }
        // Framed on the guide's bounding box, with a marker at each city of the guide (Tripoli first).
        assertEquals(BoundingBox.current(MtripDao.getInstance(home)), view.getMapTileDef());
        assertTrue(markers(view).toString(), markers(view).contains(32.8872));
    }

    @Test
    public void theSubjectListsMapButtonShowsTheSubjectsPlaces() throws Exception {
        FragmentActivity home = homeOffline();
        StartDriver.tap(home, "Sights");
        Activity list = StartDriver.next(home);
        StartDriver.idle(2000);
        StartDriver.tap(list, R.id.mapBtn);
        Activity screen = StartDriver.next(list);
        assertTrue(screen instanceof GuideBrowserMapActivity);
        List<Double> sights = new ArrayList<>();
        try (Cursor c = MtripDao.getInstance(home).rawQuery("select zlatitude from zpoi where zsubject = 1", null)) {
            while (c.moveToNext()) {
                sights.add(c.getDouble(0));
            }
        }
        List<Double> shown = new ArrayList<>();
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            StartDriver.idle(200);
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (f instanceof BrowseMapFragment && ((BrowseMapFragment) f).getMapPresenter() != null) {
                    shown = markers((PoiMapView) ((BrowseMapFragment) f).getMapPresenter());
                }
            }
        }
        // At the guide's zoom: the subject's ten most popular places.
        assertEquals(10, shown.size());
        assertTrue(shown.toString(), sights.containsAll(shown));
    }

    @Test
    public void aTapOnThePlacesMarkerOpensItsBalloon() throws Exception {
        FragmentActivity home = homeOffline();
        Activity list = placePage(home, "Sights", "Arch of Marcus Aurelius");
        tapOnPage(list, "Arch of Marcus Aurelius", R.id.routeBtn);
        // The route's start on the map opens on the place's marker, with no balloon open.
        Activity screen = routeStartMap(list);
        PoiMapView view = mapView(screen);
        ListOverlay balloons = null;
        for (Object layer : view.getOverlays()) {
            if (layer instanceof com.velbevik.osm.views.overlay.RouteOverlay) {
                balloons = (ListOverlay) layer;
            }
        }
        assertTrue(balloons.getItems().isEmpty());
        // A tap on the marker opens the place's balloon.
        android.graphics.Point marker = view.getProjection().toPixels(new a_2(32.8985, 13.174), null);
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, marker.x, marker.y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 100, android.view.MotionEvent.ACTION_UP, marker.x, marker.y, 0));
        StartDriver.idle(500);
        assertEquals(1, balloons.getItems().size());
        assertEquals(32.8985, ((AirportPoint) ((OverlayItemBase) balloons.getItems().get(0)).getItem()).getLatitude(), 1e-6);
    }

    @Test
    public void aPointLocatedOnTheMapGoesBackAsTheRouteStartAndThePlaceItselfIsNoRoute() throws Exception {
        FragmentActivity home = homeOffline();
        Activity list = placePage(home, "Sights", "Arch of Marcus Aurelius");
        // The page's locate on map shows the map with a size, then its back closes it.
        tapOnPage(list, "Arch of Marcus Aurelius", R.id.locateOnMapBtn);
        assertSized(StartDriver.find(list, R.id.map_fragment_container));
        StartDriver.tap(list, R.id.backBtn);
        tapOnPage(list, "Arch of Marcus Aurelius", R.id.routeBtn);
        // The route's start on the map, which opens on the place.
        Activity screen = routeStartMap(list);
        StartDriver.tap(screen, R.id.routeBtn);
        Intent located = shadowOf(screen).getResultIntent();
        assertEquals(32.8985, located.getDoubleExtra("start_lat", 0), 1e-6);
        assertEquals(13.174, located.getDoubleExtra("start_lon", 0), 1e-6);

        // The start is the place itself: the routing screen computes no route and says so.
        returnResult(list, screen);
        Activity routing = StartDriver.next(list);
        assertTrue(routing.getClass().getName(), routing instanceof MapViewRoutingActivity);
        StartDriver.idle(3000);
        assertTrue(StartDriver.shownTexts(routing), StartDriver.shownTexts(routing).contains(
                routing.getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations)));
    }

    @Test
    public void theTripMapShowsTheDaysPlaces() throws Exception {
        Activity home = TripJobsTest.home();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FragmentActivity screen = (FragmentActivity) tripMap(home);
        assertTrue(screen.getClass().getName(), screen instanceof TripMapActivity);
        // The first day's places, as the map opens.
        List<Double> added = Arrays.asList(32.8963, 32.8985);
        for (int i = 0; i < 100 && (mapView(screen) == null || !markers(mapView(screen)).containsAll(added)); i++) {
            StartDriver.idle(200);
        }
        assertTrue(markers(mapView(screen)).toString(), markers(mapView(screen)).containsAll(added));
    }

    @Test
    public void theTripMapsRowShowsTheWalkFromThePreviousPlace() throws Exception {
        Activity home = TripJobsTest.home();
        Activity screen = tripMap(home);
        StartDriver.idle(3000);
        // The second place's row: the walk from the first, about 610 m, at 80 m a minute plus a tenth.
        String rows = StartDriver.texts(screen.findViewById(R.id.horzListView1));
        assertTrue(rows, rows.contains("8 min"));
    }

    /** The route start's map of the place page's route form: its locate on map, once the map shows. */
    private static Activity routeStartMap(Activity list) throws Exception {
        StartDriver.tap(list, R.id.locateOnMapTR);
        Activity screen = StartDriver.next(list);
        for (int i = 0; i < 100 && mapView(screen) == null; i++) {
            StartDriver.idle(200);
        }
        StartDriver.idle(500);
        return screen;
    }

    /** The trip map of the first day, two places planned in its morning: the trip, its menu's Smart Order, then the map button. */
    private static Activity tripMap(Activity home) throws Exception {
        MtripDao db = MtripDao.getInstance(home);
        int trip = Trip.getMainTrip(db).dbId;
        Visit.addVisitAtBestPosition(1001, 1, PlaceCategory.MORNING.id, trip, home, db);
        Visit.addVisitAtBestPosition(1002, 1, PlaceCategory.MORNING.id, trip, home, db);
        Activity tripScreen = TripJobsTest.tripScreen(home);
        TripJobsTest.menu(tripScreen, "Smart Order");
        Activity edit = StartDriver.next(tripScreen);
        StartDriver.tap(edit, R.id.mapIcon1);
        return StartDriver.next(edit);
    }

    /**
     * The replacement server, with the account keys, on a copy of its seed data whose voyage 501
     * holds these voyage items too; the app pointed at it.
     */
    private void voyageServer(String... items) throws Exception {
        Path seedData = new File("stubs/server-data").toPath();
        Path data = RuntimeEnvironment.getApplication().getCacheDir().toPath().resolve("voyage-server-data");
        try (Stream<Path> files = Files.walk(seedData)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(seedData.relativize(from));
                if (!Files.isDirectory(from)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.resolve("seed.json")), "UTF-8"));
        JSONArray voyageItems = seed.getJSONArray("voyages").getJSONObject(0).getJSONObject("document")
                .getJSONObject("voyage").getJSONArray("voyage_items");
        for (String item : items) {
            voyageItems.put(new JSONObject(item));
        }
        Files.write(data.resolve("seed.json"), seed.toString().getBytes("UTF-8"));
        Context c = RuntimeEnvironment.getApplication();
        server = new ReplacementServer(0, data.toFile(),
                CommonUtils.buildSecretKey(c.getString(R.string.GNVBOAKREWQGTEQO_sk), c.getString(R.string.GNVBOAKREWQGTEQO_em), c.getString(R.string.GNVBOAKREWQGTEQO_ss)),
                CommonUtils.buildSecretKey(c.getString(R.string.PLGRGNNDDAR_sk), c.getString(R.string.PLGRGNNDDAR_em), c.getString(R.string.PLGRGNNDDAR_ss))).start();
        System.setProperty("guide.server", server.getAddress());
    }

    private ReplacementServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            System.clearProperty("guide.server");
            // the database handle is process-wide: the tests that follow find voyage 501 without the cruise
            MtripDao db = MtripDao.getInstance(RuntimeEnvironment.getApplication());
            db.execSql("delete from ZDESTINATIONS where ZCRUISEID = 901");
            VoyageQueries.clearShipStop(db);
        }
    }

    /** Voyage 501's cruise 901, from Tripoli to Benghazi (on its way, the ship stops at the Tripoli port). */
    private static final String CRUISE = "{\"cruise\": {\"id\": 901, \"departure\": \"2027-03-14T18:00:00\","
            + " \"arrival\": \"2027-03-16T08:00:00\", \"ship\": {\"name\": \"Demo Sea\"},"
            + " \"departure_city\": \"Tripoli\", \"arrival_city\": \"Benghazi\"}}";

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void theCruiseMapMarksTheCruisesPorts() throws Exception {
        // The cruise and its ports, as the agency's voyage gives them.
        voyageServer(CRUISE, port(13, "Tripoli port", "2027-03-14", 32.9, 13.19), port(14, "Benghazi port", "2027-03-16", 32.12, 20.06));
        Activity voyage = StartDriver.openVoyage(StartDriver.home());
        StartDriver.tap(voyage, "Later");
        // The cruise's row on the voyage's timeline, its Map.
        View row = StartDriver.find(voyage, voyage.getString(R.string.Transportation_to) + " Benghazi");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        View map = StartDriver.find(row, voyage.getString(R.string.Map));
        assertNotNull(StartDriver.texts(row), map);
        map.performClick();
        Activity screen = StartDriver.next(voyage);
        assertTrue(screen.getClass().getName(), screen instanceof CruiseItineraryMapActivity);
        SKMapSurfaceViewIMap shown = (SKMapSurfaceViewIMap) screen.findViewById(R.id.glSurface);
        for (int i = 0; i < 100 && shown.getMapSurfaceView().getAllAnnotations().size() < 2; i++) {
            StartDriver.idle(200);
        }
        List<Double> ports = new ArrayList<>();
        for (SKAnnotation port : shown.getMapSurfaceView().getAllAnnotations()) {
            ports.add(port.getLocation().getLatitude());
        }
        assertEquals(Arrays.asList(32.9, 32.12), ports);
    }

    /** A stop of the cruise, as a voyage item. */
    private static String port(int id, String name, String day, double latitude, double longitude) {
        return "{\"destinations\": {\"id\": " + id + ", \"name\": \"" + name + "\", \"from_cruise_id\": 901,"
                + " \"start_date\": \"" + day + "T08:00:00\", \"end_date\": \"" + day + "T17:00:00\","
                + " \"coordinate\": {\"latitude\": " + latitude + ", \"longitude\": " + longitude + "}}}";
    }

    /** Streets from the Red Castle west, north, then west to the Arch, and a longer one round by the north. */
    private static void oldCityStreets(Context context) throws Exception {
        MapsRulesTest.writeStreets(context, new double[][] {{32.8963, 13.18}, {32.8963, 13.177}, {32.8985, 13.177}, {32.8985, 13.174}, {32.9, 13.18}},
                new int[] {0, 1}, new int[] {1, 2}, new int[] {2, 3}, new int[] {0, 4, 3});
    }

    @Test
    public void aWalkRouteIsComputedFromWhereTheUserIsToAPlace() throws Exception {
        FragmentActivity home = homeOffline();
        oldCityStreets(home);
        Activity list = placePage(home, "Sights", "Arch of Marcus Aurelius");
        tapOnPage(list, "Arch of Marcus Aurelius", R.id.routeBtn);
        // From the current location: the user, with location on, stands at the Red Castle.
        Application app = home.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(app, 32.8963, 13.18);
        StartDriver.tap(list, R.id.currentLocationBtn);
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Activity screen = StartDriver.next(list);
        assertTrue(screen.getClass().getName(), screen instanceof MapViewRoutingActivity);
        TripDatabase routes = new TripDatabase(home.getApplicationContext());
        MtripDao db = MtripDao.getInstance(home);
        a_2 start = new a_2(AppSettings.getStartLat(app), AppSettings.getStartLon(app));
        RouteCalculator found = new RouteCalculator(home, db);
        for (int i = 0; i < 100 && found.routeId == null; i++) {
            StartDriver.idle(200);
            routes.findTrip(start, Poi.loadPoi(1002, db), false, found);
        }
        // The route the screen computed and stored: the shortest way along the streets from the Red Castle to the Arch.
        List<RouteInstruction> steps = routes.loadInstructions(found.routeId);
        List<InstructionType> turns = new ArrayList<>();
        for (RouteInstruction step : steps) {
            turns.add(step.turnType);
        }
        assertEquals(Arrays.asList(InstructionType.HEAD, InstructionType.RIGHT, InstructionType.LEFT, InstructionType.STOP), turns);
        assertEquals("Head WEST", steps.get(0).getInstructionText(home, db));
        assertEquals(Poi.loadPoi(1001, db).distanceTo(new a_2(32.8963, 13.177)), steps.get(0).distance, 1);
        List<a_2> line = routes.loadRoute(found.routeId);
        assertTrue(line.containsAll(Arrays.asList(new a_2(32.8963, 13.177), new a_2(32.8985, 13.177))));
        assertFalse(line.contains(new a_2(32.9, 13.18)));
        // The routing map is shown with a size.
        assertSized(StartDriver.find(screen, R.id.mapContentView));
    }

    @Test
    public void aMetroRouteWithNoStationNearAndTooLongAWalkIsNoRoute() throws Exception {
        // The guide's metro station names, as a guide download with a metro stores them; the app started again.
        MtripDao.getInstance(homeOffline()).execSql("insert into ZSTATIONNAME (ZKEY, ZCITY, ZNAME) values (1, 1, 'Martyrs Square')");
        FragmentActivity home = homeOffline();
        Activity list = placePage(home, "Sights", "Arch of Marcus Aurelius");
        tapOnPage(list, "Arch of Marcus Aurelius", R.id.routeBtn);
        // By metro, from where the user is: in Benghazi, far from any station and too far to walk.
        StartDriver.tap(list, R.id.subwayBtn);
        Application app = home.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(app, 32.118, 20.064);
        StartDriver.tap(list, R.id.currentLocationBtn);
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Activity screen = StartDriver.next(list);
        StartDriver.idle(3000);
        // No route: the screen says so.
        assertTrue(StartDriver.shownTexts(screen), StartDriver.shownTexts(screen).contains(
                screen.getString(R.string.We_cannot_calculate_the_routing_between_the_specified_locations)));
    }

    private static void assertSized(View view) {
        assertTrue(view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** The fix the platform's location manager reports, as the system hands it in. */
    private static void fix(Context context, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void theFiredShipReminderRoutesFromWhereTheUserIsBackToTheShipsStop() throws Exception {
        voyageServer(CRUISE);
        Activity home = StartDriver.home();
        oldCityStreets(home);
        Activity voyage = StartDriver.openVoyage(home);
        StartDriver.tap(voyage, "Later");
        // The user, who let the app use the location (GPS on), stands at the ship's stop by the Red
        // Castle: its remember-ship switch, a reminder a minute from now, Validate where the map shows it.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(home, 32.8963, 13.1805);
        StartDriver.tap(voyage, R.id.remenberShipLocationSB);
        StartDriver.idle(1000);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        StartDriver.tap(voyage, R.id.reminderTimeTV);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.tap(voyage, R.id.validateBtn);
        StartDriver.idle(1000);

        // By the Arch, offline, the reminder fires on the voyage screen; its message's Route.
        fix(home, 32.8985, 13.174);
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".action.CR")) {
                reminder = alarm;
            }
        }
        shadowOf(alarms).fireAlarm(reminder);
        StartDriver.idle(200);
        StartDriver.tap(voyage, voyage.getString(R.string.Route));
        Activity screen = StartDriver.next(voyage);
        assertTrue(screen.getClass().getName(), screen instanceof CruiseRouteMapActivity);
        // The ship's stop is where the map showed the user when the reminder was set.
        a_2 located = new a_2(32.8985, 13.174);
        a_2 ship = new a_2(shadowOf(reminder.operation).getSavedIntent().getStringExtra("key.ARR_GEO"));
        assertEquals(32.8963, ship.getLatitude(), 1e-6);
        assertEquals(13.1805, ship.getLongitude(), 1e-6);
        TripDatabase routes = new TripDatabase(home.getApplicationContext());
        RouteCalculator found = new RouteCalculator(home, MtripDao.getInstance(home));
        for (int i = 0; i < 100 && found.routeId == null; i++) {
            StartDriver.idle(200);
            routes.findTrip(located, ship, false, found);
        }
        List<a_2> line = routes.loadRoute(found.routeId);
        assertEquals(located.getLatitude(), line.get(0).getLatitude(), 1e-6);
        assertEquals(ship.getLongitude(), line.get(line.size() - 1).getLongitude(), 1e-6);
        // Shown: the ship as the destination and the walk's instructions in the banner.
        assertEquals(home.getString(R.string.Cruise), ((TextView) screen.findViewById(R.id.destinationFinalTV)).getText().toString());
        ViewPager banner = screen.findViewById(R.id.directionBannerGallery1);
        for (int i = 0; i < 50 && banner.getAdapter() == null; i++) {
            StartDriver.idle(200);
        }
        assertEquals(4, banner.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomBannerLL).getVisibility());
    }

    @Test
    public void theMetroMapImageShows() throws Exception {
        FragmentActivity home = homeOffline();
        MtripDao db = MtripDao.getInstance(home);
        db.execSql("insert into ZGRAPHIC (ZIDMTRIP, ZIMAGEFILENAME) values (1, 'transport_map_png_" + CityQueries.selectedCityName(db) + ".png')");
        String name = Picture.getMapImageName(db);
        Bitmap metro = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(StoragePaths.getInstance(home).getGraphicsPath() + "/" + name)) {
            metro.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As the guide download stores it; the More panel then lists the metro map.
        Activity screen = StartDriver.fromMorePanel(home, "Metro Map");
        assertTrue(screen instanceof TransportMapActivity);
        assertFalse(screen.isFinishing());
        ImageView image = screen.findViewById(R.id.image);
        // ImageViewZoom shows a bitmap through its own bitmap drawable.
        assertEquals(40, ((IBitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theArViewPlacesNearbyPlacesByLocationAndCompassBearing() throws Exception {
        FragmentActivity home = homeOffline();
        SensorManager sensors = (SensorManager) home.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // The user has let the app use the camera and the location (GPS on); the platform's location
        // manager has a fix 700 m south of the Red Castle.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(home, 32.8900, 13.1800);
        StartDriver.tap(home, "AR");
        AugmentedRealityActivity screen = (AugmentedRealityActivity) StartDriver.next(home);
        Thread.sleep(300); // the compass reports at most every 250 ms

        // The phone lies flat, its top towards magnetic north; the compass smooths a stream of readings.
        for (int i = 0; i < 50; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(2 * i).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(new float[] {0f, 30f, -30f}).setTimestamp(2 * i + 1).build());
        }
        float declination = new GeomagneticField(32.89f, 13.18f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals(declination, screen.getArView().getAzimuth(), 0.5);
        AugmentedRealityView.Placement redCastle = null;
        for (AugmentedRealityView.Placement placed : screen.getArView().getPlacements()) {
            if (placed.place.poiId == 1001) {
                redCastle = placed;
            }
        }
        // Straight ahead (north), a little left of the centre by the declination, 700 m away.
        assertEquals(-declination, redCastle.relativeBearing, 0.5);
        assertEquals(0.5f - declination / AugmentedRealityView.FIELD_OF_VIEW, redCastle.x, 0.01);
        assertEquals(toLocation(new a_2(32.8900, 13.1800)).distanceTo(toLocation(Poi.loadPoi(1001, MtripDao.getInstance(home)))), redCastle.distance, 1);
    }

    private static Location toLocation(a_2 point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        return location;
    }
}
