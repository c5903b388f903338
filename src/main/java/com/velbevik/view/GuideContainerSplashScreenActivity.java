/*
 * Runs the splash screen's startup chain. Once the views are bound, a security provider install is
 * started asynchronously. Success, a resolved provider error, or any of several error dialogs all
 * lead to cleanupFiles, which migrates and prunes stored map data on a background thread and then
 * starts InitialDataTask. onPrepare starts DownloadCheckTask, whose result calls back into
 * showDownloadError, openMap or refreshState. Download callbacks switch the download layout and
 * the cancel button between visible and hidden. onDestroy nulls the view fields, so the
 * view-touching methods check for null first.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.TripDatabase;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapSetup;
import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressLint("StaticFieldLeak")
public class GuideContainerSplashScreenActivity extends BaseProgressActivity implements ProviderInstaller.ProviderInstallListener {
    /**
     * Holds the code from the most recent provider install failure so that showProviderError can
     * look up its message; the initial value stays until a failure is recorded.
     */
    private int errorCode = -500;
    /**
     * The handler reaches the activity only through a weak reference, so a pending message does
     * not keep a destroyed activity alive.
     */
    private Handler mapHandler = new ActivityHandler(this);
    /**
     * When textures are prepared, the legacy offline package is removed in the background and then
     * InitialDataTask runs. Otherwise a dialog with id 2111 is shown, which onResult2 maps back to
     * cleanupFiles.
     */
    private SKPrepareMapTextureListener mapTextureListener = new SKPrepareMapTextureListener() {
        public final void onMapTexturesPrepared(boolean prepared) {
            if (!GuideContainerSplashScreenActivity.this.isFinishing()) {
                if (prepared) {
                    new AsyncTask<Void, Void, Boolean>() {
                        protected final Boolean doInBackground(Void... params) {
                            return cleanOfflineMaps();
                        }

                        protected final void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            new InitialDataTask(GuideContainerSplashScreenActivity.this).execute(new Void[0]);
                        }

                        // The finally block marks migration 1 done even when setup or deletion
                        // throws, so this step is not retried. The returned false is ignored by
                        // onPostExecute.
                        private Boolean cleanOfflineMaps() {
                            Context context = GuideContainerSplashScreenActivity.this.getApplicationContext();
                            try {
                                MapSetup.initSkMaps(context, true);
                                if (AppSettings.needsMigration1(context)) {
                                    AppSession instance = AppSession.getInstance(context);
                                    String gidForGuideKey = DataLoader.getPackageIdForGuide(AppSession.getAppName(), context);
                                    if (!CommonUtils.isBlank(gidForGuideKey)) {
                                        SKPackageManager.getInstance().deleteOfflinePackage(gidForGuideKey);
                                    }
                                }
                            } catch (Exception e) {
                                AppUtils.reportException(e, false);
                            } finally {
                                AppSettings.setMigration1Done(context);
                            }
                            return Boolean.valueOf(false);
                        }
                    }.execute(new Void[0]);
                } else {
                    AppNavigator.showDialogWithButtons(GuideContainerSplashScreenActivity.this, GuideContainerSplashScreenActivity.this.getString(R.string.Contact_us), GuideContainerSplashScreenActivity.this.getString(R.string.try_again), GuideContainerSplashScreenActivity.this.getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@vendor.example"), 2111);
                }
            }
        }
    };
    View waitingProgress;
    private View mainDownloadLayout;
    private View cancelButton;
    boolean firstInstall;

    public GuideContainerSplashScreenActivity() {

    }

    /**
     * With a fbMode extra of 124, a hidden download layout is shown again and the spinner is
     * removed. The null checks cover calls that arrive after onDestroy has cleared the views.
     */
    @Override
    public final void showCancelDialog(Intent intent) {
        super.showCancelDialog(intent);
        if (intent != null && !isFinishing() && this.mainDownloadLayout != null && this.waitingProgress != null) {
            if (intent.getIntExtra("fbMode", -1) == 124) {
                if (this.mainDownloadLayout.getVisibility() == View.INVISIBLE || this.mainDownloadLayout.getVisibility() == View.GONE) {
                    this.mainDownloadLayout.setVisibility(View.VISIBLE);
                    this.waitingProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 116:
                onNetworkAction();
                return;
            case 1447:
                onRequestFinished();
                return;
            // Request code 9000 is the one passed to getErrorDialog in onProviderInstallFailed.
            case 9000:
                // RESULT_OK: the provider issue was resolved, so the startup continues.
                if (resultCode == RESULT_OK) {
                    cleanupFiles();
                    return;
                } else {
                    // Any other result code means the provider problem remains, so the provider
                    // error dialog is shown, and its button continues startup through onResult2.
                    showProviderError();
                    return;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    /**
     * INVISIBLE keeps the layout's space while it is hidden, and GuideLaunchTask then continues
     * the launch.
     */
    protected final void refreshState() {
        Context ctx = getApplicationContext();
        AppSession instance = AppSession.getInstance(ctx);
        isValid("user", "download_destination", AppSession.getAppName());
        if (this.mainDownloadLayout != null) {
            this.mainDownloadLayout.setVisibility(View.INVISIBLE);
        }
        new GuideLaunchTask(this).execute(new Void[0]);
    }

    /**
     * Each retry path, including network, location, support action and dialog id 2110, comes back
     * here to check the download again for the current app name.
     */
    protected final void onPrepare() {
        Context ctx = getApplicationContext();
        AppSession instance = AppSession.getInstance(ctx);
        new DownloadCheckTask(this, AppSession.getAppName()).execute(new Void[0]);
    }

    protected final void onDataLoaded() {
        cleanupFiles();
    }

    public final void cancelDownload() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Three dialog ids restart the cleanup and data-load chain: the generic error, 2111 from the
     * texture failure, and the provider error. Id 2110 re-runs the download check, and every other
     * id goes to the base class.
     */
    public final void onResult2(int id, String text, Object data) {
        if (id == R.string.An_error_has_occured__please_try_later) {
            cleanupFiles();
        } else if (id == 2111) {
            cleanupFiles();
        } else if (id == R.string.error_installing_provider) {
            cleanupFiles();
        } else if (id != 2110) {
            super.onResult2(id, text, data);
        } else {
            onPrepare();
        }
    }

    /**
     * Dismissing the generic error dialog is deliberately not passed to the base class.
     */
    public final void onDismissed(int id) {
        if (id != R.string.An_error_has_occured__please_try_later) {
            super.onDismissed(id);
        }
    }

    public final void onSupportAction() {
        onPrepare();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public final void onNetworkAction() {
        // onPrepare runs only when ensureNetwork reports a connection; otherwise nothing is
        // retried here.
        if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            onPrepare();
        }
    }

    public final void tryAgainDownload() {
        if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            onPrepare();
        }
    }

    public final void onInternalStorage() {
        openMap();
    }

    /**
     * The DataLoader cache is cleared before the guide opens, so the guide is read fresh rather
     * than from earlier cached data.
     */
    final void openMap() {
        Context context = getApplicationContext();
        DataLoader.clearCache();
        AppSession session = AppSession.getInstance(context);
        DataLoader.openGuide(this, AppSession.getAppName(), AppSession.isCategoryPoiTranslated(context), AppSession.getLegacyCategoryId(context), AppUtils.getClientInfo(context));
    }

    public final void onLocationAction() {
        if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            onPrepare();
        }
    }

    public final void onExtraIntent(Intent intent) {
        // Uses the same fbMode 124 rule as showCancelDialog, so a hidden download layout is
        // revealed and the spinner hidden.
        if (intent != null && !(isFinishing() | (this.mainDownloadLayout == null))) {
            if (intent.getIntExtra("fbMode", -1) == 124) {
                if (this.mainDownloadLayout.getVisibility() == View.INVISIBLE || this.mainDownloadLayout.getVisibility() == View.GONE) {
                    this.mainDownloadLayout.setVisibility(View.VISIBLE);
                    this.waitingProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void handleBackButton() {
        finish();
    }

    /**
     * Runs the storage migrations in the background and then starts InitialDataTask, unless the
     * activity is finishing. Any exception, including a null array from listFiles on a missing
     * directory, is caught by the outer handler and reported. The remaining steps, and the
     * migration flags after the failing point, are then skipped.
     */
    private void cleanupFiles() {
        new AsyncTask<Void, Void, Boolean>() {
            protected final Boolean doInBackground(Void... params) {
                return runCleanup();
            }

            private Boolean runCleanup() {
                try {
                    org.mapsforge.b.a.a_2.c().a(true);
                    Context context = GuideContainerSplashScreenActivity.this.getApplicationContext();
                    FontProvider.getSixthArabicFont(context);
                    CommonUtils.deleteRecursively(org.mapsforge.android.maps.b.a_2.a(context));
                    // Migration 1 runs only after an app update. The old folder under external
                    // storage is renamed to the new mtrip path, and copied instead when the rename
                    // fails, for example across file systems. The current guide's route files and
                    // map file are then deleted.
                    if (AppSettings.isAppUpdated(context) && AppSettings.needsMigration1(context)) {
                        File oldMaps = new File(Environment.getExternalStorageDirectory() + "/mtrip");
                        if (oldMaps.exists()) {
                            File ngMaps = new File(StoragePaths.getInstance(context).getMtripPath());
                            if (!oldMaps.renameTo(ngMaps)) {
                                CommonUtils.copyDirectory(oldMaps, ngMaps);
                            }
                        }
                        AppSession.getInstance(context);
                        String appName = AppSession.getAppName();
                        CommonUtils.deleteRecursively(new File(StoragePaths.getInstance(context).getRouteFilePath(appName)));
                        new File(StoragePaths.getInstance(context).getMapFilePath(appName)).delete();
                        AppSettings.setMigration1Done(context);
                    }
                    // Migration 2 deletes every .map file in the data root and then regroups each
                    // mtrip child folder that has a data subfolder.
                    if (AppSettings.isAppUpdated(context) && AppSettings.needsMigration2(context)) {
                        for (File file : new File(StoragePaths.getInstance(context).getDataRoot()).listFiles()) {
                            if (file.getName().endsWith(".map")) {
                                file.delete();
                            }
                        }
                        // The children are listed before the camera folder is ensured, so a newly
                        // created camera folder is not visited by the loop below and so is not
                        // deleted.
                        File[] children = new File(StoragePaths.getInstance(context).getMtripPath()).listFiles();
                        CommonUtils.ensureDirExists(StoragePaths.getInstance(context).getMtripPath() + "/" + "camera");
                        for (File oldDir : children) {
                            // A child named data, or one without a data subfolder, is deleted when
                            // it is a directory other than data. Example:
                            // paris/data/package_info.txt moves to
                            // getMapPathFor("paris")/package_info.txt, camera files go to the
                            // camera path, and paris itself is then renamed to
                            // getMapPathFor("paris").
                            if (oldDir.getName().equalsIgnoreCase("data") || !new File(oldDir.getAbsolutePath() + "/data").exists()) {
                                if (oldDir.isDirectory() && !oldDir.getName().equalsIgnoreCase("data")) {
                                    CommonUtils.deleteRecursively(oldDir);
                                }
                            } else {
                                for (File info : new File(oldDir.getAbsolutePath() + "/data").listFiles()) {
                                    if (info.getName().startsWith("package_info")) {
                                        info.renameTo(new File(StoragePaths.getInstance(context).getMapPathFor(oldDir.getName()) + "/" + info.getName()));
                                    } else if (info.getName().startsWith("camera")) {
                                        info.renameTo(new File(StoragePaths.getInstance(context).getCameraPath() + "/" + info.getName()));
                                    }
                                }
                                oldDir.renameTo(new File(StoragePaths.getInstance(context).getMapPathFor(oldDir.getName())));
                            }
                        }
                        // Only files ending in jpg, png or the marker name are kept in the
                        // pictures folder. The lower-cased name makes the check case-insensitive,
                        // so IMG.JPG is kept.
                        for (File pic : new File(StoragePaths.getInstance(context).getPicturesPath()).listFiles()) {
                            String lower = pic.getName().toLowerCase();
                            if (!lower.endsWith("jpg") && !lower.endsWith("png") && !lower.endsWith("pic.v1.do.not.delete.file")) {
                                pic.delete();
                            }
                        }
                    } else if (AppSettings.isAppUpdated(context) && AppSettings.needsMigration3(context)) {
                        for (File file2 : new File(StoragePaths.getInstance(context).getDataRoot()).listFiles()) {
                            if (file2.getName().endsWith(".map")) {
                                file2.delete();
                            }
                        }
                    }
                    // Both flags are set on every pass that reaches this line, including passes
                    // without an app update, so migrations 2 and 3 run at most once.
                    AppSettings.setMigration3Done(context);
                    AppSettings.setMigration2Done(context);
                    // After an update, the upgrade-notification timestamp is reset to now, the
                    // refusal count is set to 0, and the trip database is cleared. A database
                    // failure is only reported, and the finally block still closes any database
                    // that was opened.
                    if (AppSettings.isAppUpdated(context)) {
                        AppSettings appSettings = AppSettings.getInstance(context);
                        appSettings.setLong("last_notification_for_apk_upgrade", System.currentTimeMillis());
                        appSettings.setInt("last_notification_for_apk_upgrad_refused", 0);
                        TripDatabase db = null;
                        try {
                            db = new TripDatabase(context);
                            db.clearAll();
                        } catch (Exception e) {
                            AppUtils.reportException(e, false);
                        } finally {
                            if (db != null) {
                                db.close2();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                }
                return Boolean.valueOf(false);
            }

            protected final void onPostExecute(Boolean result) {
                if (!GuideContainerSplashScreenActivity.this.isFinishing()) {
                    new InitialDataTask(GuideContainerSplashScreenActivity.this).execute(new Void[0]);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * The download layout starts as GONE until a download reports progress or showCancelDialog or
     * onExtraIntent reveals it. The provider install is started last, because its callbacks drive
     * the rest of startup.
     */
    public final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        Analytics.logActivityView("SplashScreen");
        setLocale(AppSettings.getLocale(getApplicationContext()));
        this.waitingProgress = findViewById(R.id.waitingPB);
        this.mainDownloadLayout = findViewById(R.id.mainDlLL);
        this.mainDownloadLayout.setVisibility(View.GONE);
        this.cancelButton = findViewById(R.id.cancelBtn);
        this.cancelButton.setOnClickListener(new SplashScreenClickListener(this));
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    /**
     * Only state 5 is handled here: it hides the download layout and shows the cancel button.
     * Every state still reaches the base class.
     */
    public final void onDownloadStateChanged(int newState) {
        switch (newState) {
            case 5:
                if (this.mainDownloadLayout != null) {
                    this.mainDownloadLayout.setVisibility(View.INVISIBLE);
                }
                if (this.cancelButton != null) {
                    this.cancelButton.setVisibility(View.VISIBLE);
                    break;
                }
                break;
        }
        super.onDownloadStateChanged(newState);
    }

    /**
     * Progress reverses the state 5 layout: the download layout is shown and the cancel button
     * hidden while the download is running.
     */
    public final void onDownloadProgress(DownloadProgressInfo progress) {
        if (this.mainDownloadLayout != null) {
            this.mainDownloadLayout.setVisibility(View.VISIBLE);
        }
        if (this.cancelButton != null) {
            this.cancelButton.setVisibility(View.INVISIBLE);
        }
        super.onDownloadProgress(progress);
    }

    public final boolean isActivityInvalid() {
        return super.isActivityInvalid();
    }

    /**
     * The view fields, handler and listener are cleared after the base class is destroyed. Later
     * callbacks see null, which the checks in the other methods allow for.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.mainDownloadLayout = null;
        this.mapHandler = null;
        this.cancelButton = null;
        this.waitingProgress = null;
        this.mapTextureListener = null;
    }

    /**
     * Success is logged as code 0, and cleanupFiles then continues startup.
     */
    public void onProviderInstalled() {
        Analytics.logProviderInstall(0);
        cleanupFiles();
    }

    /**
     * For a user-resolvable error, the Play services dialog returns through onActivityResult with
     * request 9000, and cancelling it starts the install again. Other errors go straight to
     * showProviderError.
     */
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Analytics.logProviderInstall(errorCode);
        this.errorCode = errorCode;
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            availability.getErrorDialog(this, errorCode, 9000, new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    ProviderInstaller.installIfNeededAsync(GuideContainerSplashScreenActivity.this, GuideContainerSplashScreenActivity.this);
                }
            }).show();
            return;
        }
        showProviderError();
    }

    /**
     * The failure is reported and a dialog offers contact or continue. Its id,
     * error_installing_provider, is mapped by onResult2 to cleanupFiles, so startup goes on
     * without the provider.
     */
    private void showProviderError() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        String message = availability.getErrorString(this.errorCode);
        AppUtils.reportException(new Throwable("Can't install provider for " + message), true);
        AppNavigator.showDialogWithButtons(this, getString(R.string.Contact_us), getString(R.string.Continue), getString(R.string.error_installing_provider, "support@vendor.example", message), R.string.error_installing_provider);
    }

    static void confirmCancel(GuideContainerSplashScreenActivity activity) {
        AppNavigator.showAbortDownloadDialog(activity);
    }

    /**
     * handleMessage ignores a message once the activity has been collected or is finishing, and it
     * reports any failure from openMap instead of throwing.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<GuideContainerSplashScreenActivity> activityRef;

        public ActivityHandler(GuideContainerSplashScreenActivity splashScreenActivity) {
            activityRef = new WeakReference<>(splashScreenActivity);
        }

        @Override
        public final void handleMessage(Message msg) {
            GuideContainerSplashScreenActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    activity.openMap();
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                }
            }
        }
    }
}
