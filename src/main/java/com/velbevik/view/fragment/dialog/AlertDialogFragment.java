/*
 * Base dialog fragment that builds an AlertDialog entirely from its argument Bundle. Each static
 * show method dismisses whatever is registered under its tag, then puts a request code, button
 * texts, message text and an optional title or data in a new Bundle and shows a fresh instance
 * under that tag. When the framework calls onCreateDialog, buildDialog reads those arguments back,
 * adds only the non-blank buttons and title, and attaches listeners that pass the fragment to
 * DialogResultHelper and then dismiss it. Subclasses in this package override buildDialog and
 * reuse styleButtons, which needs the dialog to be already shown.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

/************************************************************************************
 ************************************************************************************
 *************************        ALERT DIALOG FRAGMENT         *************************
 ************************************************************************************
 *************************************************************************************/

/**
 * The {@link AlertDialogFragment} fragment.
 */
public class AlertDialogFragment extends DialogResultHelper
{

   /**
    * The framework recreates fragments through this public no-argument constructor, which is why
    * every setting travels in the arguments Bundle rather than in constructor parameters.
    */
   public AlertDialogFragment()
   {
   }

   /**
    * Uses the caller's tag both to dismiss an earlier dialog and to show the new one, so dialogs
    * with different tags can coexist. Most other show methods use the class name as their tag.
    */
   public static void show3(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, int request, String data, String tag)
   {

      dismissByTag(anchorFragment, tag);

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       args.putString("KY_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, tag);
   }

   /**
    * Like showWithData, except the payload is a Parcelable stored under KY_CUST_DATA instead of a
    * string under KY_DATA.
    */
   public static void showWithParcelable(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, int request, Parcelable data)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       args.putParcelable("KY_CUST_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   public static void showWithData(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, int request, String data)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       args.putString("KY_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   public static void showWithAutoDismiss(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String key, String data)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       // The request code is the resource id of the delete-visit question string, not a value from
       // the caller, and the auto-dismiss flag is stored alongside it.
       args.putInt("facebook-session", R.string.Do_you_want_to_delete_this_visit_from_your_trip__);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       args.putBoolean("KEY_BTN_AUTO_DISMISS", true);
       args.putString("KY_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   /**
    * Shows the dialog with a title and a text.
    * @param anchorFragment fragment
    * @param btnPositiveText btnPositiveText
    * @param btnNegativeText btnNegativeText
    * @param title title
    * @param data data
    * @param request request
    */
   public static void showWithTitle(FragmentManager anchorFragment, String btnPositiveText,
      String btnNegativeText, String title, String data, int request)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_NEGATIVE", btnPositiveText);
       args.putString("KEY_BTN_POSITIVE", btnNegativeText);
       // KY_DATA is stored as null here; the data parameter goes to KY_TEXT and so becomes the
       // message, and the title is shown only if it is non-blank.
       args.putString("KY_DATA", null);
       args.putString("KY_TEXT", data);
       args.putString("title_key", title);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   /**
    * Only a positive text is stored, so buildDialog adds a single button. The request code is
    * fixed at 1.
    */
   public static void showPositiveOnly(FragmentManager anchorFragment, String btnPositiveText,
      String key, String data, String tag)
   {

      AlertDialogFragment.dismissByTag(anchorFragment, tag);

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", 1);
       args.putString("KEY_BTN_POSITIVE", btnPositiveText);
       args.putString("KY_DATA", data);
       args.putString("KY_TEXT", key);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, tag);
   }

   /**
    * No negative text, data or title is stored: this gives a one-button dialog whose message is
    * the data argument, with the caller's request code.
    */
   public static void show2(FragmentManager anchorFragment, String btnPositiveText, String data,
      int request)
   {

       AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       args.putString("KEY_BTN_POSITIVE", btnPositiveText);
       args.putString("KY_TEXT", data);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   /**
    * Shows one button, a title and a message, with request code 1 as in showPositiveOnly.
    */
   public static void showWithTitleText(FragmentManager anchorFragment, String btnPositiveText,
      String data, String titleText)
   {

       AlertDialogFragment.dismissByTag(anchorFragment, AlertDialogFragment.class.toString());

       AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
       Bundle args = new Bundle();
       args.putInt("facebook-session", 1);
       args.putString("KEY_BTN_POSITIVE", btnPositiveText);
       args.putString("title_key", titleText);
       args.putString("KY_TEXT", data);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AlertDialogFragment.class.toString());
   }

   /*
    * (non-Javadoc)
    * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {

      // Delegates to buildDialog so subclasses can supply their own dialog through this hook;
      // ModalAlertDialog wraps this call to turn off touch-outside cancel.
      return buildDialog();
   }

   /**
    * Creates the dialogue.
    * @return the dialogue
    */
   @NonNull
   protected AlertDialog buildDialog()
   {

      // Uses the app's alert style and needs an attached activity, which is the case when the
      // framework calls onCreateDialog.
      AlertDialog.Builder builder = new AlertDialog.Builder(
         getActivity(),
         R.style.MtripAlertDialogStyle);

      // Every show method in this class sets an arguments Bundle, so getArguments() is non-null
      // for instances created through them.
      String title = this.getArguments().getString("title_key");

      // get the negative button text if any
      String negativeButtonText = getArguments().getString("KEY_BTN_NEGATIVE");
      // get the positive button text
      String positiveButtonText = getArguments().getString("KEY_BTN_POSITIVE");

      // Each button is added only when its text is non-blank, so a dialog without a negative text
      // has just the positive button. The positive listener calls notifyResult and the negative
      // one calls notifyAccepted, and each then dismisses.
      if (!CommonUtils.isBlank(positiveButtonText)) {

         builder.setPositiveButton(positiveButtonText, new PositiveClickListener(this));
      }

      if (!CommonUtils.isBlank(negativeButtonText)) {

         builder.setNegativeButton(negativeButtonText, new NegativeClickListener(this));
      }

      if (!CommonUtils.isBlank(title)) {

         builder.setTitle(title);
      }

      // The message comes from KY_TEXT; KY_DATA and KY_CUST_DATA are not read while building.
      builder.setMessage(this
         .getArguments().getString("KY_TEXT"));

      final AlertDialog dialog = builder.create();

      // Styling is deferred to the show listener because the button views are only available after
      // the dialog is shown.
      dialog.setOnShowListener(new ShowStyleListener(this, dialog));

      return (dialog);
   }

   /**
    * Styles the buttons of the dialog.
    * @param alertDialog the dialog
    */
   public final void styleButtons(final AlertDialog alertDialog)
   {

      // Must run after the dialog is shown, when getButton returns the button views. All three
      // buttons get a transparent background, including the neutral one, which exists in the
      // layout even when no neutral text was set.
      Button positiveButtonTmp = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      positiveButtonTmp.setBackgroundColor(Color.TRANSPARENT);

      Button neutralBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      neutralBtn.setBackgroundColor(Color.TRANSPARENT);

      Button negativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      negativeBtn.setBackgroundColor(Color.TRANSPARENT);

      Context context = this.getContext();
      // The shared text colour list is applied only while the fragment has a context. Without one,
      // the buttons are still made transparent but keep their theme text colours.
      if (context != null) {

         ColorStateList co = AppUtils.getColorStateList(context,
            R.drawable._txt_icon_green_color);

         neutralBtn.setTextColor(co);
         negativeBtn.setTextColor(co);
         positiveButtonTmp.setTextColor(co);
      }

   }

   /*
    * (non-Javadoc)
    * @see android.app.Fragment#onCreateView(android.view.
    * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {

      // Returning null leaves all content to the dialog built in onCreateDialog rather than to a
      // fragment view.
      return null;
   }

}
