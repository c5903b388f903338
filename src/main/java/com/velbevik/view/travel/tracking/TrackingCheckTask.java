/*
 * Decides off the main thread whether to prompt for trip location tracking or to start the
 * location service, then acts on that decision on the main thread. onPreExecute marks the host
 * busy. doInBackground builds a two-flag result from the host's voyage, the trip dates and the
 * stored UTA setting. onPostExecute clears busy, then either shows the authorization dialog or
 * starts LocationService with the second flag. The activity is held through a weak reference, so
 * an activity that has been collected or is finishing skips the post-execute work.
 */
package com.velbevik.view.travel.tracking;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * T must be both the activity and the host, so a single weak reference serves for dialogs,
 * settings, the busy flag and the voyage.
 */
public final class TrackingCheckTask<T extends BaseMtripActivity & TrackingCheckTask.TrackingHost> extends AsyncTask<Void,Void,Boolean[]> {

    public interface TrackingHost extends ProgressListener{
        VoyageMenu getVoyage();
    }
    
    public interface ProgressListener {
        void setBusy(boolean busy);
    }
    
    WeakReference<T> activityRef;
    
    public TrackingCheckTask(T activity) {
        this.activityRef = new WeakReference<T>(activity);
    }
    
    
    @Override
    protected final Boolean[] doInBackground(Void... params) {
        return checkTracking();
    }
    
    
    public final void startCheck() {
        super.execute();
    }
    
    @Override
    protected final void onPostExecute(Boolean[] result) {
        super.onPostExecute(result);
        final BaseMtripActivity activity = this.activityRef.get();
        // A null result, or a collected or finishing activity, ends the task here without clearing
        // busy.
        if(activity == null || activity.isFinishing() || result == null) {
            return;
        }
        
        final TrackingHost host = this.activityRef.get();
        if(host != null) {
            host.setBusy(false);
        }
        
        AppUtils.logDebug();
        
        if(result[0] && !activity.isFinishing()) {
            activity.showDialog(activity.getString(R.string.Later), activity.getString(R.string.Authorization_granted),
                    activity.getString(R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) + "\n\n" +
                            activity.getString(R.string.You_may_change_this_option_later_on_by_going_to__Settings___),
                    R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__);
        } else {
            // Reached whenever flag 0 is false, including every no-tracking result, so in those
            // cases the service is started with false.
            LocationService.startServiceWithRequest(activity, result[1], 3992);
        }
    }
    
    /**
     * 0 - show the tracking authorization dialog
     * 1 - flag passed when starting the location service
     */
    private Boolean[] checkTracking() {
        try {
            final VoyageMenu voyage = this.activityRef.get().getVoyage();
            final BaseMtripActivity activity = this.activityRef.get();
            if(voyage == null || activity == null || activity.isFinishing()) {
                return new Boolean[]{Boolean.FALSE,Boolean.FALSE};
            }
            
            final long now = System.currentTimeMillis();
            Date[] dates = voyage.dates;
            if(dates == null) {
                return new Boolean[]{Boolean.FALSE,Boolean.FALSE};
            }
            // no tracking once the trip ended more than a day ago
            if (now >= dates[1].getTime() + DateUtils.DAY_IN_MILLIS) {
                return new Boolean[]{Boolean.FALSE,Boolean.FALSE};
            }
            
            
            if (!voyage.hasBookingOptions) {
                " no tracking option available for voyageIdMtrip : ".concat(String.valueOf(voyage.voyageId));
                AppUtils.logDebug();

                return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
            } else if (!voyage.hasConcurItems) { // set from "prompt_travellers_before_tracking_gps"
                " has tracking option without prompt : ".concat(String.valueOf(voyage.voyageId));
                AppUtils.logDebug();
                return new Boolean[]{Boolean.FALSE, Boolean.TRUE};
            } else {
                // -1 is the default for a missing UTA value and asks for the dialog; a stored 3
                // starts the service with true, and any other stored value with false.
                final int UTA = AppSettings.getInstance(activity.getApplicationContext()).getInt("UTA", -1);
                if (UTA == -1) {
                    " has tracking option with prompt but no anwser yet : ".concat(String.valueOf(voyage.voyageId));
                    AppUtils.logDebug();
                    return new Boolean[]{Boolean.TRUE, Boolean.FALSE};
                } else {
                    " prompt if there is issue with current location setting and user has been allowed tracking ".concat(String.valueOf(voyage.voyageId));
                    AppUtils.logDebug();
                    return new Boolean[]{Boolean.FALSE, UTA == 3};
                }

            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }finally {
            AppUtils.closeCursor((Cursor)null);
        }
        
        // Reached only after an exception, and gives the same result as no tracking.
        return new Boolean[]{false,false};
    }
    
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        final TrackingHost host = this.activityRef.get();
        if(host != null) {
            host.setBusy(true);
        }
    }
}
