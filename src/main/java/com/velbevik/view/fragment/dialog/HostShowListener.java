package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.a_2;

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
   private final a_2 dialog;

   /**
    * Constructor.
    * @param host the fragment
    * @param dialog the AppCompatDialog
    */
   public HostShowListener(LoadingDialog host, a_2 dialog)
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
