package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Listener class for proxying button click event to LoadingDialog
 */
final class SecondButtonClickListener implements DialogInterface.OnClickListener {
  private final LoadingDialog owner;
  
  public SecondButtonClickListener(LoadingDialog owner) {
    this.owner = owner;
  }
  
  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface$OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The button index passed in is ignored; this listener is only ever wired to the second
    // button, so any click means the second action.
    LoadingDialog.onNegativeClick(owner);
  }
};
