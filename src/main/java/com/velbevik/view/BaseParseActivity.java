/*
 * Base screen that turns notification broadcasts and notification launch intents into dialogs,
 * chat panels and screen changes. A receiver built in the constructor listens on the global action
 * com.velbevik.dl while a standard screen is resumed. It marks each broadcast it recognises with
 * RESULT_OK and routes it by its fbMode code. startBackgroundServices handles similar codes when
 * the screen was started from a notification, and both paths share handleNotificationIntent,
 * showRatingDialog and showCancelDialog. onResume also asks NotificationIntentService for anything
 * pending once the receiver is in place.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.fragment.chat.ui.ChatFragment;
import com.velbevik.view.fragment.dialog.ModalAlertDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.travel.TravelTasks;

public abstract class BaseParseActivity extends BaseMainMtripActivity {

    /***************************************************************************************************************
     * PROPERTIES
     ***************************************************************************************************************/
    private BroadcastReceiver notificationReceiver;
    /**
     * Registered through the global registerReceiver, not LocalBroadcastManager. That makes it a
     * separate channel from the local receiver in BaseProgressActivity, which uses the same action
     * name.
     */
    private IntentFilter filter = new IntentFilter("com.velbevik.dl");

    public BaseParseActivity() {
        super();
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final int fb = intent.getIntExtra("fbMode", -1);
                // Every recognised code sets RESULT_OK first, so an ordered broadcast reports that
                // a resumed screen took it. Unknown codes leave the result unchanged.
                if (fb == LocationService.FB_GEOFENCE) {
                    setResultCode(Activity.RESULT_OK);
                    handleNotificationIntent(intent, fb);
                } else if (fb == 123124356) {
                    setResultCode(Activity.RESULT_OK);
                    ChatFragment.showChat(getSupportFragmentManager(), intent.getStringExtra("BRODCAST_INFO_TI_INTENT"), intent.getStringExtra("BRODCAST_INFO_VI_INTENT"));
                } else if (fb == 1231435694) {
                    setResultCode(Activity.RESULT_OK);
                    final String vi = intent.getStringExtra("BRODCAST_INFO_VI_INTENT");
                    // A blank voyage id is skipped, while a non-numeric one makes Integer.valueOf
                    // throw.
                    if (!CommonUtils.isBlank(vi)) {
                        ActivityActions.resetVoyage(Integer.valueOf(vi), BaseParseActivity.this);
                    }
                } else if (fb == 1231243569) {
                    setResultCode(Activity.RESULT_OK);
                    final String ti = intent.getStringExtra("BRODCAST_INFO_TI_INTENT");
                    final String vi = intent.getStringExtra("BRODCAST_INFO_VI_INTENT");
                    // Both ids are required. If either is blank, the broadcast is still marked
                    // handled but nothing loads.
                    if (CommonUtils.isBlank(vi) || CommonUtils.isBlank(ti)) {
                        return;
                    }
                    BaseParseActivity.this.getSupportFragmentManager();
                    TravelTasks.loadVoyageDetail(BaseParseActivity.this, Integer.valueOf(vi), Integer.valueOf(ti));
                } else if (fb == 123125 || fb == 12312435) {
                    setResultCode(Activity.RESULT_OK);
                    handleNotificationIntent(intent, fb);
                } else if (fb == 112564) {
                    setResultCode(Activity.RESULT_OK);
                    showCancelDialog(intent);
                } else if (fb == 1125) {
                    setResultCode(Activity.RESULT_OK);
                    handleNotificationIntent(intent, fb);
                } else if (fb == 11256) {
                    setResultCode(Activity.RESULT_OK);
                    showRatingDialog();
                } else if (fb == 1122356) {
                    setResultCode(Activity.RESULT_OK);
                    ModalAlertDialog.showWithIntent(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Route), getString(R.string.It_s_time_to_head_back_to_your_ship__), R.string.It_s_time_to_head_back_to_your_ship__, intent);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notificationReceiver = null;
        filter = null;
    }

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        // Only standard activities act on a launch intent, matching the check onResume uses before
        // registering the receiver.
        if (!isStandardActivity()) {
            return;
        } else {
            if (getIntent() != null) {
                // Launch intents use their own set of codes. Here 1231256 shows the rating dialog,
                // while the receiver uses 11256 for that.
                int fb = getIntent().getIntExtra("fbMode", -1);
                if (fb == 123125 || fb == 12312435) {
                    handleNotificationIntent(getIntent(), fb);
                } else if (fb == 1231256) {
                    showRatingDialog();
                } else if (fb == 112564) {
                    showCancelDialog(getIntent());
                }
            }
        }
    }

    protected final void handleNotificationIntent(Intent intent, int fb) {
        if (fb == LocationService.FB_GEOFENCE) {
            // extra holds "<id>###<zidMtrip>"
            String bigData = intent.getStringExtra("BRODCAST_INFO_INTENT");
            // The extra must be present and split into two integer parts, or the split, the index
            // or the parse throws. For example, "12###4" gives id 12 and ZIDMTRIP 4.
            String[] parts = bigData.split("###");
            Integer id = Integer.valueOf(parts[0]);
            Integer zidMtrip = Integer.valueOf(parts[1]);
            Intent to = new Intent(this, BrowseResultPoiGeofenceActivity.class);
            to.putExtra("fbMode", LocationService.FB_GEOFENCE);
            to.putExtra("_id", id);
            to.putExtra("ZIDMTRIP", zidMtrip);
            // The current launch intent is passed along as KY_PARENT_INTENT, and this screen
            // finishes right after starting the geofence screen.
            to.putExtra("KY_PARENT_INTENT", getIntent());
            startActivity(to);
            finish();
        } else {
            // The tag pairs the code with the notification id, so each notification gets its own
            // tag. For example, fb 123125 with id 7 gives dialog123125_7, and a missing id gives
            // dialog123125_-1.
            final String fragmentTag = "dialog" + fb + "_" + intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
            if (fb == 12312435) {
                String bundleTitle = intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE");
                AppNavigator.openAboutVoyage(this, bundleTitle, fragmentTag);
            } else {
                final String ok = getString(R.string.Later);
                final String cancel = getString(R.string.Open_verb);
                String title = intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE");
                // Later is passed as the first button label and Open as the second. The dialog
                // code is always 123125, even when fb is 1125.
                AppNavigator.showDialogOrLoading(getSupportFragmentManager(), ok, cancel, title, 123125, intent.getStringExtra("BRODCAST_INFO_INTENT"), false, fragmentTag);
            }
        }
    }

    protected final void showRatingDialog() {
        final boolean isFeedbackActivity = this instanceof UserReviewListActivity;
        // No rating prompt is shown when the current screen is UserReviewListActivity.
        if (!isFeedbackActivity) {
            String title = getString(R.string.Rate_it__);
            String message = getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
            AppNavigator.showErrorDialog(getSupportFragmentManager(), title, message, R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void showCancelDialog(Intent intent) {
        // The body text comes from the body_key extra, and the whole intent is handed to the
        // dialog under code 734522534.
        ModalAlertDialog.showWithIntent(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Open_verb), intent.getStringExtra("body_key"), 734522534, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final String name = getClass().getName();
        final EmptyHolder aiv = new EmptyHolder();
        if (isStandardActivity()) {
            // Registration comes before notifyIfPending, so the receiver is already listening when
            // pending notifications are requested.
            registerReceiver(notificationReceiver, filter);
            NotificationIntentService.notifyIfPending(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isStandardActivity()) {
            try {
                // unregisterReceiver throws when the receiver is not registered, and the empty
                // catch absorbs that case.
                unregisterReceiver(notificationReceiver);
            } catch (Exception e) {
            }
        }
    }
}
