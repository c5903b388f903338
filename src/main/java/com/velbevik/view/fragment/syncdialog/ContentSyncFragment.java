/*
 * Runs a content import inside a waiting dialog: onViewCreated sets refreshRequested and calls
 * startSync, which hands the import to SyncLauncher with the application context. When the
 * inherited onCouponApplied hook runs, pending tasks are cancelled, a parent fragment implementing
 * ContentSyncListener is told the sync is complete, and the dialog closes. SyncHandler can restart
 * the import from a message while holding the fragment only weakly.
 */
package com.velbevik.view.fragment.syncdialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.lang.ref.WeakReference;

public class ContentSyncFragment extends WaitingTaskDialog implements DialogResultHelper.ResultListener {
    private SyncHandler syncHandler = new SyncHandler(this);
    private boolean refreshRequested = false;

    public static void showDialog(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, ContentSyncFragment.class.toString());
        ContentSyncFragment df = new ContentSyncFragment();
        Bundle args = new Bundle();
        df.setArguments(args);
        df.show(fm, ContentSyncFragment.class.toString());
    }

    @Override
    protected final void onCouponApplied() {
        AppUtils.cancelPendingTasks();

        // A parent that is not a ContentSyncListener is skipped, and the dialog still closes.
        if (getParentFragment() instanceof ContentSyncListener) {
            ((ContentSyncListener)getParentFragment()).onSyncComplete();
        }

        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshRequested = true;
        startSync();
    }

    private void startSync() {
        Context appContext = getActivity().getApplicationContext();
        // The translated flag is read and then cleared before the import starts, so a later
        // startSync passes false unless the flag is set again in between.
        boolean trUpdate = AppSession.isCategoryPoiTranslated(appContext);
        boolean refresh = refreshRequested;
        AppSession.setCategoryPoiTranslated(false, appContext);

        SyncLauncher.startImport(appContext, trUpdate, refresh, false, AppSession.getAppName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        syncHandler = null;
    }

    @Override
    public final void onAccepted(int position, String text, Object bundle) {

    }

    @Override
    public final void onDismissed(int position) {

    }

    @Override
    public final void onResult2(int position, String text, Object bundle) {
        switch (position) {
            // Only code 560 is handled: it starts a download and closes the dialog, and other
            // codes are ignored.
            case 560:
                DownloadLauncher.startDownload(getActivity().getApplicationContext());
                dismiss();
                break;
        }
    }

    private static final class SyncHandler extends Handler {
        /**
         * The reference is weak so queued messages do not keep the fragment alive; messages that
         * arrive after collection or after the activity is gone are dropped.
         */
        private final WeakReference<ContentSyncFragment> fragmentRef;

        public SyncHandler(ContentSyncFragment fragment) {
            fragmentRef = new WeakReference<ContentSyncFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                ContentSyncFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.isActivityGone()) {
                    return;
                }

                // Code 444 forces a refresh run, while any other code restarts with the current
                // refreshRequested value. Exceptions are reported through AppUtils.handleException
                // rather than thrown out of the message loop.
                if (msg.what == 444) {
                    fragment.refreshRequested = true;
                    fragment.startSync();
                } else {
                    fragment.startSync();
                }
            } catch (Exception e) {
                AppUtils.handleException(e, false);
            }
        }
    }

    public interface ContentSyncListener {
        void onSyncComplete();
    }
}
