/*
 * Follows the upload of the receipts archive: when the transfer completes it starts
 * SendExpenseReportTask with the same ExportData, and when it fails it restores the send button
 * and shows an error. Progress updates are ignored.
 */
package com.velbevik.view.fragment.expense;

import android.support.design.widget.Snackbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class UploadListener implements TransferListener {
	final ExpenseListFragment f;
	final ExpenseListFragment.ExportData data;

	UploadListener(ExpenseListFragment f, ExpenseListFragment.ExportData data) {
		this.f = f;
		this.data = data;
	}

	@Override
	public void onStateChanged(int id, TransferState state) {
		// Only COMPLETED triggers the email request; other state changes are ignored.
		if (state == TransferState.COMPLETED) {
			SendExpenseReportTask task = new SendExpenseReportTask(f, data);
			task.execute();
		}
	}

	@Override
	public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

	}

	/**
	 * On failure the button is restored, and while the fragment is attached the exception message is shown when there is one.
	 */
	@Override
	public void onError(int id, Exception ex) {
		if (f.sendButton != null) {
			f.sendButton.showButton();
		}
		// The button is restored before this check, so it comes back even when the fragment is no
		// longer added and no message can be shown.
		if (!f.isAdded()) {
			return;
		}
		if (ex != null) {
			BaseMtripActivity activity = (BaseMtripActivity) f.getActivity();
			AppNavigator.showErrorDialogOnly(activity,
					f.getString(R.string.An_error_has_occured__please_try_later)
							+ "\n\n" + ex.getMessage());
		} else {
			Snackbar.make(f.coordinatorLayout,
					f.getString(R.string.An_error_has_occured__please_try_later),
					Snackbar.LENGTH_SHORT).show();
		}
	}

}
