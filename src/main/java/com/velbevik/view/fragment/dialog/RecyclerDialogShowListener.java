/*
 * Once the alert dialog is on screen, asks the owning RecyclerDialogFragment to style the buttons
 * of the same dialog it was created with.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class RecyclerDialogShowListener implements DialogInterface.OnShowListener {
	private final RecyclerDialogFragment dialogFragment;
	private final AlertDialog dialog;

	public RecyclerDialogShowListener(RecyclerDialogFragment dialogFragment,
			AlertDialog dialog) {
		this.dialogFragment = dialogFragment;
		this.dialog = dialog;

	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		dialogFragment.styleButtons(dialog);
	}
}
