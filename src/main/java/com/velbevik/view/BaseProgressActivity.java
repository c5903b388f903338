/*
 * Base for screens that show guide download progress in a splash layout and close themselves on
 * cancel. A local receiver on com.velbevik.dl, registered in onResume and removed in onPause,
 * passes each intent to handleProgressIntent. That method updates the progress bar, percentage and
 * speed text, or shows error dialogs, according to the fbMode code, and then calls the
 * onExtraIntent hook. startBackgroundServices inflates the layout and looks up the views that
 * these handlers draw on. The class is also an IDownloaderClient: onDownloadStateChanged hands one
 * state on to DownloadManadgerCTIntentService or shows errors, and onDownloadProgress draws byte
 * progress on the same views.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.dao.MtripDao;

public abstract class BaseProgressActivity extends BaseMtripActivity implements IDownloaderClient {

    /***************************************************************************************************************
     * PROPERTIES
     ***************************************************************************************************************/
    private ProgressBar progressBar;
    private TextView infoTextView;
    private TextView speedTextView;
    private BroadcastReceiver progressReceiver;

    private IntentFilter progressFilter = new IntentFilter("com.velbevik.dl");

    public BaseProgressActivity() {
        super();
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception from handling, such as views that were never looked up, is logged
                // instead of escaping the receiver.
                try {
                    handleProgressIntent(intent);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        };

    }

    protected final void handleProgressIntent(Intent intent) {
        // A null intent or a finishing screen stops here, before onExtraIntent, so the hook never
        // sees them.
        if (isFinishing() || intent == null) {
            return;
        }
        int fbMode = intent.getIntExtra("fbMode", -1);
        switch (fbMode) {
            case 121: {
                showDownloadError(intent);
                break;
            }
            case 122: {
                refreshState();
                break;
            }
            case 124: {
                // [0] total, [1] done, optional [2] speed
                double[] history = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                // For example, [200, 50, 1024] sets max 200 and progress 50, shows the text 25%,
                // and formats a speed of 1024.
                double total = history[0];
                double done = history[1];
                // A done value above total is replaced by 1 of 2, so the bar shows half and the
                // text shows 50%.
                if (done > total) {
                    total = 2;
                    done = 1;
                }
                progressBar.setMax((int) Math.round(total));
                progressBar.setProgress((int) Math.round(done));
                // With total 0 and done 0 the division gives NaN, which the int cast turns into 0,
                // so the percentage text is hidden.
                int progress = (int) ((done / total) * 100);
                infoTextView.setText(String.format("%d%% %s", progress, ""));
                if (progress == 0) {
                    infoTextView.setVisibility(View.GONE);
                } else {
                    infoTextView.setVisibility(View.VISIBLE);
                }
                // Unlike the bar and percentage views, the speed view is null-checked. It is
                // cleared when no third value is sent.
                if (speedTextView != null) {
                    if (history.length > 2) {
                        // The speed is cut to an int, then widened to long, before formatting.
                        speedTextView.setText(AppUtils.formatSize((long) ((int) (history[2])), getApplicationContext()));
                    } else {
                        speedTextView.setText("");
                    }
                }
                break;
            }
            case 126: {
                refreshState();
                break;
            }
            case 128: {
                refreshState();
                break;
            }
            case 130: {
                final String fehler = intent.getStringExtra("BRODCAST_INFO_INTENT");
                showTryAgainDialog(fehler);
                break;
            }
            case 131: {
                showDownloadError(intent);
                break;
            }
            case 133: {
                // The message's resource id doubles as the dialog code.
                AppNavigator.showErrorDialog(getSupportFragmentManager(), getString(R.string.OK), getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n" + getString(R.string.Please_contact_your_agency), R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                break;
            }
            case 121121: {
                showDialog(UiHelper.getSettingsLabel(getApplicationContext()), getString(R.string.try_again), getString(R.string.We_need_to_download_guide_s_data) + "\n" + getString(R.string.Do_you_want_to_proceed_now__), 7);
                break;
            }
            case 125: {
                // Code 125 ends the screen the same way as the back button: it clears state, sets
                // RESULT_CANCELED and finishes.
                AppUtils.clearState();
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            }
        }
        // Runs for every code, including unhandled ones, and also after finish for code 125.
        onExtraIntent(intent);
    }

    protected void refreshState() {
        // Codes 122, 126 and 128 all reapply the user's language from the shared MtripDao.
        AppSettings.applyUserLanguage(getApplicationContext(), MtripDao.getInstance(getApplicationContext()));
    }

    protected void onExtraIntent(Intent intent) {
    }

    @Override
    public void handleBackButton() {
        new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString()).append(".backButton() ");
        AppUtils.clearState();
        // The caller receives RESULT_CANCELED, so a parent that started this screen for a result
        // sees the download screen as cancelled.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressReceiver = null;
        progressBar = null;
        infoTextView = null;
        progressFilter = null;
        downloadState = null;
        downloadClient = null;
        speedTextView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration is local, only broadcasts sent through LocalBroadcastManager in
        // this process reach handleProgressIntent.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, progressFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // The views below are looked up right after inflation, and the progress handlers use them
        // without reloading.
        setContentView(R.layout.guide_container_guide_splash_screen_activity);
        // The override below always passes true to the framework, so this call leaves the window
        // visible.
        setVisible(false);
        infoTextView = (TextView) findViewById(R.id.infoDlTV);
        infoTextView.setText("");

        speedTextView = (TextView) findViewById(R.id.speedTV);
        speedTextView.setText("");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    protected void onPrepare() {
    }

    @Override
    public void setVisible(boolean visible) {
        // The argument is ignored, and true is always passed on.
        super.setVisible(true);
    }

    /***************************************************************************************************************
     * DOWNLOAD SERVICE
     ***************************************************************************************************************/
    private IStub downloadClient;
    private IDownloaderService downloadState;

    @Override
    public final void refreshData() {
        // Starts the download with the application context rather than this screen.
        DownloadLauncher.startDownload(getApplicationContext());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        switch (newState) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                // Only state 5 starts work. DownloadManadgerCTIntentService gets action 5 with the
                // app name, BCD_DL_NCP false and the legacy category id from AppSession.
                // AppSession.getInstance is called first and its return value is not used.
                Context context = getApplicationContext();
                AppSession.getInstance(context);
                final String appName = AppSession.getAppName();
                int legacyCategoryId = AppSession.getLegacyCategoryId(context);
                Intent to = new Intent(this, DownloadManadgerCTIntentService.class);
                to.putExtra("action", 5);
                to.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", appName);
                to.putExtra("BCD_DL_NCP", false);
                to.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", legacyCategoryId);
                startService(to);
                break;
            }
            case 6:
            case 8:
            case 9: {
                // This group and states 16, 18 and 19 show the download error with no intent to
                // read details from. State 15 runs AppNavigator's UI action, and all other states
                // are ignored.
                showDownloadError((Intent) null);
                break;
            }
            case 7: {
                break;
            }
            case 12:
            case 14: {
                break;
            }
            case 15: {
                AppNavigator.runOnUiThreadAction(this);
                break;
            }
            case 16:
            case 18:
            case 19: {
                showDownloadError((Intent) null);
                break;
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        try {
            if (isFinishing()) {
                return;
            }
            // Returns quietly when the views were never looked up or have been cleared by
            // onDestroy.
            if (progressBar == null || progress == null || infoTextView == null) {
                return;
            }
            // Both byte counts are shifted right by 8, which divides them by 256 so large totals
            // fit in an int. For example, a total of 1,048,576 bytes gives a max of 4096.
            progressBar.setMax((int) (progress.mOverallTotal >> 8));
            progressBar.setProgress((int) (progress.mOverallProgress >> 8));

            // The percent uses the unshifted values. A zero total throws ArithmeticException,
            // which the catch below logs.
            final long percent = (progress.mOverallProgress * 100) / progress.mOverallTotal;
            infoTextView.setText(String.format("%s%%", Long.toString(percent)));
            final boolean show = percent != 0;
            // At 0% both the bar and the percentage text are hidden, not just the text.
            if (!show) {
                progressBar.setVisibility(View.GONE);
                infoTextView.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                infoTextView.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
