package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The Dialog show listener.
 */
final class ShowStyleListener implements DialogInterface.OnShowListener
{

   /**
    * The Fragment.
    */
   private final AlertDialogFragment fragment;

   /**
    * The AppCompatDialog.
    */
   private final AlertDialog dialog;

   /**
    * Constructor.
    * @param fragment the fragment
    * @param dialog the AppCompatDialog
    */
   public ShowStyleListener(AlertDialogFragment fragment, AlertDialog dialog)
   {
      this.fragment = fragment;
      this.dialog = dialog;
   }

   @Override
   public final void onShow(DialogInterface dialog)
   {
      // Styles the dialog that was stored, not the interface passed in, because styleButtons needs
      // that dialog type.
      fragment.styleButtons(this.dialog);
   }
}
