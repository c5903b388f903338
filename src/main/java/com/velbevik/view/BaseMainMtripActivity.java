/*
 * Base activity for the app's screens that turns dialog answers, permission results and settings
 * returns into actions, and wraps network, location, Play services, locale and analytics checks.
 * Dialogs are posted as Bundle messages to the MessageHandler, and their outcome arrives as a
 * request code in onAccepted or onResult2. These switch on plain numbers and on string resource
 * ids, and then either act directly or call empty hooks that subclasses override. The handler is
 * created in the constructor and cleared in onDestroy, and prefs is loaded lazily by getPrefs and
 * cleared on destroy. Locale is applied from prefs on resume, on configuration change and, for
 * four screen types, when background services start.
 */
package com.velbevik.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.MtripApplication;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.cursors.MessageHandler;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper.ResultListener;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.fragment.rating.ReviewListDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Abstract parent whose result callbacks and permission handler are shared by subclasses; request
 * codes used by dialogs opened anywhere in the app must match the cases handled here or they are
 * silently ignored.
 */
public abstract class BaseMainMtripActivity extends BaseInAppActivity implements ResultListener, StringChecker {
    /**
     * Per-instance message handler; it is null after onDestroy, so code that may run late must
     * check it, as postMessage and sendEmptyMessage do.
     */
    public MessageHandler handler;

    /**
     * Creating the handler in the constructor means it exists before any lifecycle callback, so
     * dialogs can be posted as early as onCreate.
     */
    public BaseMainMtripActivity() {
        handler = new MessageHandler(this);
    }

