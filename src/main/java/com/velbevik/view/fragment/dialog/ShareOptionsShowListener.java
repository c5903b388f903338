/*
 * Forwards the show event of a ShareOptionsDialog's AlertDialog to that owner so it can style the
 * buttons.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Applies the owner's button styling once the alert dialog is on screen, since its buttons exist
 * only after it is shown.
 */
final class ShareOptionsShowListener implements DialogInterface.OnShowListener {
	
	private final AlertDialog dialog;
	private final ShareOptionsDialog owner;
	
	public ShareOptionsShowListener(ShareOptionsDialog owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface) {
		// The stored AlertDialog is passed instead of the DialogInterface argument, so
		// styleButtons needs no cast.
		owner.styleButtons(dialog);
	}
	
}
