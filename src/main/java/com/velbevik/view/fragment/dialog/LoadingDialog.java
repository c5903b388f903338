/*
 * Waiting-dialog variant of the base alert fragment. show22 replaces any dialog tagged "loading"
 * and stores the request code, positive text, data and message in the same argument keys as the
 * base class. buildDialog differs from the base version by using the popup_waiting layout as a
 * custom title and by attaching its own button and show listeners. The static helpers below hold
 * the click and show behaviour; HostShowListener calls onDialogShown.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.CommonUtils;

/************************************************************************************
 ************************************************************************************
 *************************        LOADING DIALOG FRAGMENT         *************************
 ************************************************************************************
 *************************************************************************************/

/**
 *          Dialog for Loading....
 */
public final class LoadingDialog extends AlertDialogFragment
{

   public static void show22(FragmentManager anchorFragment, String btnPositiveText,
      String key, int request, String data)
   {

      // Dismissing under the fixed tag "loading" before showing under that same tag replaces an
      // earlier loading dialog instead of adding a second one.
      LoadingDialog.dismissByTag(anchorFragment, "loading");

      LoadingDialog loadingDialog = new LoadingDialog();
      Bundle args = new Bundle();
      args.putInt("facebook-session", request);
      args.putString("KEY_BTN_POSITIVE", btnPositiveText);
      args.putString("KY_DATA", data);
      args.putString("KY_TEXT", key);
      loadingDialog.setArguments(args);
      loadingDialog.show(anchorFragment, "loading");
   }

    /*
     * (non-Javadoc)
    * @see com.velbevik.view.fragment.dialog.AlertDialogFragment#buildDialog()
     */
   @NonNull
    @Override
    protected final AlertDialog buildDialog()
    {

      AlertDialog.Builder builder = new AlertDialog.Builder(
         getActivity(),
         R.style.MtripAlertDialogStyle);

      Bundle arguments = this.getArguments();

      // the title if any
      String title = arguments.getString("title_key");

      // get the negative button text if any
      String negativeButtonText = arguments.getString("KEY_BTN_NEGATIVE");
      // get the positive button text
      String positiveButtonText = arguments.getString("KEY_BTN_POSITIVE");

      // As in the base class, only non-blank texts get a button. show22 never stores a negative
      // text, so dialogs it opens have one button.
      if (!CommonUtils.isBlank(positiveButtonText)) {

         builder.setPositiveButton(positiveButtonText, new FirstButtonClickListener(this));
      }

      if (!CommonUtils.isBlank(negativeButtonText)) {

         builder.setNegativeButton(negativeButtonText, new SecondButtonClickListener(this));
      }

      // The waiting layout is inflated without a parent and set as the custom title, above the
      // KY_TEXT message.
      builder.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.popup_waiting, null));

      builder.setMessage(arguments.getString("KY_TEXT"));

      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new AlertShowListener(this, dialog));

        return (dialog);
    }

   /**
    * Handles the positive button click.
    * @param loadingDialog the fragment
    */
   static void onPositiveClick(LoadingDialog loadingDialog)
   {

      // Positive path: notifyResult and then dismiss, the same order as PositiveClickListener.
      DialogResultHelper.notifyResult(loadingDialog);
      loadingDialog.dismiss();
   }

   /**
    * Handles the negative button click.
    * @param loadingDialog the fragment
    */
   static void onNegativeClick(LoadingDialog loadingDialog)
   {

      // Negative path: notifyAccepted and then dismiss, the same order as NegativeClickListener.
      DialogResultHelper.notifyAccepted(loadingDialog);
      loadingDialog.dismiss();
   }

   /**
    * Styles the buttons and centers the message once the dialog is shown.
    * @param loadingDialog the fragment
    * @param alertDialog the dialog
    */
   static void onDialogShown(LoadingDialog loadingDialog, AlertDialog alertDialog)
   {

      loadingDialog.styleButtons(alertDialog);
      // The message view can be found only after the dialog is shown. The instanceof test also
      // rejects a null result, so a dialog without a message view is left unchanged.
      View messageView = alertDialog.findViewById(android.R.id.message);
      if (messageView instanceof TextView) {

         ((TextView) messageView).setGravity(Gravity.CENTER);
      }
   }

}