    /**
     * Handles one outcome of a dialog: the if-chain catches large numeric codes and string
     * resource ids and returns early, then a switch covers small codes; a code matching neither
     * does nothing.
     */
    @Override
    public void onAccepted(final int requestCode, String data, Object object) {
        // For this visit code the notification id comes from the intent extra; a missing extra
        // defaults to -1, and any id of zero or less is left alone.
        if (requestCode == 734522534) {
            if (object instanceof Intent) {
                int nId = ((Intent) object).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nId <= 0)
                    return;
                NotificationHelper.cancelNotification(getApplicationContext(), nId);
            }
            return;
        } else if (requestCode == 1254535) {
            onDataLoaded();
            return;
        } else if (requestCode == R.string.Online_check_in_is_now_available
                || requestCode == 123125
                || requestCode == 12312435) {
            final int notificationId = Integer.valueOf(data.split("###")[0]);
            if (notificationId != -1) {
                NotificationHelper.cancelNotification(getApplicationContext(), notificationId);
            }
            return;
        } else if (requestCode == R.string.Do_you_want_to_proceed_now__) {
            // Records the moment this prompt was answered under LAST_TIM_POPUP, in milliseconds
            // since the epoch.
            AppSettings.getInstance(getApplicationContext()).setLong("LAST_TIM_POPUP", System.currentTimeMillis());
            return;
        }
        else if (requestCode == 2110) {
            // Builds the feedback body as optional text, then the code and app name: data
            // "file.zip" gives "file.zip\n2110__<app name>", while blank data gives just
            // "2110__<app name>".
            if (CommonUtils.isBlank(data)) data = "";
            else data += '\n';
            // The session instance is fetched and discarded before the static getAppName call, the
            // same order used in every feedback branch below.
            AppSession.getInstance(getApplicationContext());
            AppNavigator.sendFeedbackEmail((Activity) this,
                    data + requestCode + "__" + AppSession.getAppName());
            return;
        }
        else if (requestCode == R.string.An_error_has_occured__please_try_later
                || requestCode == 1447) {
            // Here the body carries no user text, for example "1447__<app name>".
            AppSession.getInstance(getApplicationContext());
            AppNavigator.sendFeedbackEmail((Activity) this, requestCode + "__" + AppSession.getAppName());
            return;
        }
        else if (requestCode == 2111) {
            AppSession.getInstance(getApplicationContext());
            AppNavigator.sendFeedbackEmail((Activity) this,
                    requestCode + "__" + AppSession.getAppName());
            return;
        }
        else if (requestCode == R.string.error_installing_provider) {
            AppSession.getInstance(getApplicationContext());
            // Appends a fixed SSL note so support can tell this report apart from the other
            // feedback codes.
            AppNavigator.sendFeedbackEmail((Activity) this,
                    requestCode + "__" + AppSession.getAppName() + "\n Device is not secure against SSL exploit ");
            return;
        }
        else if (requestCode == 439) {
            // Code 439 simply closes the screen.
            finish();
            return;
        }
        // Code 3 opens a mail composer with the guide label plus app name as subject and data as
        // body; any failure, such as ActivityNotFoundException when no mail app exists, is
        // swallowed and nothing is shown.
        if (requestCode == 3) {
            try {
                final Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@tripapp.example", null));
                String subject = getString(R.string.Guide);
                AppSession.getInstance(getApplicationContext());
                intent.putExtra(Intent.EXTRA_SUBJECT, subject + " " + AppSession.getAppName());
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }
        switch (requestCode) {
            case 7:
            case 8:
                // Codes 7 and 8 come from network dialogs such as ensureNetwork; wireless settings
                // open with request code 116, and onActivityResult passes that code to super.
                startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 116);
                break;
            case 94:
                // Code 94 comes from the generic download error dialog of showDownloadError.
                cancelDownload();
                break;
            case 344:
                try {
                    // Code 344 comes from showTryAgainDialog; if the storage settings screen
                    // cannot be started the exception is logged without rethrowing.
                    startActivityForResult(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), requestCode);
                } catch (final Exception e) {
                    AppUtils.logException(e, false);
                }
                break;
            case 1445:
                // Code 1445 writes 2 under the UTA key instead of opening settings, unlike the
                // same code in onResult2.
                prefs.setInt("UTA", 2);
                break;
            case 2222: {
                final Context ctx = getApplicationContext();
                AppSession.getInstance(ctx);
                // Starts the purchase with the install id as payload and forces the Play services
                // check, so it still passes through checkInternet first.
                launchPurchaseFlow(AppSession.getInstallId(ctx), true);
                break;
            }
            case 9381:
            case 9382:
                try {
                    AppSession.getInstance(getApplicationContext());
                    AppNavigator.sendFeedbackEmail((Activity) this,
                            requestCode + "__" + AppSession.getAppName());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                break;
            // String resource ids are compile-time ints in the app module, which is why they can
            // serve as case labels next to plain numbers.
            case R.string.Are_you_the_provider_owner_of_this_point_of_interest__:
                SubjectListDialog.showDialog(getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    /**
     * Stops all downloads, then reports RESULT_CANCELED to whichever activity started this one and
     * closes it.
     */
    public void cancelDownload() {
        new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString())
                .append(".errorDuringDownloadingCancelClick() ");
        // Stop downloading
        AppUtils.cancelDownloads();
        // The result has to be set before finish so the caller sees the cancellation.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Same as ensureNetwork with the standard not-connected message, so it returns false and posts
     * a dialog when offline.
     */
    public boolean checkInternet() {
        return ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * check if you have network
     *
     * @param warnMessageId message id to show if application has not network
     * @return true if you have internet false otherwise
     */
    public final boolean ensureNetwork(final int warnMessageId) {

        // The dialog is posted through the handler and shown later, so this method returns false
        // before the user has answered; the answer comes back with code 7.
        final Context context = getApplicationContext();
        if (!AppUtils.isNetworkAvailable(context)) {
            // offer the network settings or a retry
            String negativeLabel = UiHelper.getSettingsLabel(context);
            String positiveLabel = getString(R.string.try_again);
            showDialog(negativeLabel, positiveLabel, getString(warnMessageId), 7);
            return false;
        }
        return true;
    }

    /**
     * Starts the background download service; reached through code 560 in onResult2.
     */
    public void refreshData() {
        DownloadLauncher.startDownload(getApplicationContext());
    }

    /**
     * Does exactly what cancelDownload does; it is the code 94 action in onResult2 while
     * cancelDownload is the code 94 action in onAccepted.
     */
    public void tryAgainDownload() {
        new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString())
                .append(".errorDuringDownloadingTryAgainClick() ");
        // stop Downloading
        AppUtils.cancelDownloads();
        // Calling off finish
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Every dialog posted this way shares the tag "loading" and is cancelable.
     */
    public final void showDialog(final String btnNegativeTxt, final String btnPositiveTxt, final String msg, int dialogType) {
        sendDialogMessage(btnNegativeTxt, btnPositiveTxt, msg, dialogType, "loading");
    }

    /**
     * Packs the texts, tag and id into message 310289; the id is the value the result callbacks
     * switch on, such as 7 from ensureNetwork or 1445 to 1447 from the permission handler.
     */
    private void sendDialogMessage(final String btnNegativeTxt, final String btnPositiveTxt, final String msg, int dialogType,
                                   String dlgTag) {
        Message message = handler.obtainMessage();
        message.what = 310289;
        Bundle bundle = new Bundle();
        bundle.putString("btnNegativeTxt", btnNegativeTxt);
        bundle.putString("btnPositiveTxt", btnPositiveTxt);
        bundle.putString("text", msg);
        // No payload is attached, so callbacks for these dialogs receive a null data string.
        bundle.putString("data", null);
        bundle.putString("tag", dlgTag);
        bundle.putBoolean("cancelable", true);
        bundle.putInt("id", dialogType);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Handles the other outcome of the same dialogs; many codes act differently here than in
     * onAccepted, for example 1254535 opens the store page instead of calling onDataLoaded.
     */
    @Override
    public void onResult2(final int requestCode, String data, Object object) {
        // For a cruise reminder the notification is cancelled only for positive ids, and the route
        // is launched from the same intent even when no id was present.
        if (requestCode ==R.string.It_s_time_to_head_back_to_your_ship__){
            if (object!=null && object instanceof Intent) {
                final Intent intent = (Intent) object;
                int nId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nId > 0) {
                    NotificationHelper.cancelNotification(getApplicationContext(), nId);
                }
                CruiseReceiver.launchRoute(this, intent);
            }
        }else if (requestCode == 734522534) {
            if (object!=null && object instanceof Intent) {
                final Intent intent = (Intent) object;
                int nId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (nId > 0) {
                    NotificationHelper.cancelNotification(getApplicationContext(), nId);
                }
                // Same pattern as the cruise case, but it starts the event visit flow.
                EventVisitReceiver.launchVisit(this, intent);
            }
        }else if(requestCode==R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__){
            UserReviewListDialog.showListDialog(getSupportFragmentManager());
        }
        else if (requestCode == 1254535) {
            // Opens this package's store page and closes the screen.
            AppNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), BaseMainMtripActivity.this);
            finish();
        } else if (requestCode == R.string.Online_check_in_is_now_available
                || requestCode == 123125
                || requestCode == 12312435) {
            String[] msg = data.split("###");
            final int notificationId = Integer.valueOf(msg[0]);
            final String url = msg[1];
            if (notificationId != -1) {
                NotificationHelper.cancelNotification(getApplicationContext(), notificationId);
            }
            // Code 12312435 and the online check-in code only cancel the notification; only 123125
            // goes on to open something.
            if (requestCode == 12312435) {
                return;
            }
            if (requestCode == 123125) {
                // A POI deep link is resolved on a background thread because it needs a database
                // query.
                if (url.startsWith("mtrip://poi/")) {
                    new AsyncTask<Void, Void, Integer[]>() {

                        @Override
                        protected Integer[] doInBackground(Void... params) {
                            return loadPoiIds();
                        }

                        private Integer[] loadPoiIds() {
                            try {
                                if (url.lastIndexOf("/") != -1) {
                                    int _id = Integer.valueOf(url.substring(url.lastIndexOf("/") + 1, url.length()));
                                    // The returned array is read as subject id at index 0 and POI
                                    // id at index 1 in onPostExecute.
                                    return Poi.querySubjectAndPoiIds(MtripDao.getInstance(getApplicationContext()), _id);
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer[] ids) {
                            super.onPostExecute(ids);

                            // Nothing opens if the lookup failed or the activity began closing
                            // while the query ran.
                            if (ids == null || isFinishing()) {
                                return;
                            }
                            Intent intent = new Intent(BaseMainMtripActivity.this, BrowseResultPoiGeofenceActivity.class);
                            intent.putExtra("fbMode", LocationService.FB_MODE);
                            intent.putExtra("_id", ids[1]);
                            intent.putExtra("ZIDMTRIP", ids[0]);
                            intent.putExtra("KEY_SHOULD_FINISH", true);
                            // The geofence screen gets this screen's intent and a flag to finish,
                            // and this screen finishes right after starting it, so it is replaced.
                            intent.putExtra("KY_PARENT_INTENT", getIntent());
                            startActivity(intent);
                            finish();
                        }
                    }.execute();
                } else {
                    // Any other URL goes to a web dialog; the task does no real work and only
                    // defers the dialog to onPostExecute on the main thread, where a closing
                    // activity is skipped.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            if (isFinishing())
                                return;
                            AppNavigator.openWebUrlDialog(-1, BaseMainMtripActivity.this, url, result, notificationId, false);
                        }

                    }.execute();
                }
            }
            return;
        } else {
            // Small codes: several only call hooks that are empty here, so their effect depends on
            // the subclass.
            switch (requestCode) {
                case 3:
                    onSupportAction();
                    break;
                case 6:
                    break;
                case 7:
                    onNetworkRetry();
                    break;
                case 8:
                    onNetworkAction();
                    break;
                case 9:
                    break;
                case 38:
                    // Code 38 expects data to be a numeric id; blank data is skipped, but
                    // non-numeric text throws NumberFormatException.
                    if (CommonUtils.isBlank(data)) break;
                    ReviewListDialog.showReviewListDialog(getSupportFragmentManager(), Integer.valueOf(data), false);
                    break;
                case 94:
                    tryAgainDownload();
                    break;
                case 324:
                    // Code 324 opens the system uninstall prompt for this package and closes the
                    // screen.
                    startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
                    finish();
                    break;
                case 344:
                    onInternalStorage();
                    break;
                case 560:
                    refreshData();
                    break;
                case 1445:
                case 1446:
                case 1447:
                    // Codes 1445, 1446 and 1447 come from the denied-permission dialogs below and
                    // open this app's details page, reusing the code as request code.
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), requestCode);
                    break;
                case 9381:
                    AppNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), this);
                    finish();
                    break;
                case 9382:
                    onSupportAction();
                    break;
                case 45525:
                case 45535:
                    // Both location codes open the location settings screen with the same code as
                    // request code.
                    openLocationSettings(requestCode);
                    break;
                case R.string.Are_you_the_provider_owner_of_this_point_of_interest__:
                    SubjectListDialog.showDialog(getSupportFragmentManager());
                    break;
                case R.string.Link_will_be_opened_in_STRING__:
                    AppNavigator.openUrlInBrowser(data, this);
                    break;
                case R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings:
                    // The GPS dialog from showGpsDialog and checkLocation lands here and opens
                    // location settings with request code 115.
                    openLocationSettings(115);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty hook run when code 1254535 is accepted; subclasses override it.
     */
    protected void onDataLoaded() {

    }

