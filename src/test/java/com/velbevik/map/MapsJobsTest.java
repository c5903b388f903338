package com.velbevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.services.GeolocationService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.TripDatabase;
import com.velbevik.model.CityQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Visit;
import com.velbevik.types.PlaceCategory;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.types.InstructionType;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.ar.views.AugmentedRealityView;

import org.mapsforge.a.a.a_2;
import com.velbevik.types.LocationSource;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.GuideType;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.settings.TransportMapActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import com.velbevik.StartDriver;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ListOverlay;
import com.velbevik.osm.views.overlay.OverlayItemBase;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.locate.BrowseMapFragment;
import com.velbevik.view.guide.GuideActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 8 (maps), 6 (geofence alerts) and 19 (compass and AR) from the guide home on the bundled Libya guide. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {

    /** The guide home, offline: the map screens then use the offline (mapsforge) maps. */
    private static FragmentActivity homeOffline() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        StartDriver.idle(2000);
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

    @Test
    public void theOfflineMapShowsTheGuidesPlaces() throws Exception {
        FragmentActivity home = homeOffline();
        AppNavigator.openExplorationMap(home);
        Activity screen = StartDriver.next(home);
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
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 1, -1);
        Activity list = StartDriver.next(home);
        StartDriver.idle(2000);
        list.findViewById(R.id.mapBtn).performClick();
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
    public void aPointLocatedOnTheMapGoesBackAsTheRouteStart() throws Exception {
        FragmentActivity home = homeOffline();
        AppNavigator.openLocateOnMapFromActivity(LocationSource.FOR_ROUTAGE_POI_DETAIL, 32.8985, 13.174, 16, home, -1);
        Activity screen = StartDriver.next(home);
        for (int i = 0; i < 100 && mapView(screen) == null; i++) {
            StartDriver.idle(200);
        }
        StartDriver.idle(500);
        screen.findViewById(R.id.routeBtn).performClick();
        assertTrue(screen.isFinishing());
        Intent located = shadowOf(screen).getResultIntent();
        assertEquals(32.8985, located.getDoubleExtra("start_lat", 0), 1e-6);
        assertEquals(13.174, located.getDoubleExtra("start_lon", 0), 1e-6);
    }

    @Test
    public void theTripMapShowsTheDaysPlaces() throws Exception {
        FragmentActivity home = homeOffline();
        MtripDao db = MtripDao.getInstance(home);
        Visit.addVisitAtBestPosition(1001, 1, PlaceCategory.MORNING.id, -1, null, db);
        Visit.addVisitAtBestPosition(1002, 1, PlaceCategory.MORNING.id, -1, null, db);
        AppNavigator.openTripMap(home, true);
        FragmentActivity screen = (FragmentActivity) StartDriver.next(home);
        for (int i = 0; i < 100 && mapView(screen) == null; i++) {
            StartDriver.idle(200);
        }
        // The first day picked in the date strip.
        ((TripDateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.tripDateFragment)).onDateChanged(0);
        List<Double> added = Arrays.asList(32.8963, 32.8985);
        for (int i = 0; i < 100 && !markers(mapView(screen)).containsAll(added); i++) {
            StartDriver.idle(200);
        }
        assertTrue(markers(mapView(screen)).toString(), markers(mapView(screen)).containsAll(added));
        db.execSql("delete from ZVISIT where ZPOI in (1001, 1002)");
    }

    @Test
    public void theCruiseMapMarksTheCruisesPorts() throws Exception {
        FragmentActivity home = homeOffline();
        MtripDao db = MtripDao.getInstance(home);
        // A voyage with cruise 7 calling at Tripoli then Benghazi, as a voyage import stores it.
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN) values (900, 1)");
        db.execSql("insert into ZDESTINATIONS (ZIDMTRIP, ZVOYAGEID, ZCRUISEID, ZSHOWINDESTINATION, ZLATITUDE, ZLONGITUDE, ZSTARTDATE, ZNAME)"
                + " values (901, 900, 7, 1, 32.9, 13.19, 1704067200000, 'Tripoli'), (902, 900, 7, 1, 32.12, 20.06, 1704153600000, 'Benghazi')");
        AppNavigator.openCruiseItinerary(home, 7);
        Activity screen = StartDriver.next(home);
        SKMapSurfaceViewIMap map = (SKMapSurfaceViewIMap) screen.findViewById(R.id.glSurface);
        for (int i = 0; i < 100 && map.getMapSurfaceView().getAllAnnotations().size() < 2; i++) {
            StartDriver.idle(200);
        }
        List<Double> ports = new ArrayList<>();
        for (SKAnnotation port : map.getMapSurfaceView().getAllAnnotations()) {
            ports.add(port.getLocation().getLatitude());
        }
        assertEquals(Arrays.asList(32.9, 32.12), ports);
        db.execSql("delete from ZDESTINATIONS where ZVOYAGEID=900");
        db.execSql("delete from ZVOYAGE where ZIDMTRIP=900");
    }

    /** Streets from the Red Castle west, north, then west to the Arch, and a longer one round by the north. */
    private static void oldCityStreets(Context context) throws Exception {
        MapsRulesTest.writeStreets(context, new double[][] {{32.8963, 13.18}, {32.8963, 13.177}, {32.8985, 13.177}, {32.8985, 13.174}, {32.9, 13.18}},
                new int[] {0, 1}, new int[] {1, 2}, new int[] {2, 3}, new int[] {0, 4, 3});
    }

    @Test
    public void aWalkRouteIsComputedBetweenTwoPlaces() throws Exception {
        FragmentActivity home = homeOffline();
        oldCityStreets(home);
        AppNavigator.openMapWithIds(1002, 1001, NavigationMode.ROUTAGE, home);
        assertTrue(StartDriver.next(home) instanceof MapViewRoutingActivity);
        TripDatabase routes = new TripDatabase(home.getApplicationContext());
        MtripDao db = MtripDao.getInstance(home);
        RouteCalculator found = new RouteCalculator(home, db);
        for (int i = 0; i < 100 && found.routeId == null; i++) {
            StartDriver.idle(200);
            routes.findTrip(Poi.loadPoi(1001, db), Poi.loadPoi(1002, db), false, found);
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
    }

    @Test
    public void theRouteBackToTheShipGoesFromTheLocatedPointToTheShipsStop() throws Exception {
        FragmentActivity home = homeOffline();
        oldCityStreets(home);
        a_2 located = new a_2(32.8985, 13.174);
        a_2 ship = new a_2(32.8963, 13.1805);
        // What the app does with the fix it gets once the "head back to your ship" reminder is accepted.
        AppNavigator.openCruiseRoute(located, ship, home);
        Activity screen = StartDriver.next(home);
        assertTrue(screen instanceof CruiseRouteMapActivity);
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
        AppNavigator.openTransportMap(home, name);
        Activity screen = StartDriver.next(home);
        assertTrue(screen instanceof TransportMapActivity);
        assertFalse(screen.isFinishing());
        ImageView image = screen.findViewById(R.id.image);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theArViewPlacesNearbyPlacesByLocationAndCompassBearing() throws Exception {
        FragmentActivity home = homeOffline();
        SensorManager sensors = (SensorManager) home.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // 700 m south of the Red Castle.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.8900);
        here.setLongitude(13.1800);
        here.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLastLocation(here);
        AppNavigator.openAugmentedReality(home);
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
        assertEquals(here.distanceTo(toLocation(Poi.loadPoi(1001, MtripDao.getInstance(home)))), redCastle.distance, 1);
    }

    private static Location toLocation(a_2 point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        return location;
    }

    @Test
    public void aFedLocationWithinATrackedPlacesRadiusRaisesItsAlert() throws Exception {
        FragmentActivity home = homeOffline();
        Application app = home.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSettings settings = AppSettings.getInstance(app);
        settings.setBoolean("IS_GEOFENCE_ACTIVED", true);
        settings.setFloat("GEOFENCE_RADIUS_KEY", 200f);
        MtripDao.getInstance(app).execSql("update ZPOI set ZISTRACKING=1 where Z_PK=1001");
        // Tracking turned on from the settings: the location service starts as the app starts it.
        ((BaseMtripActivity) home).startLocationService(399441, false);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        Location nearRedCastle = new Location(LocationManager.GPS_PROVIDER);
        nearRedCastle.setLatitude(32.8970);
        nearRedCastle.setLongitude(13.1805);
        nearRedCastle.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(nearRedCastle);
        Intent event = null;
        for (int i = 0; i < 100 && event == null; i++) {
            StartDriver.idle(200);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (sent.getComponent() != null && sent.getComponent().getClassName().equals(GeofenceBroadcastReceiver.class.getName())) {
                    event = sent;
                }
            }
        }
        assertEquals(nearRedCastle.getLatitude(), LocationCache.getInstance().getFreshLocation().getLatitude(), 1e-9);
        // The work the receiver hands to GeolocationService.
        GeolocationService worker = Robolectric.buildService(GeolocationService.class).create().get();
        Method work = GeolocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(worker, event);

        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals("New Location Found", alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Red Castle (Assaraya al-Hamra)"));
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(BrowseResultPoiGeofenceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getIntExtra("_id", -1));
        service.destroy();
    }
}
