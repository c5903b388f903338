/*
 * Prepares the app's data on a background thread before the splash screen moves on. It records on
 * activity.firstInstall whether this is the first launch and logs a first-install analytics event
 * with the app's version name. It then makes sure the bundled POI database is fully unpacked,
 * installs the fixed guide only on a fresh unpack, selects that guide, resets the guide cache and
 * marks the app version. A failure is reported and skips the rest of the try, yet onPostExecute
 * still runs and continues through refreshState or onPrepare.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.io.File;
import java.util.Locale;

/**
 * Unpacks the bundled POI database on first run, selects the guide, then chooses between the
 * running-download path and a fresh check.
 */
final class InitialDataTask extends AsyncTask<Void, Void, Integer> {
    final GuideContainerSplashScreenActivity activity;

    InitialDataTask(GuideContainerSplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    protected final Integer doInBackground(Void... params) {
        return initializeData();
    }

    /**
     * A download still in progress skips the check and goes straight to refreshState.
     */
    protected final void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (this.activity.waitingProgress != null) {
            // 0 is View.VISIBLE, so the progress shows while the next step runs.
            this.activity.waitingProgress.setVisibility(0);
        }
        if (DownloadManadgerCTIntentService.isDownloading(this.activity.getApplicationContext())) {
            this.activity.refreshState();
        } else {
            this.activity.onPrepare();
        }
    }

    private Integer initializeData() {
        try {
            Context context = this.activity.getApplicationContext();
            getClass().getName();
            new EmptyHolder();
            // Stored on the activity, since the task's own result is always null.
            this.activity.firstInstall = AppSettings.isFirstLaunch(context);
            if (this.activity.firstInstall) {
                // The version lookup has its own try, so a failure there does not stop the
                // database setup.
                try {
                    Answers.getInstance().logCustom(new CustomEvent("first install").putCustomAttribute("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                }
                this.activity.isValid("Container", "First_Open", "");
            }
            String dbFolder = StoragePaths.getInstance(context).getDbParentPath();
            // The target is the POI database name inside the database parent folder, and the zip
            // copy uses the same path with .zip appended.
            String outFileName = dbFolder + "/" + StoragePaths.getPoiDbName(this.activity.getApplicationContext());
            File f = new File(outFileName);
            String str = "outFileName:" + outFileName;
            AppUtils.logDebug();
            // A database file without the done flag is treated as a partial unpack and is
            // replaced.
            boolean mapExist = f.exists();
            if (mapExist) {
                if (AppSettings.isDbDone(this.activity.getApplicationContext())) {
                    mapExist = true;
                } else {
                    f.delete();
                    mapExist = false;
                }
            }
            if (!mapExist) {
                // The asset is saved as a zip beside the target and then unpacked into the
                // database folder.
                CommonUtils.saveStream(this.activity.getAssets().open("data/" + StoragePaths.getPoiDbName(this.activity.getApplicationContext())), outFileName + ".zip");
                CommonUtils.unzipFile(outFileName + ".zip", dbFolder, true, null, null);
                // The done flag is set only after the unzip returns, so an unpack cut short leaves
                // it unset, and the next launch deletes the file and unpacks again.
                AppSettings.setDbDone(this.activity.getApplicationContext());
                String localLang = Locale.getDefault().getLanguage();
                // The UI locale follows the device language only when the database accepts that
                // language.
                if (LanguageQueries.setUserLanguage(MtripDao.getInstance(this.activity.getApplicationContext()), localLang)) {
                    this.activity.prefs.setLocale(localLang);
                }
            }
            // The guide is installed only on the same fresh unpack, so an existing database is not
            // reinstalled.
            if (!mapExist) {
                DataLoader.installGuide("libya_guide_libyan_spider", this.activity.getApplicationContext(), null);
            }
            // The guide is selected on every run, whether or not the database was just unpacked.
            GuideDataAccess.setSelectedGuide("libya_guide_libyan_spider", MtripDao.getInstance(this.activity.getApplicationContext()));
            GuideCache.get(context).reset(context);
            // Reached only when every earlier step in the try succeeded.
            AppSettings.markAppVersionCurrent(context);
        } catch (Exception e2) {
            AppUtils.reportException(e2, false);
        }
        // Always null; onPostExecute does not read the result.
        return null;
    }
}