    /**
     * Empty hook for codes 3 and 9382 in onResult2.
     */
    public void onSupportAction() {
    }

    /**
     * Started for a result so the return from settings passes through onActivityResult.
     */
    private void openLocationSettings(final int requestCode) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }

    /**
     * A result code of 115 makes the screen recreate itself after super runs; request 1001 is
     * handled here and never reaches super; everything else goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 115) {
            super.onActivityResult(requestCode, resultCode, data);
            recreateActivity();
        } else {
            // 1001 is the Play services error dialog
            if (requestCode == 1001) {
                // A cancelled result from the Play Services dialog, used by launchPurchaseFlow, sends the
                // user to the Play Services store page.
                if (resultCode == RESULT_CANCELED) {
                    AppUtils.openInMarket("com.google.android.gms", this);
                }
            } else
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing callbacks drops pending dialog messages so none run against a destroyed
        // activity; the null fields then make later posts and getPrefs calls do nothing.
        super.onDestroy();
        if (handler != null) {
            handler.clearCallbacks();
            handler = null;
        }
        prefs = null;
    }

    @Override
    protected void startBackgroundServices(final Bundle savedInstanceState) {
        // prefs is loaded before the locale is applied; only these four screen types set the
        // locale at this point, the rest get it in onResume.
        super.startBackgroundServices(savedInstanceState);
        getPrefs();
        if (this instanceof GuideContainerSplashScreenActivity
                || this instanceof GuideActivity
                || this instanceof AugmentedRealityActivity
                || this instanceof BaseBrowsePoiActivity) {
            setLocale(prefs.locale);
        }
    }

    /**
     * Public and nullable: filled by getPrefs and cleared in onDestroy, so direct readers must
     * check for null as onConfigurationChanged does.
     */
    public AppSettings prefs;

    /**
     * Constant true field that no shown method reads.
     */
    private final boolean active = true;

    /**
     * Loads the shared settings once and caches them; it returns null when they were never loaded
     * and the activity is already finishing.
     */
    public final AppSettings getPrefs() {
        if (prefs == null && !isFinishing()) {
            prefs = AppSettings.getInstance(getApplicationContext());
        }
        return prefs;
    }

    /**
     * Reports a completed upgrade with a label naming the current screen type; the first matching
     * instanceof in this order wins, and a type not listed sends an empty label.
     */
    @Override
    public void onProductPurchased(String data) {
        super.onProductPurchased(data);
        String screenName = "";
        if (this instanceof GuideIAMtripActivity) {
            screenName = "Product_List";
        } else if (this instanceof AugmentedRealityActivity) {
            screenName = "AR";
        } else if (this instanceof TripActivity) {
            screenName = "Itinerary";
        } else if (this instanceof MoreSearchPoiListActivity) {
            screenName = "Search";
        } else if (this instanceof MyTripActivity) {
            screenName = "ItineraryHome";
        } else if (this instanceof TripGeniusActivity) {
            screenName = "Genius";
        } else if (this instanceof GuideActivity) {
            screenName = "Guide";
        } else if (this instanceof BaseGuideBrowserListActivity) {
            screenName = "Browse";
        } else if (this instanceof BaseBrowsePoiActivity) {
            screenName = "Poi";
        }
        // Sent only when the package name contains "com.velbevik" (ensureMtrip is true).
        matches("Container", "Upgrade_Done_android", screenName, true);
    }

    /**
     * Dismissing a dialog has no effect in this base class.
     */
    @Override
    public void onDismissed(int requestCode) {

    }

    /**
     * Offline, a network dialog is shown and nothing else happens. With Play services missing, a
     * resolvable error shows the Play dialog with request 1001, whose cancellation opens the store
     * page in onActivityResult; an unresolvable error shows nothing.
     */
    @Override
    public final void launchPurchaseFlow(String data, boolean forcePlayServiceCheck) {
        if (!checkInternet()) return;
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            super.launchPurchaseFlow(data, forcePlayServiceCheck);
        } else {
            if (googleApiAvailability.isUserResolvableError(code)) {
                googleApiAvailability.showErrorDialogFragment(this, code, 1001);
            }
        }
    }

    /**
     * ensureMtrip sends only from packages containing "com.velbevik". ensrueNonMtrip sends only from
     * others. If both are true, nothing is ever sent.
     */
    public final boolean sendEvent(final String category, final String action, final String label, final boolean ensureMtrip, final boolean ensrueNonMtrip) {
        // Any exception, including a failed cast when the application is not MtripApplication or
        // an encoding error, is logged and turned into false.
        try {
            if (ensureMtrip && !getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik")) {
                return false;
            }
            if (ensrueNonMtrip && getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik")) return false;
            Tracker t = ((MtripApplication) getApplication()).getTracker();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action).setLabel(label != null ? URLEncoder.encode(label, "UTF-8") : "").build());
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when Play services are ready; the error dialog uses request code 10, which
     * onActivityResult passes to super.
     */
    protected final boolean checkPlayServices() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        if (googleApiAvailability.isUserResolvableError(status)) {
            googleApiAvailability.showErrorDialogFragment(this, status, 10);
        }
        return false;
    }

    /**
     * Shows an info-only dialog with the given string resource.
     */
    public final void showErrorMessage(int messageId) {
        AppNavigator.showInfoDialogOnly(this, getString(messageId));
    }

    public final void showMissingInfo(int r) {
        AppNavigator.showErrorDialogSafe(this, getString(r), getString(R.string.Missing_informations));
    }

    /**
     * Uses code 344, so the answers lead to the storage settings screen in onAccepted or to the
     * onInternalStorage hook in onResult2.
     */
    public final void showTryAgainDialog(final String msg) {
        String negativeLabel = getString(R.string.Settings);
        String positiveLabel = getString(R.string.try_again);
        AppNavigator.showOkDialog(getSupportFragmentManager(), negativeLabel, positiveLabel, msg, 344, null);
    }

    /**
     * When offline the network dialog is shown instead. A null intent gives a generic message with
     * code 94, the download cancel-or-retry pair. Otherwise the file name comes from the
     * BCD_DL_HACK_FOR_CHINESE_CARACTER extra, is inserted into the text, and is passed as data to
     * code 2110, so it reaches the feedback email body.
     */
    public final void showDownloadError(final Intent intent) {


        if (!checkInternet()) return;

        if(intent == null){
            String msgNonFatal = getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@tripapp.example");
            AppNavigator.showConfirmDialog(this, msgNonFatal, 94);
        }else {
            AppNavigator.showOkDialog(getSupportFragmentManager(), getString(R.string.Contact_us), getString(R.string.try_again),
                    getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER") , "support@tripapp.example"),
                    2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored locale after the configuration changes; it is skipped when prefs
        // was never loaded or has been cleared.
        if (prefs != null) {
            setLocale(prefs.locale);
        }
    }

    /**
     * The locale is set before super.onResume so the resumed screen uses it; the local prefs
     * variable shadows the field.
     */
    @Override
    protected void onResume() {
        getClass().getName();
        new EmptyHolder();
        AppSettings prefs = getPrefs();
        setLocale(prefs.locale);
        super.onResume();
    }

    /**
     * Empty hook for code 8 in onResult2.
     */
    public void onNetworkAction() {

    }

    /**
     * Empty hook for code 7 in onResult2, the retry answer of the ensureNetwork dialog.
     */
    public void onNetworkRetry() {

    }

    public void onLocationAction() {

    }

    /**
     * Empty hook for code 344 in onResult2.
     */
    public void onInternalStorage() {
    }

    // called when the user comes back from this app's settings page (permission dialogs 1445-1447):
    // the screen starts again so a permission turned on there is picked up
    public void onRequestFinished() {
        recreateActivity();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // A denial means null or empty grants, which is how a cancelled request arrives, or a
        // first entry that is not granted; later entries are never checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 12: { // camera
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    String negativeLabel = getString(R.string.Cancel);
                    String positiveLabel = getString(R.string.Settings);
                    // Denied camera access posts a settings dialog with code 1446, which onResult2
                    // maps to this app's details page.
                    showDialog(negativeLabel, positiveLabel, getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
                }
                break;
            }
            case 14: { // storage
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String negativeLabel = getString(R.string.Cancel);
                    String positiveLabel = getString(R.string.Settings);
                    showDialog(negativeLabel, positiveLabel, getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447);

                    return;
                }
                // Only a granted storage request restarts the app; a denial returns after posting
                // dialog 1447.
                restartApp();
                break;
            }
            case 51: { // location
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Denied location posts dialog 1445 every time, unlike request 5151 below.
                    showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
                }
                break;
            }
            case 81: { // storage, then open the gallery
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String negativeLabel = getString(R.string.Cancel);
                    String positiveLabel = getString(R.string.Settings);
                    showDialog(negativeLabel, positiveLabel, getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447);
                    return;
                }
                // Once storage is granted the gallery picker opens right away, which is what
                // separates request 81 from request 14.
                AppNavigator.requestGalleryFromActivity(this);
                break;
            }
            case 5151: { // location, only when a rationale should be shown
                // The settings dialog appears only if the system would still show a rationale;
                // after the user picks not to be asked again that check returns false and nothing
                // is shown.
                if ((grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
                }
                break;
            }
        }
    }

    /**
     * Posts message 346 with the value in arg1; it is dropped while finishing or after onDestroy.
     */
    public final void postMessage(int value) {
        if (isFinishing() || handler == null) return;
        Message message = new Message();
        message.arg1 = value;
        message.what = 346;
        handler.sendMessage(message);
    }

    /**
     * Returns true when a problem was found and a dialog was shown, and false when location is on
     * and a fresh fix exists.
     */
    public final boolean checkGpsState() {
        return checkLocation(LocationCache.getInstance().getFreshLocation());
    }

    /**
     * Returns true when location is off and the GPS dialog has been posted, so true means stop.
     */
    public final boolean ensureLocationEnabled(int code) {
        if (!AppUtils.isLocationEnabled(getApplicationContext())) {
            showGpsDialog(code);
            return true;
        }
        return false;
    }

    /**
     * The code becomes the dialog's request code; checkLocation passes the GPS string id, which
     * onResult2 turns into the location settings screen.
     */
    public final void showGpsDialog(final int code) {
        String negativeLabel = getString(R.string.Cancel);
        String positiveLabel = getString(R.string.Settings);
        AppNavigator.showOkDialog(getSupportFragmentManager(), negativeLabel, positiveLabel, getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), code, null);
    }

    /**
     * Silently does nothing after onDestroy has cleared the handler.
     */
    public final void sendEmptyMessage(int i) {
        if (handler != null)
            handler.sendEmptyMessage(i);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Switches the window to 32-bit RGBA when it attaches.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Shows an error dialog built from a title and a message resource.
     */
    public final void showAlert(int title, int msg) {
        AppNavigator.showErrorDialogSafe(this, getString(title), getString(msg));
    }

    /**
     * Follows the same package rules as sendEvent, but nothing here catches exceptions and the
     * name is sent without URL encoding.
     */
    public final boolean trackScreenView(final String name, final boolean ensureMtrip, final boolean ensrueNonMtrip) {

        final String pkgName = getPackageName();

        final boolean isInMtrip = pkgName.toLowerCase(Locale.getDefault()).contains("com.velbevik");

        if (ensureMtrip && !isInMtrip) {
            return false;
        }
        if (ensrueNonMtrip && isInMtrip) return false;
        // Get tracker.
        Tracker t = ((MtripApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName(name);


        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        return true;
    }

    @Override
    public final boolean isValid(String category, String action, String label) {
        // Sends an event with no package restriction and returns whether it was sent.
        return matches(category, action, label, false);
    }

    @Override
    public final boolean matches(String category, String action, String label, boolean ensureMtrip) {
        // Adds only the restriction of ensureMtrip; the restriction of ensrueNonMtrip is never
        // used from here.
        return sendEvent(category, action, label, ensureMtrip, false);
    }

    /**
     * Result codes: 1147 when access is held or the device is below Android 6.0, 1140 when a
     * request was just made, and 1148 when it is missing and shouldAsk is false. mode is the
     * request code later handed to onRequestPermissionsResult, such as 51 or 5151.
     */
    public final int requestLocationPermission(boolean shouldAsk, int mode) {
        int code = 1148;
        // react to dynamic permission only in android 6.0 +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldAsk) {
                    code = 1140;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            mode);
                }
            }else {
                code = 1147;

            }
        }else {
            code = 1147;
        }
        return code;
    }

    /**
     * Same scheme as the location request but always asks when access is missing, so it returns
     * 1140 or 1147.
     */
    public final int requestCameraPermission(int mode) {

        int code = 1148;

        // react to dynamic permission only in android 6.0 +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                code = 1140;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        mode);
            }else {
                code = 1147;

            }
        }else {
            code = 1147;
        }
        return code;
    }
    /**
     * Static so any activity can ask; the outcome goes to that activity's own
     * onRequestPermissionsResult, which handles 14 and 81 only when it is a subclass of this
     * class.
     */
    public static int requestStoragePermission(int mode, Activity ctx) {
        int code = 1148;

        // react to dynamic permission only in android 6.0 +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                code = 1140;
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }else {
                code = 1147;

            }
        }else {
            code = 1147;
        }
        return code;
    }

    /**
     * Called from loaders off the main thread (MorePanelFragment) between steps. This class keeps
     * no static state to set up: the call only makes sure the class itself is loaded and
     * initialized, like the getClass().getName() / new EmptyHolder() calls of the activities.
     */
    public static void ensureInitialized() {
    }

    /**
     * Returns false when Play services are available; otherwise it shows a toast on fragment
     * activities, presses back on screens of this class, and returns true.
     */
    public static boolean checkGoogleApi(Context ctx) {
        if (AppUtils.isGooglePlayAvailable(ctx.getApplicationContext())) {
            return false;
        }
        if (ctx instanceof FragmentActivity) {
            Toast.makeText(ctx, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
        }
        if (ctx instanceof BaseMainMtripActivity) {
            ((BaseMainMtripActivity) ctx).onBackPressed();
        }
        return true;
    }

    /**
     * Checks that location is enabled first, then that a fix exists; either failure shows the GPS
     * dialog and returns true, so false means a usable location.
     */
    public final boolean checkLocation(final Location loc) {
        if (ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
            return true;
        }
        if (loc == null) {
            showGpsDialog(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
            return true;
        }
        return false;
    }

}
