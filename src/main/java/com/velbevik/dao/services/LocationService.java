/*
 * Runs a background service that gets device positions from the fused location provider, or from
 * Android's own LocationManager when Google Play services is unavailable, and hands them to the
 * app's screens as local broadcasts on the "com.velbevik.dl3" action. Static helpers called from
 * activities check permission and location settings, then start the service with an fbMode and a
 * request code. onStartCommand queues those intents and asks for the last known fix. Each later
 * fix arrives in the LocationCallback built in onCreate, which updates LocationCache, answers each
 * queued request code once, checks whether the user is at a destination and feeds the geofence
 * manager. The GPS_MODE, IS_GEOFENCE_ACTIVED and HAS_TRACKING_ACTIVED settings decide whether
 * updates continue or stop.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A started service (onBind returns null) that also receives geofence Status results through
 * ResultCallback.onResult.
 */
@SuppressLint({"StaticFieldLeak", "Registered"})
public class LocationService extends Service implements ResultCallback {

    public static String TAG = "TEHTHRT";
    public static String SECONDARY_TAG = "TEHTHrw131eRT";
    /** Preference set to true when a route from the current location is asked for (RouteUserFragment). */
    public static String legacyTag = "legacyTag";
    public static int REQUEST_CODE = 399;
    // A single shared template whose extras broadcastResult overwrites on every call. A copy is
    // sent each time, so receivers never hold the template itself.
    private static final Intent BROADCAST_INTENT = new Intent("com.velbevik.dl3");

    /** fbMode of the intent that opens a place the user has reached (arrival at a destination). */
    public static final int FB_MODE = 1253254;

    /** fbMode of a geofence broadcast; its BRODCAST_INFO_INTENT extra is "<place id>###<subject id>". */
    public static final int FB_GEOFENCE = 1253255;

    /** fbMode of the intent of a geofence alert notification, which opens the place. */
    public static final int fallbackCode = 1253256;
    // Start intents with a positive request code, queued by onStartCommand and answered by the
    // next fix in the location callback. The callback copies and then empties this list, and
    // stopTracking and onDestroy also clear it.
    private final List<Intent> pendingIntents = Collections.synchronizedList(new ArrayList<Intent>());
    private NotificationManager notificationManager;
    private AsyncTask<Location, Void, Void> locationTask;
    //updated location
    private Location lastLocation = null;
    // True while the callback writes the cache and answers queued intents. During that time
    // onLastLocationReceived skips its own cache write, so it cannot replace the callback's fix.
    boolean isProcessing = false;
    private LocationRequest locationRequest;
    //main geofence mechanism
    GeofenceManager locationTracker;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;
    private Handler handler;
    // The priority of the last request built by configureRequest, or -1 after stopTracking. The
    // callback's downgrade step and onLastLocationReceived's request-code-2 branch both compare it
    // with PRIORITY_HIGH_ACCURACY.
    int priority;

    @Override
    public void onResult(Result result) {

        // The result is cast to Status. On success it is only logged. On failure the code is
        // mapped to a localized message, a flag is set in settings, and the Status is broadcast
        // with fbMode and request code both set to 233542343.
        final Status status = (Status) result;
        if (status.isSuccess()) {
            AppUtils.logState();
        } else {

            StringBuilder b = new StringBuilder();
            b.append("sendStatus ");
            Context context = getApplicationContext();
            String result1;
            // Three geofence status codes have their own string resources; any other failure code
            // uses the unknown-error string.
            switch (status.getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    result1 = context.getResources().getString(R.string.geofence_not_available);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    result1 = context.getResources().getString(R.string.geofence_too_many_geofences);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    result1 = context.getResources().getString(R.string.geofence_too_many_pending_intents);
                    break;
                default:
                    result1 = context.getResources().getString(R.string.unknown_geofence_error);
                    break;
            }

            b.append(result1);
            AppUtils.logState();
            if (status != null) {
                // Marks in settings that geofencing reported an error.
                AppSettings.getInstance(getApplicationContext()).setBoolean("IS_GEOFENCE_AS_ISSUE", true);
                broadcastResult(233542343, 233542343,
                        status);
            }
        }
    }

    protected ArrayList<Geofence> geofences = new ArrayList< >();

