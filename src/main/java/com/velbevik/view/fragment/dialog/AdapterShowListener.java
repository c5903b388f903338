/*
 * Forwards the dialog's show event to the owning ListDialogFragment so it styles the buttons of
 * the AlertDialog stored at construction. The DialogInterface passed to onShow is ignored in
 * favour of that stored dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Listener class for proxying show event to ListDialogFragment
 */
final class AdapterShowListener implements DialogInterface.OnShowListener {
  private final ListDialogFragment owner;
  private final AlertDialog dialog;
  
  public AdapterShowListener(ListDialogFragment owner, AlertDialog dialog) {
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
