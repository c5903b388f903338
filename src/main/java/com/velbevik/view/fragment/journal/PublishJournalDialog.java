/*
 * Runs the journal publish as a WaitingTaskDialog: creating its view starts a download, and the
 * base dialog's broadcast handling calls onCouponApplied on success, which tells the nearest
 * PublishCallback. Confirming the base dialog's cancel prompt, which uses request code 560, syncs
 * the cache and closes the dialog.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.syncdialog.WaitingTaskDialog;

public class PublishJournalDialog extends WaitingTaskDialog implements DialogResultHelper.ResultListener {
	
	public static interface PublishCallback {
		void onPublished();
	}
	
	
	public static void show33(FragmentManager fManager) {
		final String tag = PublishJournalDialog.class.toString();
		// Any dialog already shown under this class-name tag is dismissed before the new one is
		// shown.
		DialogResultHelper.dismissByTag(fManager, tag);
		final PublishJournalDialog dialog= new PublishJournalDialog();
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fManager, tag);
	}
	
	@Override
	protected final void onCouponApplied() {
        ((BaseMtripActivity) getActivity()).isValid("Journal", "Publish", "");
        AppUtils.logEvent();
        // The parent fragment takes precedence; the activity is told only when the parent is not a
        // PublishCallback, and nothing is notified when neither is.
        if (getParentFragment() instanceof PublishCallback) {
        	((PublishCallback) getParentFragment()).onPublished();
        } else if (getActivity() instanceof PublishCallback) {
        	((PublishCallback) getActivity()).onPublished();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    	super.onViewCreated(v, savedInstanceState);
    	SyncLauncher.startActivityDownload(getActivity());
    }

    @Override
    public final void onResult2(int requestCode, String tag, Object target) {
    	
    	// 560 is the request code that the base dialog's cancel confirmation is opened with.
    	if (requestCode == 560) {
            final Context applicationContext = getActivity().getApplicationContext();
            SyncLauncher.syncCache(applicationContext);
            dismiss();
        }
    	
    }
    
    
    @Override
    public final void onAccepted(int requestCode, String tag, Object target) {
    }


	@Override
	public final void onDismissed(int requestCode) {
	}
	
}
