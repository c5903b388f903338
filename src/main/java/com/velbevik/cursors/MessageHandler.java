/*
 * Runs dialog requests posted from any thread on the main thread for one screen. The screen is
 * looked up again on each message, and the message is ignored once the screen is gone or
 * finishing. The message code picks the dialog action, always through the screen's support
 * FragmentManager. An IllegalStateException from those fragment calls is logged, not thrown.
 */
package com.velbevik.cursors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LoadingDialog;

import java.lang.ref.WeakReference;

/**
 * The screens' main-thread handler (BaseMainMtripActivity.handler): 93 and 95 show the loading dialog,
 * what 346 (postMessage) dismisses it, and 310289 shows the dialog built from the message's bundle.
 */
public final class MessageHandler extends Handler {

    private final WeakReference<BaseMainMtripActivity> activity;

    public MessageHandler(BaseMainMtripActivity activity) {
        // Binding to the main looper makes handleMessage run on the UI thread, whichever thread
        // built the handler.
        super(Looper.getMainLooper());
        // Weak, so a queued message never keeps a closed screen in memory.
        this.activity = new WeakReference<>(activity);
    }

    /** Drops every pending message and callback, when the screen goes away. */
    public void clearCallbacks() {
        // A null token matches every callback and message of this handler.
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseMainMtripActivity screen = activity.get();
        if (screen == null || screen.isFinishing()) {
            return;
        }
        FragmentManager fm = screen.getSupportFragmentManager();
        try {
            switch (msg.what) {
                case 93:
                case 95:
                    // The message code itself is passed on to show22.
                    LoadingDialog.show22(fm, null, screen.getString(R.string.Downloading_data), msg.what, null);
                    break;
                case 346:
                    DialogResultHelper.dismissLoading(fm);
                    break;
                case 310289: {
                    // Keys missing from the bundle read as null strings and an id of 0.
                    Bundle data = msg.getData();
                    // show3 puts its first text on the negative button (as showOkDialog's Cancel), the second on the positive
                    AlertDialogFragment.show3(fm, data.getString("btnNegativeTxt"), data.getString("btnPositiveTxt"),
                            data.getString("text"), data.getInt("id"), data.getString("data"), data.getString("tag"));
                    break;
                }
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            AppUtils.logException(e, false);
        }
    }
}
