/*
 * Displays a data download as a circular progress view with a status line and a speed line, driven
 * by local broadcasts that carry an int "fbMode". While the fragment is resumed, two receivers are
 * registered: the "com.velbevik.dl" one updates or hides the view, shows error dialogs or hands
 * the event to the host activity, and the "com.velbevik.dl6" one only hides the view. Every resume
 * and pause hides the view, so it reappears only on a progress broadcast (mode 124). Dialog id
 * 2110 links the download error dialog to onAccepted, which sends a feedback email, and to
 * onResult2, which restarts the download.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class DownloadProgressViewFragment extends BaseMtripFragment implements
        DialogResultHelper.ResultListener {
    private CircularDownloadProgressView progressView;
    private TextView infoText;
    private TextView speedText;
    /**
     * Registered on the "com.velbevik.dl6" filter; mode 122 hides the fragment's view and every
     * other mode is ignored.
     */
    private final BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Returning here when isActivityUnavailable reports true keeps getView() from being
            // used once the host activity is gone.
            if (isActivityUnavailable()) {
                return;
            }
            switch (intent.getIntExtra("fbMode", -1)) {
                case 122: {
                    getView().setVisibility(View.GONE);
                }
                default:
                    break;
            }
        }
    };
    /**
     * Both filters are registered in onResume, unregistered in onPause and released in onDestroy.
     */
    private IntentFilter dl6Filter = new IntentFilter(
            "com.velbevik.dl6");
    private IntentFilter dlFilter = new IntentFilter("com.velbevik.dl");
    /**
     * Handles the "com.velbevik.dl" broadcasts; the "fbMode" extra picks the action, and an
     * unknown or missing mode (-1) does nothing.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                new StringBuilder("starting dealing with BroadcastReceiver in DownloadProgressViewFragment ").append(intent.getIntExtra("fbMode", -1));
                AppUtils.debugLog();
                if (isActivityUnavailable()) {
                    return;
                }
                switch (intent.getIntExtra("fbMode", -1)) {
                    // Download failure: the view is hidden and an OK dialog with id 2110 is shown,
                    // whose message names the bundle title from the intent; the answer comes back
                    // through onAccepted and onResult2.
                    case 121: {
                        getView().setVisibility(View.GONE);
                        try {
                            new StringBuilder().append(intent.getStringExtra("BRODCAST_INFO_INTENT")).append("\n");

                        } catch (Exception reason) {
                            AppUtils.logException(reason, false);
                        }
                        AppNavigator.showOkDialog(getChildFragmentManager(),
                                getString(R.string.Contact_us),
                                getString(R.string.try_again), getString(
                                        R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                                        intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
                                        "info@company.example"),
                                2110,
                                intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
                        break;
                    }
                    // Download finished: the view is hidden and the host, cast to
                    // BaseMtripActivity, is told through onReady.
                    case 122: {
                        getView().setVisibility(View.GONE);
                        ((BaseMtripActivity) getActivity()).onReady();
                        break;
                    }
                    case 124: {
                        // [0] total size, [1] downloaded size, [2] optional speed
                        double[] downloadInfo = intent
                                .getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                        // A missing array, or an activity lost since the first check, ends
                        // handling before any view is touched.
                        if (isActivityUnavailable() || downloadInfo == null) {
                            return;
                        }
                        getView().setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.VISIBLE);
                        // The downloaded size is floored at 1% of the total, so the circle shows
                        // at least 1 once bytes are reported; for example total 2000, downloaded 5
                        // gives max(5, 20) / 2000 * 100 = 1, and downloaded 500 gives 25.
                        int progress = (int) (Math.max(downloadInfo[1],
                                Math.abs(downloadInfo[0] / 100.0))
                                / downloadInfo[0] * 100.0);
                        progressView.setProgressValue(progress);
                        // A third array entry means a transfer speed is known, so the speed and
                        // the downloading text are shown; without it the speed is cleared and the
                        // extracting text is shown.
                        if (downloadInfo.length > 2 && speedText != null) {
                            // The speed is truncated to an int and then widened to long for
                            // formatSize.
                            int speed = (int) downloadInfo[2];
                            speedText.setText(String.format("(%s)", AppUtils.formatSize((long) speed, getActivity().getApplicationContext())));
                            infoText.setText(R.string.Downloading_your_OFFLINE_travel_guide______);
                        } else if (speedText != null) {
                            speedText.setText("");
                            infoText.setText(R.string.Extracting_data);
                        }
                        break;
                    }
                    // Mode 125 only hides the progress view.
                    case 125: {
                        getView().setVisibility(View.GONE);
                        break;
                    }
                    // Mode 130 hands the intent's string extra to the host's try-again dialog.
                    case 130: {
                        ((BaseMtripActivity) getActivity()).showTryAgainDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                        break;
                    }
                    case 131: {
                        // The download error is shown only when ensureNetwork returns true for the
                        // internet-required message.
                        if (((BaseMtripActivity) getActivity()).ensureNetwork(R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_)) {
                            ((BaseMtripActivity) getActivity()).showDownloadError(intent);
                        }
                        break;
                    }
                    case 133: {
                        // Mode 133 reports that the download limit is reached, passing the same
                        // string resource as the dialog's id argument.
                        AppNavigator.showErrorDialog(getActivity().getSupportFragmentManager(),
                                getString(R.string.OK),
                                getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads)
                                  + "\n" + getString(R.string.Please_contact_your_agency),
                                R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager adds the view to the
        // container.
        return inflater.inflate(R.layout.progress_bar_in_view_layout,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        infoText = (TextView) view.findViewById(R.id.infoDlTV);
        speedText = (TextView) view.findViewById(R.id.speedTV);
        progressView = (CircularDownloadProgressView) view
                .findViewById(R.id.circularDownloadProgressview);
        // The progress view is initialised before its click listener is set.
        progressView.init();
        progressView
                .setOnClickListener(new DownloadProgressClickListener(this));
    }

    /**
     * The view is hidden first so a stale state is never shown; both receivers use the application
     * context's LocalBroadcastManager, the same instance onPause unregisters from.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).registerReceiver(
                progressReceiver, dlFilter);
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).registerReceiver(
                visibilityReceiver, dl6Filter);

    }

    /**
     * Mirrors onResume: hides the view and unregisters both receivers so no broadcasts reach a
     * paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).unregisterReceiver(
                progressReceiver);
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).unregisterReceiver(
                visibilityReceiver);

    }

    /**
     * For dialog 2110 the email body is the user's input plus a newline when it is not blank, then
     * the id, "__" and the app name; input "slow" with app name "Guide" gives "slow\n2110__Guide".
     */
    @Override
    public final void onAccepted(int dialogId, String input, Object data) {
        if (dialogId == 2110) {
            BaseMtripActivity activity = ((BaseMtripActivity) getActivity());
            AppNavigator.sendFeedbackEmail(
                    activity,
                    (CommonUtils.isBlank(input) ? "" : (input + "\n")) + dialogId
                            + "__"
                            + AppSession.getInstance(
                            getActivity().getApplicationContext())
                            .getAppName());
        }
    }

    @Override
    public final void onDismissed(int dialogId) {

    }

    /**
     * A result from dialog 2110 starts the download again through DataLoader.
     */
    @Override
    public final void onResult2(int currentDialogId, String intputResult, Object data) {
        if (currentDialogId == 2110) {
            DataLoader.startDownload(
                    (BaseMtripActivity) getActivity());
        }
    }

    /**
     * Drops the views, the progress receiver and both filters; onPause has already unregistered
     * the receivers, and the final visibilityReceiver is kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        infoText = null;
        speedText = null;
        progressView = null;
        progressReceiver = null;
        dlFilter = null;
        dl6Filter = null;
    }

    /**
     * Opens the download dialog only while the host activity is available.
     */
    static void onProgressClick(DownloadProgressViewFragment fragment) {
        if (!fragment.isActivityUnavailable()) {
            AppNavigator.showDownloadDialog((BaseMtripActivity) fragment.getActivity());
        }
    }

}