    public static void startServiceWithRequest(Context context, boolean showMessage, int requestCode) {
        Intent myLogicService = new Intent(context, LocationService.class);
        // With showMessage the fbMode is 1253252343, otherwise 125325. onStartCommand acts on
        // both. The request code travels as LOCATION_SERVICE_REQUEST_CODE and is echoed back when
        // the request is answered.
        myLogicService.putExtra("fbMode", showMessage ? 1253252343 : 125325);
        myLogicService.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        context.startService(myLogicService);

    }

    /**
     * Delivers a cached location when it is usable, otherwise asks the fused provider for the last location.
     */
    public static void requestLastLocation(final BaseMtripActivity activity, final OnSuccessListener<Location> onSuccessListener, final int requestCode) {
        // A fresh cached fix is handed over at once, but only when activity.isAtDestination,
        // called with false, accepts it. Otherwise the provider is asked.
        Location location = LocationCache.getInstance().getFreshLocation();
        if (location != null && activity.isAtDestination(location, MtripDao.getInstance(activity.getApplicationContext()), false)) {
            onSuccessListener.onSuccess(location);
        } else {
            // Message 95 goes out before the permission check, so it is sent even when the method
            // then returns for lack of permission.
            activity.sendEmptyMessage(95);
            // At least one of the fine or coarse permissions is needed. With neither, the method
            // returns and the listener is never called.
            if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The listener is registered with the activity as its scope, so the Task API drops it
            // when the activity stops.
            LocationServices.getFusedLocationProviderClient(activity.getApplicationContext())
                    .getLastLocation().addOnSuccessListener(activity, new LocationSuccessListener(activity, requestCode, onSuccessListener));
        }
    }

