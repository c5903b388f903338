/*
 * Keeps a periodic JobScheduler job that asks the fused location provider for the last known
 * location and then finishes. scheduleJob registers the job under a fixed id, keeping or replacing
 * an existing one as the caller asks. When the system starts the job, onStartJob checks for a
 * location permission and requests the last location. onLastLocation then either finishes the job
 * with a reschedule request or hands the job parameters to a LocationFetchTask. That AsyncTask
 * calls jobFinished from its background thread through a weak reference to the service.
 */
package com.velbevik.dao.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.velbevik.tools.AppUtils;

import java.lang.ref.WeakReference;

public class LocationJobService extends JobService {

    /**
     * Holds the most recent background task, so a new location result can cancel one that is still
     * running.
     */
    LocationFetchTask locationTask;

    /**
     * With disableAndRestart false, an already pending job is kept as it is. With true, it is
     * cancelled and rebuilt so new settings take effect.
     */
    public static void scheduleJob(Context context, boolean disableAndRestart) {
        int schedulerId = 0;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean hasBeenScheduled = false;

        if (jobScheduler != null) {
            // JobScheduler.getPendingJob only exists from API 24. Older systems scan all pending
            // jobs for the id instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                    if (jobInfo.getId() == 1268934) {
                        hasBeenScheduled = true;
                    }
                }
            } else {
                hasBeenScheduled = (jobScheduler.getPendingJob(1268934) != null);
            }
        }
        if (hasBeenScheduled) {
            if (!disableAndRestart) {
                AppUtils.logTrace();
                return;
            } else {
                scheduler.cancel(1268934);
                AppUtils.logTrace();
            }
        }

        scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            JobInfo.Builder builder = new JobInfo.Builder(1268934,
                    new ComponentName(context, LocationJobService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24, periods shorter than JobInfo.getMinPeriodMillis are not allowed.
                // The older branch uses 900000 ms, which is 15 minutes.
                builder.setPeriodic(JobInfo.getMinPeriodMillis());
            } else {
                builder.setPeriodic(900000L);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(true);
            }

            // NETWORK_TYPE_ANY means the job runs only while some network is connected. On API 26
            // and later, it also waits until the battery is not low.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);

            schedulerId = scheduler.schedule(builder.build());
        }
        if (schedulerId == JobScheduler.RESULT_SUCCESS) {
            AppUtils.logTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logTrace();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logTrace();
        return START_STICKY; // restart unless stopService
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logTrace();
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.logTrace();
        // The job needs at least one of fine or coarse location. Without either, returning false
        // tells the system the job is already complete.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        Task<Location> task = locationClient.getLastLocation();
        task.addOnCompleteListener(completedTask -> onLastLocation(params, completedTask));

        // Returning true keeps the job open until jobFinished is called, either in onLastLocation
        // or in the background task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppUtils.logTrace();
        // Returning false asks the system not to reschedule this run when it stops the job early.
        // Later periodic runs still take place.
        return false;
    }

    // Restarts the background task with the last known location, which then finishes the job.
    private void onLastLocation(JobParameters params, Task<Location> task) {
        if (task.isSuccessful()) {
            Location location = task.getResult();
            // Any earlier task still in flight is cancelled before its replacement is created, so
            // at most one task is tracked at a time.
            if (locationTask != null && !locationTask.isCancelled()) {
                locationTask.cancel(true);
            }
            locationTask = new LocationFetchTask(params, this);
            // A null last location still reaches doInBackground as a one-element array, because
            // the argument's static type is Location. So the job is still finished in that case.
            locationTask.execute(location);
        } else {
            AppUtils.logTrace();
            // A failed lookup finishes the job here and asks for a reschedule.
            jobFinished(params, true);
        }
    }

    private static final class LocationFetchTask extends AsyncTask<Location, Void, Void> {
        /**
         * The weak reference lets the service be collected while the task runs. If it has been,
         * the task returns without calling jobFinished.
         */
        private final WeakReference<LocationJobService> serviceRef;
        private final JobParameters jobParams;

        @Override
        protected final Void doInBackground(Location... locations) {
            try {
                if (serviceRef == null || locations == null || locations.length <= 0)
                    return null;
                LocationJobService service = serviceRef.get();
                if (service == null)
                    return null;
                JobParameters params = this.jobParams;
                service.getApplicationContext();

                AppUtils.logTrace();
                // Passing false asks for no extra reschedule. The periodic schedule set in
                // scheduleJob still governs the next run.
                service.jobFinished(params, false);
            } catch (Exception e) {
                AppUtils.handleException(e, false);
            }
            return null;
        }

        private LocationFetchTask(JobParameters params, LocationJobService service) {
            this.serviceRef = new WeakReference<>(service);
            this.jobParams = params;
        }

    }
}
