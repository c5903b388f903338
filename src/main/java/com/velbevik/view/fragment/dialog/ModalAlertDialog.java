package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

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

   /**
    * Same arguments as AlertDialogFragment.show3 (buttons, text, request code, data, tag), but the
    * dialog shown is this modal one.
    */
   public static void showModal(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, int request, String data, String tag)
   {
      dismissByTag(anchorFragment, tag);

      ModalAlertDialog dialog = new ModalAlertDialog();
      Bundle args = new Bundle();
      args.putInt("facebook-session", request);
      args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
      args.putString("KEY_BTN_POSITIVE", btnNegativeText);
      args.putString("KY_DATA", data);
      args.putString("KY_TEXT", key);
      dialog.setArguments(args);
      dialog.show(anchorFragment, tag);
   }

   /**
    * Shows the modal dialog; the intent comes back as the custom data of the result.
    */
   public static void showWithIntent(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, int request, Intent data)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, ModalAlertDialog.class.toString());

       ModalAlertDialog alertDialogFragment = new ModalAlertDialog();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       args.putParcelable("KY_CUST_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, ModalAlertDialog.class.toString());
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
