/*
 * Applies the owner dialog's button styling once the alert dialog is shown and its buttons exist;
 * it keeps the AlertDialog itself because onShow only receives the interface.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class TransportShowListener implements DialogInterface.OnShowListener {
	
	private final AlertDialog dialog;
	private final TransportShareDialog owner;
	
	public TransportShowListener(TransportShareDialog owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface) {
		owner.styleButtons(dialog);
	}
	
}
