/*
 * Registers one receiver for two download actions while the dialog is resumed and maps the fbMode
 * extra of each broadcast to a UI step. Mode 124 updates the bar and percentage; 121 and 125 close
 * the dialog; 122 calls onCouponApplied and then closes it; 130 and 131 hand off to
 * BaseMtripActivity; 126 is ignored. The cancel button only opens a confirmation with request code
 * 560, and acting on it is left to the subclass's result handling. View references set in
 * onViewCreated are cleared in onDestroy.
 */
package com.velbevik.view.fragment.syncdialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Base dialog that shows download progress from local broadcasts on com.velbevik.dl and com.velbevik.dl2
 * and leaves the subclass to react to a successful purchase.
 */
public abstract class WaitingTaskDialog extends DialogResultHelper implements DialogResultHelper.ResultListener {

  /**
   * Called on the main thread from the receiver for mode 122, just before the dialog dismisses
   * itself.
   */
  protected abstract void onCouponApplied();

  private final IntentFilter dl2Filter = new IntentFilter("com.velbevik.dl2");
  private final IntentFilter dlFilter = new IntentFilter("com.velbevik.dl");

  private ProgressBar progressBar;

  private TextView primaryTitle;

  private TextView speedText;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    final View result = inflater.inflate(R.layout.mtrip_progress_dialog, container);
    return result;

  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    primaryTitle = (TextView) view.findViewById(R.id.primaryTitleTV);
    this.speedText = (TextView) view.findViewById(R.id.speedTV);
    if (speedText != null) {
      speedText.setText("");
    }
    progressBar = (ProgressBar) view.findViewById(R.id.main_bar);
    // Starts at 2 of 100 until the first mode 124 broadcast replaces both the max and the
    // progress.
    progressBar.setMax(100);
    progressBar.setProgress(2);
    View cancelButton = view.findViewById(R.id.cancelBtn);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Only asks for confirmation; the dialog stays open until the subclass reacts to request
        // code 560.
        AppNavigator.showOkDialog(
                getChildFragmentManager(),
                getString(R.string.Cancel),
                getString(R.string.OK),
                getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__),
                560, null);

      }
    });

  }


  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {

      if (intent != null) {

        // -1 when the extra is absent; it matches no case, so nothing happens.
        final int mode = intent.getIntExtra("fbMode", -1);

        "starting dealing with BroadcastReceiver in BaseWaitingTaskDialog ".concat(Integer.toString(mode));
        AppUtils.logEvent();

        // Broadcasts that arrive after the activity is gone are dropped before any view update or
        // dismiss call.
        if (isActivityGone()) {

          return;

        }

        try {

          switch (mode) {

            case 126:
              break;

            case 121:
              AppUtils.logEvent();
              dismiss();
              break;

            case 125:
              AppUtils.logEvent();
              dismiss();
              break;

            case 122:
              onCouponApplied();
              dismiss();
              break;

            case 124:
              // Element 0 is used as the total and element 1 as the amount done; both are rounded
              // into the ProgressBar.
              final double[] percentuale = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");

              if (!isActivityGone() && (progressBar != null) && (primaryTitle != null) && (percentuale != null)) {

                progressBar.setMax((int) Math.round(percentuale[0]));

                progressBar.setProgress((int) Math.round(percentuale[1]));

                // Percentage with the done amount raised to at least a hundredth of the total,
                // then truncated toward zero; for example, total 200 and done 50 gives max(50, 2)
                // / 200 * 100 = 25, and done 0 gives 2 / 200 * 100 = 1.
                final int delta = (int) (Math.max(percentuale[1], Math.abs(percentuale[0] / 100.0)) / percentuale[0] * 100.0);
                primaryTitle.setText(delta + "%");

                // A zero percentage hides both the bar and the label; any other value shows them
                // again.
                if (delta == 0) {

                  progressBar.setVisibility(View.GONE);
                  primaryTitle.setVisibility(View.GONE);

                } else {

                  progressBar.setVisibility(View.VISIBLE);
                  primaryTitle.setVisibility(View.VISIBLE);

                }

              }

              break;
            case 130:
              ((BaseMtripActivity) getActivity()).showTryAgainDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
              break;
            case 131:
              ((BaseMtripActivity) getActivity()).showDownloadError(intent);
              break;
          }

        } catch (Exception ex) {

          // Exceptions from any case, for example a ClassCastException when the activity is not a
          // BaseMtripActivity, are only logged, so onReceive returns normally.
          AppUtils.logError(ex, false);

        }

      }

    }

  };


  @Override
  public void onResume() {
    super.onResume();
    final Context applicationContext = getActivity().getApplicationContext();
    LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, dl2Filter);
    LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, dlFilter);
  }


  @Override
  public void onPause() {
    super.onPause();
    final Context applicationContext = getActivity().getApplicationContext();
    // One unregister call removes the receiver from both filters registered in onResume.
    LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver);
  }


  @Override
  public void onDismissed(int requestCode) {

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    this.receiver = null;
    progressBar = null;
    primaryTitle = null;
    speedText = null;
  }

}
