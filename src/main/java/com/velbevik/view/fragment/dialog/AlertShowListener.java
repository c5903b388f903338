/*
 * Forwards the dialog's show event to the static LoadingDialog.onDialogShown, passing the owning
 * LoadingDialog and the AlertDialog stored at construction rather than the DialogInterface handed
 * to onShow.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Listener class for proxying dialog show event to LoadingDialog
 */
final class AlertShowListener implements DialogInterface.OnShowListener {
  private final LoadingDialog owner;
  private final AlertDialog dialog;
  
  public AlertShowListener(LoadingDialog owner, AlertDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }
  
  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface$OnShowListener#onShow(android.content.DialogInterface)
   */
  @Override
  public final void onShow(DialogInterface dialogInterface) {
    LoadingDialog.onDialogShown(owner, dialog);
  }
};
