package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

/*
 ***************************************************************************************************
 ************************************    {MODAL  DIALOG} FRAGMENT     ************************
 ***************************************************************************************************
 */


/**
 * This <code>AlertDialog</code> is a modal one and it cannot be dismissed by touching outside the
 * dialog window.
 *
 */
public final class ModalAlertDialog extends AlertDialogFragment
{

   /**
    * Constructor.
    */
   public ModalAlertDialog()
   {
   }

   /*
    * (non-Javadoc)
    * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    */
   @Override
   public final Dialog onCreateDialog(Bundle savedInstanceState)
   {

      Dialog dialog = super.onCreateDialog(savedInstanceState);

      // Touching outside does nothing; the back key and the buttons can still close the dialog.
      dialog.setCanceledOnTouchOutside(false);

      return dialog;
   }

}
