package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The Dialog show listener.
 */
final class HostShowListener implements DialogInterface.OnShowListener
{

   /**
    * The host.
    */
   private final LoadingDialog host;

   /**
    * The AppCompatDialog.
    */
   private final AlertDialog dialog;

   /**
    * Constructor.
    * @param host the fragment
    * @param dialog the AppCompatDialog
    */
   public HostShowListener(LoadingDialog host, AlertDialog dialog)
   {
      this.host = host;
      this.dialog = dialog;
   }

   @Override
   public final void onShow(DialogInterface dialog)
   {
      // Forwards to the host with the stored dialog rather than the DialogInterface passed in.
      LoadingDialog.onDialogShown(host, this.dialog);
   }
}