    /**
     * Request position and invokes his serviceCode.
     *
     * @return true if a location request was started.
     */
    public static boolean requestLocation(BaseMtripActivity activity, boolean showDialog, int requestCode) {
        if (activity == null) {
            return false;
        }
        // The first permission check shows no dialog. A status of 1148 leads to a second check
        // that uses showDialog, with code 5151 when requestCode is 3992 and 51 otherwise. Any
        // other first status goes on to the settings check and the start of the service.
        int status = activity.requestLocationPermission(false, 51);
        final Intent intent;

        if (status == 1148) {

            status = activity.requestLocationPermission(showDialog, requestCode == 3992 ? 5151 : 51);
            if (status == 1149) {
                // A new intent is built here instead of using BROADCAST_INTENT, so the shared
                // template's extras stay unchanged.
                intent = (new Intent("com.velbevik.dl3"));
                intent.putExtra("fbMode", 1253252);
                intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                return false;
            }

        } else {

            // When showDialog is set and ensureLocationEnabled returns true, no request is
            // started.
            if (showDialog && (activity.ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings))) {
                return false;
            }
            // Map screens asking with code 3992 first have the device settings checked against a
            // high-accuracy request (2 s interval, 1 s fastest). True is returned as soon as the
            // check is queued, before its outcome reaches the settings listeners.
            if ((activity instanceof MapViewActivity || activity instanceof MapViewRoutingActivity) && (requestCode == 3992)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(2 * 1000);

                locationRequest.setFastestInterval(1 * 1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);

                Task<LocationSettingsResponse> task =
                        LocationServices.getSettingsClient(activity).
                                checkLocationSettings(builder.build());
                task.addOnSuccessListener(activity, new SettingsSuccessListener(activity, showDialog, requestCode));

                task.addOnFailureListener(activity, new SettingsFailureListener(activity));

                return true;
            } else {

                // Every other caller starts the service directly.
                startServiceWithRequest(activity, showDialog, requestCode);
                return true;
            }
        }
        // Reached only from the 1148 branch when the second status is not 1149. In that case
        // nothing has been started.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance owns its geofence manager. onDestroy stops it and drops the
        // reference.
        this.locationTracker = new GeofenceManager(getApplicationContext());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Fixes from the fused provider and, through platformListener, from Android's providers
        // all arrive in this callback.
        this.locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult location) {
                super.onLocationResult(location);


                try {
                    if (location != null) {
                        // This is the newest fix in the batch. When it is null, the notification
                        // text reads "Unknown location".
                        Location lastLocation = location.getLastLocation();
                        // While the GPS waiting screen is active, each fix posts a notification
                        // with the fixed id 12345678, so later fixes replace the same
                        // notification.
                        if (LocationService.this.isWaitingForGps()) {
                            NotificationCompat.Builder builder;
                            builder = NotificationHelper.createBuilder(LocationService.this, "ALERT_CHANNEL_1");

                            final String message = lastLocation == null
                                    ? "Unknown location"
                                    : "(" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + ")";
                            final String contentString = "Location Updated: " + DateFormat.getDateTimeInstance().format(new Date());
                            NotificationCompat.Builder builder1 = builder.setContentText(message)
                                    .setContentTitle(contentString)
                                    .setOngoing(true)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.mipmap.icon)
                                    .setTicker(message)
                                    .setWhen(System.currentTimeMillis());

                            if (LocationService.this.notificationManager == null) {
                                LocationService.this.notificationManager = NotificationHelper.createChannel(getApplicationContext(), LocationService.this.getString(R.string.Alert), "ALERT_CHANNEL_1", false);
                            }
                            LocationService.this.notificationManager.notify(12345678, builder1.build());
                        }
                        final AppSettings[] appSettings = new AppSettings[1];
                        appSettings[0] = AppSettings.getInstance(getApplicationContext());
                        // The mode read here decides which queued request codes get an answer in
                        // the loop below.
                        final int currentMode = appSettings[0].getInt("GPS_MODE", WaitingGPSFragment.MODE_OFF);
                        // The previous value of the field is kept before it is overwritten, for
                        // the distance check in the finally block.
                        final Location previousLocation = LocationService.this.lastLocation;
                        new EmptyHolder((byte) 0);
                        LocationService.this.isProcessing = true;

                        StringBuilder sb = new StringBuilder();
                        sb.append("  onLocationChanged ");
                        sb.append(lastLocation);
                        AppUtils.logState();

                        try {
                            // The raw fix goes into the cache, and the field takes back the
                            // cache's fresh location. Queued requests therefore receive what the
                            // cache reports, which can be null.
                            LocationCache.getInstance().setLastLocation(lastLocation);
                            LocationService.this.lastLocation = LocationCache.getInstance().getFreshLocation();

                            // The loop runs over a snapshot while the shared queue is emptied.
                            final List<Intent> pendingIntents = LocationService.this.getPendingIntents();
                            final ArrayList<Intent> actions = new ArrayList<>(pendingIntents);
                            LocationService.this.getPendingIntents().clear();
                            if (actions.size() > 0) {
                                // clean up the same actions only notify first
                                ArrayList<Integer> sameCodes = new ArrayList<>();
                                // For example, with queued codes 7, 7 and 45525 and GPS_MODE off,
                                // both 7s are skipped and only 45525 is answered. With the mode
                                // on, the first 7 and 45525 are answered. Each reply carries the
                                // stored intent's own fbMode.
                                for (int i = 0; i < actions.size(); ++i) {
                                    Intent storedIntent = actions.get(i);
                                    final int requestCode = storedIntent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                                    // Duplicate request codes are dropped so only the first queued
                                    // intent per code is answered. With the position off only the codes
                                    // 45535 and 45525 get a reply; every other queued request is
                                    // silently discarded.
                                    if (sameCodes.contains(requestCode) || (currentMode == WaitingGPSFragment.MODE_OFF && (requestCode != 45535 && requestCode != 45525))) {
                                        continue;
                                    }
                                    sameCodes.add(requestCode);
                                    LocationService.this.broadcastResult(
                                            storedIntent.getIntExtra("fbMode", -1), requestCode,
                                            LocationService.this.lastLocation);
                                }
                            } else if (currentMode != WaitingGPSFragment.MODE_OFF) {
                                // When nothing is queued and the mode is not off, the raw fix (not
                                // the cache's fresh value) is broadcast with fbMode 125325 and
                                // request code -1.
                                LocationService.this.broadcastResult(125325, -1, lastLocation);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        } finally {
                            LocationService.this.isProcessing = false;
                            // Destination and geofence work run on the first fix, or when the new
                            // fix is more than 10 m from the previous field value. A fix 4 m away
                            // skips both.
                            boolean performCheck = previousLocation == null ||
                                    MapUtils.distanceMeters(previousLocation.getLatitude(), previousLocation.getLongitude(),
                                            lastLocation.getLatitude(), lastLocation.getLongitude()) > 10;

                            if (performCheck) {
                                LocationService.this.checkDestination(lastLocation);
                                LocationService.this.locationTracker.handleLocationUpdate(lastLocation);
                            }
                            // Settings are fetched again after the broadcasts before deciding
                            // whether to keep tracking.
                            appSettings[0] = AppSettings.getInstance(getApplicationContext());
                            boolean isNotDisabled = appSettings[0].getInt("GPS_MODE", WaitingGPSFragment.MODE_OFF) == WaitingGPSFragment.MODE_OFF;
                            boolean isTracking = appSettings[0].getBoolean("IS_GEOFENCE_ACTIVED", false) ||
                                    appSettings[0].getBoolean("HAS_TRACKING_ACTIVED");
                            // With the position off and neither geofencing nor tracking active, updates
                            // stop after this fix. Otherwise a high-accuracy request is downgraded
                            // to priority 102 and re-registered, so high accuracy lasts for one
                            // result only.
                            if (isNotDisabled && !isTracking) {
                                LocationService.this.stopTracking();
                            } else if (isNotDisabled && LocationService.this.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                                LocationService.this.configureRequest(102);
                                LocationService.this.requestUpdates();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        };

        // Only the request object is built here. Updates start later, when requestUpdates is
        // called through onLastLocationReceived or updateTracking.
        configureRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
        final HandlerThread handlerThread = new HandlerThread("LocationService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The notification manager is created here when waiting for GPS at creation; otherwise the
        // callback creates it when it is first needed.
        if (isWaitingForGps()) {
            this.notificationManager = NotificationHelper.createChannel(getApplicationContext(), getString(R.string.Alert), "ALERT_CHANNEL_1", false);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public int onStartCommand(Intent intent, int flags, int startId) {

        EmptyHolder emptyHolder = new EmptyHolder();

        try {
            // When the app is not ready, the intent is ignored, and START_NOT_STICKY keeps the
            // system from restarting the service with it.
            if (!AppUtils.isAppReady(this)) {
                return START_NOT_STICKY;
            }
            int fbMode = -1;

            if (intent != null) {
                fbMode = intent.getIntExtra("fbMode", -1);
            }

            // Only these three fbModes trigger work. Any other intent is ignored.
            if (fbMode == 1253252343 || fbMode == 125325
                    || fbMode == 233342343) {
                int geofenceRequest = -1;
                if (intent != null) {
                    geofenceRequest = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                }
                // Only positive request codes are queued for the callback to answer. An intent
                // without a code (-1) is not queued, but it still triggers the last-location
                // lookup below.
                if (intent != null && geofenceRequest > 0) {
                    LocationService.this.getPendingIntents().add(intent);
                }
                // Without Play services, the request is answered at once from the newest
                // last-known fix of Android's enabled providers.
                if (!AppUtils.isGooglePlayAvailable(this)) {
                    onLastLocationReceived(this, geofenceRequest, lastPlatformLocation());
                } else {
                    // The fused last location goes to LocationModeSuccessListener together with
                    // this service and the request code. Failures go to LocationFailureListener.
                    fusedLocationClient
                            .getLastLocation()
                            .addOnSuccessListener(new LocationModeSuccessListener(this, emptyHolder, geofenceRequest))
                            .addOnFailureListener(new LocationFailureListener(this));
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logState();
        // stopTracking removes both the fused and the platform listener, so no further fix reaches
        // the callback.
        stopTracking();
        if (getPendingIntents() != null) {
            getPendingIntents().clear();
        }
        if (geofences != null) {
            geofences.clear();
        }

        if (locationTask != null) {
            locationTask.cancel(true);
        }
        locationTask = null;
        locationRequest = null;
        // Drops any work still posted to the handler thread's queue.
        handler.removeCallbacksAndMessages(null);
        if (this.locationTracker != null) {
            this.locationTracker.stopGeofencing();
            this.locationTracker = null;
        }

    }

    /**
     * Utility method to configure current LocationRequest object
     * with the given priority.
     */
    private void configureRequest(int priority) {
        // Each call builds a new request object. It takes effect only when requestUpdates
        // registers it again.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2 * 1000);

        locationRequest.setFastestInterval(1 * 1000);
        this.locationRequest.setPriority(priority);
        this.priority = priority;
    }

    private boolean isWaitingForGps() {
        return WaitingGPSFragment.isWaiting();

    }

    private synchronized List<Intent> getPendingIntents() {
        return this.pendingIntents;
    }

    /**
     * This method is used to broadcast info messages.
     */
    private void broadcastResult(int fbMode, int locationAction, Parcelable parcelable) {

        // Keys that are not set here keep their earlier values on the template.
        // BRODCAST_INFO_INTENT is removed for a null payload, so an earlier Status or Location is
        // not sent again by mistake.
        LocationService.BROADCAST_INTENT.putExtra("LOCATION_SERVICE_REQUEST_CODE", locationAction);
        LocationService.BROADCAST_INTENT.putExtra("fbMode", fbMode);
        if (parcelable == null) {
            LocationService.BROADCAST_INTENT.removeExtra("BRODCAST_INFO_INTENT");
        } else {
            LocationService.BROADCAST_INTENT.putExtra("BRODCAST_INFO_INTENT", parcelable);
        }
        // Every receiver of "com.velbevik.dl3" is registered with the LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LocationService.BROADCAST_INTENT));
    }

    private void checkDestination(final Location location) {
        if (location != null) {

            // The lookup runs only while GPS is enabled and the coordinate is valid. It then runs
            // off the main thread in an AsyncTask.
            if (AppUtils.isGpsEnabled(this.getApplicationContext()) && MapUtils.isValidCoordinate(location.getLatitude(), location.getLongitude())) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected final Boolean doInBackground(Void... params) {
                        return this.checkIsAtDestination();
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                    }

                    private Boolean checkIsAtDestination() {
                        try {
                            MtripDao dao = MtripDao.getInstance(LocationService.this.getApplicationContext());
                            final boolean isAtDestination = BoundingBox.hasLocationRecord(dao, location);
                            final Context context = LocationService.this.getApplicationContext();
                            final AppSettings instance = AppSettings.getInstance(context);
                            // cur_sub_userAtDestination_trilio moves to 1 on arrival and from 1 to
                            // 2 on leaving, and each move resets KEY_HAS_NOTIF_SENDED to false. A
                            // fix that keeps the same state changes neither key. For example,
                            // values 1 and then 1 write nothing.
                            if (isAtDestination) {
                                if (instance.getInt("cur_sub_userAtDestination_trilio", -1) != 1) {
                                    instance.setInt("cur_sub_userAtDestination_trilio", 1);
                                    instance.setBoolean("KEY_HAS_NOTIF_SENDED", false);
                                }
                            } else {
                                if (instance.getInt("cur_sub_userAtDestination_trilio", -1) == 1) {
                                    instance.setInt("cur_sub_userAtDestination_trilio", 2);
                                    instance.setBoolean("KEY_HAS_NOTIF_SENDED", false);
                                }
                            }
                            // Trips are synced after every check, whether or not the state
                            // changed.
                            SyncLauncher.syncTrips(context);
                            return isAtDestination;
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                            // Errors give false. onPostExecute does nothing with the result.
                            return Boolean.FALSE;
                        }
                    }
                }.execute();

            }
        }
    }

    private void stopTracking() {
        AppUtils.logState();
        // After this, priority no longer equals high accuracy. A later request code 2 in
        // onLastLocationReceived then calls updateTracking, and the callback's downgrade step is
        // skipped.
        this.priority = -1;
        this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(platformListener);
        getPendingIntents().clear();
    }

    @SuppressLint("MissingPermission")
    final void requestUpdates() {
        // The existing fused registration is removed first, so repeated calls do not stack
        // callbacks.
        fusedLocationClient.removeLocationUpdates(this.locationCallback);
        if (!AppUtils.isGooglePlayAvailable(this)) {
            // No fused provider without Google Play services: Android's own providers feed the
            // same callback.
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            manager.removeUpdates(platformListener);
            // Every enabled provider is registered with the request's interval and a minimum
            // distance of 0, and delivers on the main looper.
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, locationRequest.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
            return;
        }
        // Registers whatever request configureRequest built last. Fixes are delivered on the
        // looper of the calling thread.
        fusedLocationClient.requestLocationUpdates(this.locationRequest, locationCallback, Looper.myLooper());
    }

    /** Hands the fixes of Android's LocationManager to the fused provider's callback. */
    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each single fix is wrapped in a LocationResult, so the callback handles both sources
            // the same way.
            locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** The newest last-known fix of Android's enabled providers, null when none has one. */
    @SuppressLint("MissingPermission")
    private Location lastPlatformLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The fix with the greatest time wins. For example, a GPS fix at time 100 and a
            // network fix at time 200 give the network fix.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Any sendBroadcast on this service goes through LocalBroadcastManager, so only receivers
        // in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @SuppressLint("MissingPermission")
    final void updateTracking() {
        final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        // Tracking stops only when all three hold: the position off, geofencing off and tracking off;
        // otherwise updates are (re)requested.
        final boolean b = appSettings.getInt("GPS_MODE", WaitingGPSFragment.MODE_OFF) == WaitingGPSFragment.MODE_OFF
                && !appSettings.getBoolean("IS_GEOFENCE_ACTIVED", false) &&
                !appSettings.getBoolean("HAS_TRACKING_ACTIVED");
        // requestUpdates registers the request object that is still stored, keeping its earlier
        // priority even after stopTracking has set the field to -1.
        if (b) {
            stopTracking();
        } else {
            requestUpdates();
        }
    }

    static void onActivityLastLocation(BaseMtripActivity activity, int requestCode, OnSuccessListener listener, Location location) {
        // An invalid fix starts a new request, this time allowing a dialog.
        if (!MapUtils.isValidLocation(location)) {
            requestLocation(activity, true, requestCode);
            return;
        }
        // Ends the waiting shown by message 95 before the lookup started.
        activity.postMessage(95);
        // The fix is kept where the screens it opens read it (the nearby list), as a fix the
        // service finds is (onLastLocationReceived).
        LocationCache.getInstance().setLastLocation(location);
        // The listener is called only when isAtDestination, called with true, accepts the fix and
        // a listener was given.
        if (activity.isAtDestination(location, MtripDao.getInstance(activity.getApplicationContext()), true) && listener != null) {
            listener.onSuccess(location);
        }
    }

    static void onLocationSettingsSatisfied(BaseMtripActivity activity, boolean showMessage, int requestCode) {
        startServiceWithRequest(activity, showMessage, requestCode);
    }

    static void onLocationSettingsFailure(BaseMtripActivity activity, Exception exception) {
        // status code 6: the settings can be fixed by showing a resolution dialog
        if (((ApiException) exception).getStatusCode() == 6) {
            try {
                ((ResolvableApiException) exception).startResolutionForResult(activity, 55);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    static void onLastLocationReceived(LocationService service, int requestCode, Location location) {
        // Request codes 121120, 399221 and 399441 return early and skip the final requestUpdates.
        // 121120 and 399441 reach updateTracking instead, which may stop or (re)request updates.
        if (requestCode == 2 && service.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            service.updateTracking();
        }
        if (requestCode == 121120) {
            service.updateTracking();
            AppUtils.logState();
            service.broadcastResult(1253252343, 121120, null);
            return;
        }
        if (requestCode == 399221) {
            // Code 399221 clears the geofence manager's last location and the registration flag,
            // then registers updates again.
            service.locationTracker.clearLastLocation();
            AppSettings.getInstance(service.getApplicationContext()).setBoolean("IS_GEOFENCE_REGISTRED", false);
            service.requestUpdates();
            return;
        }
        if (requestCode == 399441) {
            service.updateTracking();
            return;
        }
        // Because && binds tighter than ||, codes 45525 and 45535 are broadcast only with a valid
        // fix, while any other code is always broadcast. For example, 45525 with an invalid fix
        // broadcasts nothing but still reaches requestUpdates.
        if (MapUtils.isValidLocation(location) || requestCode != 45525 && requestCode != 45535) {
            StringBuilder sb = new StringBuilder();
            sb.append("  onLocationChanged ");
            sb.append(location);
            AppUtils.logState();
            try {
                if (!service.isProcessing) {
                    LocationCache.getInstance().setLastLocation(location);
                }
                // The cache's fresh value is broadcast even when the cache write was skipped.
                service.broadcastResult(1253252343, requestCode, LocationCache.getInstance().getFreshLocation());
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        // Every path that did not return early ends by registering updates.
        service.requestUpdates();
    }

    public static void noOp() {
        //No op method
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
