package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Listener class for proxying button click event to LoadingDialog
 */
final class FirstButtonClickListener implements DialogInterface.OnClickListener {
  private final LoadingDialog owner;
  
  public FirstButtonClickListener(LoadingDialog owner) {
    this.owner = owner;
  }
  
  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface$OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The button index passed in is ignored; this listener is only ever wired to the first button,
    // so any click means the first action.
    LoadingDialog.onPositiveClick(owner);
  }
};
