/*
 * Forwards the dialog's show event to the owning AsyncListDialogFragment so it styles the buttons
 * of the AlertDialog stored at construction. The DialogInterface given to onShow itself is not
 * used.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Listener class for proxying show event to AsyncListDialogFragment
 */
final class AsyncDialogShowListener implements DialogInterface.OnShowListener {
  private final AsyncListDialogFragment owner;
  private final AlertDialog dialog;
  
  public AsyncDialogShowListener(AsyncListDialogFragment owner, AlertDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }
  
  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface$OnShowListener#onShow(android.content.DialogInterface)
   */
  @Override
  public final void onShow(DialogInterface dialogInterface) {
    owner.styleButtons(dialog);
  }
}
