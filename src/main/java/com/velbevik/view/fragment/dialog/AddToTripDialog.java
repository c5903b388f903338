/*
 * Shows a dialog for adding a point of interest to a trip. It places a date picker in the custom
 * title and, when the point has several period types or none, adds a single-choice list of those
 * types read from the database. The point's id is read from app settings under the key built by
 * getPoiKey, and onDismiss removes that key. On the positive button, the date picker's index plus
 * one and the first column of the checked row go to an OnTripSelectedListener, looked up first on
 * the parent fragment and then on the activity. show21 dismisses any copy under the same tag
 * before showing a new one.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.LabelSource;
import com.velbevik.view.datepicker.DatePickerView;

/**
 *          Add to trip Dialog....
 */
public class AddToTripDialog extends AlertDialogFragment implements LabelSource
{

    /**
     * The on trip selected listener.
     */
   @FunctionalInterface
    public interface OnTripSelectedListener
   {

        /**
         * Trip is selected.
         * @param periodId the selected date id.
         * @param tripId the trip id
         */
        void onTripSelected(int periodId, int tripId);
    }

    /**
     * The positive button.
     */
    private Button positiveButton;

    /************************************************************************************
     ****************************           LOGIC            *************************
     *************************************************************************************/

   public static void show21(FragmentManager anchorFragment)
   {

      // Only one copy is meant to be on screen: whatever is registered under this class's tag is
      // dismissed before the new instance is shown under that same tag.
      AddToTripDialog.dismissByTag(anchorFragment, AddToTripDialog.class.toString());

      // Fixed request code, stored under the same argument key that the other dialogs in this
      // package use for their request codes.
      int request = 4223;

      AddToTripDialog alertDialogFragment = new AddToTripDialog();
      Bundle args = new Bundle();
       args.putInt("facebook-session", request);
       alertDialogFragment.setArguments(args);
       alertDialogFragment.show(anchorFragment, AddToTripDialog.class.toString());
   }



    /************************************************************************************
     ****************************          OVERRIDES          *************************
     *************************************************************************************/

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.fragment.dialog.AlertDialogFragment#onDismiss
    * (android.content.DialogInterface)
    */
   @Override
   public void onDismiss(DialogInterface dialog)
   {

      // The settings key is removed only while the activity exists, because both getPoiKey and the
      // settings lookup go through getActivity(). super.onDismiss runs in either case.
      if (isActivityGone() == false) {

         // remove POI in the settings as the dialog is dismissed.
         AppSettings.getInstance(getActivity().getApplicationContext())
            .removeKey(getPoiKey());
      }
      super.onDismiss(dialog);
   }

    /*
     * (non-Javadoc)
     * @see com.velbevik.view.fragment.dialog.AlertDialogFragment#buildDialog()
     */
    @NonNull
    @Override
   public final AlertDialog buildDialog()
    {

      // the inflater for allowing other views as children of the dialog
      LayoutInflater inflater = getActivity().getLayoutInflater();

      // pass <null> as a parent view as be build in a dialog and has different params
        final View dialogLayoutView = inflater.inflate(R.layout.add_to_trip_pop_up_new, null);

        // the date picker shown in the dialog
        final DatePickerView datePicker;

        // Get if the parent activity or the parent fragment is DateChangeListener: 2 options
        if (getParentFragment() instanceof DatePickerView.DateChangeListener) {

         // The date-change listener comes from the parent fragment first and then from the
         // activity. It is null when neither implements DateChangeListener, and the same two flags
         // are passed in all three branches.
         datePicker = new DatePickerView(dialogLayoutView, MtripDao.getInstance(
            getActivity().getApplicationContext()),
            (DatePickerView.DateChangeListener) getParentFragment(), false, true);

        } else if (getActivity() instanceof DatePickerView.DateChangeListener) {

         // get the activity as it is <DateChangeListener>
         datePicker = new DatePickerView(dialogLayoutView, MtripDao.getInstance(
            getActivity().getApplicationContext()),
            (DatePickerView.DateChangeListener) getActivity(), false, true);

        } else {

            // no listener available
            datePicker = new DatePickerView(dialogLayoutView, MtripDao.getInstance(
               getActivity().getApplicationContext()), null, false, true);
        }

      // get all the period type for a given poi
      Cursor typesCursor = PeriodTypeQueries.getPeriodTypeCursorForPoi(
         MtripDao.getInstance(getActivity().getApplicationContext()),
         AppSettings.getInstance(
            getActivity().getApplicationContext())
            .getInt(this.getPoiKey()));

      // set cursor position to first
      final int defaultPeriodId;
      // -1 for default after-----------------------------------------------------------------
      if ((typesCursor != null) && (typesCursor.getCount() > 1)) {

        // Several period types: no default is chosen, and the cursor stays open so it can feed the
        // single-choice list below, whose checked row later supplies the trip id.
        defaultPeriodId = -1;

      } else if (typesCursor != null && typesCursor.moveToFirst()) {

         // Exactly one period type: its first column becomes the default, and the cursor is closed
         // because no list is added when that id is above zero. For example, a single row with id
         // 7 gives defaultPeriodId 7, no list, and a positive tap that reports trip id 7.
         defaultPeriodId = typesCursor.getInt(0);
         AppUtils.closeCursor(typesCursor);

      } else {
         // A null or empty cursor gives -1, so the list branch below is taken with that same
         // cursor.
         defaultPeriodId = -1;
      }


        // The inflated layout holding the date picker becomes the custom title, so the picker sits
        // above any list items.
        AlertDialog.Builder builder = new AlertDialog.Builder(
            getActivity(),
            R.style.MtripAlertDialogStyle);

      builder.setCustomTitle(dialogLayoutView);

        // ok button--------------------------------------------------------------------------
        // Add the buttons
      // Set the positive button
      builder.setPositiveButton(R.string.Add_to_the_trip, new OnClickListener()
      {

         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Any exception while reading the selection or calling the listener is caught and
            // reported to the user with a long error toast.
            try {

               if (isActivityGone()) {
                  return;
               }

               // The picker's zero-based index becomes a one-based period type: index 0 gives 1
               // and index 2 gives 3.
               int selectedPeriodType = datePicker.getSelectedIndex();

               // keep -1 when nothing is selected
               if (selectedPeriodType != -1) {
                  selectedPeriodType += 1;
               }

               final int selectedTripId;
               AlertDialog alertDialog = (AlertDialog) dialog;
               final ListView listView = alertDialog.getListView();
               final Cursor cursor;

               // The dialog has a list view only when single-choice items were set below, that is
               // when defaultPeriodId is not above zero. Without it, the id found at build time is
               // reported.
               if (listView == null) {
                  cursor = null;
                  selectedTripId = defaultPeriodId;
               } else {

                  // The cursor-backed adapter returns the period-type cursor moved to the checked
                  // row, so column 0 is that row's id.
                  cursor = (Cursor) listView.getAdapter().getItem(
                     listView
                     .getCheckedItemPosition());

                  selectedTripId = cursor.getInt(0);
               }

               // positiveButton is only set once the dialog has been shown. Disabling it before
               // the callback means further taps on it do nothing.
               if (positiveButton != null) {

                  positiveButton.setEnabled(false);
               }

               // As with the date listener, the parent fragment is asked first and the activity
               // second. If neither implements OnTripSelectedListener, the selection is not
               // delivered.
               if (getParentFragment() instanceof OnTripSelectedListener) {

                  ((OnTripSelectedListener) getParentFragment()).onTripSelected(selectedPeriodType,
                     selectedTripId);

               } else if (getActivity() instanceof OnTripSelectedListener) {

                  ((OnTripSelectedListener) getActivity()).onTripSelected(selectedPeriodType,
                     selectedTripId);
               }
            } catch (Exception e) {

               // The error message string is formatted with a support contact address as its
               // argument.
               GuideUtils.showLongToast(getActivity(),
                  getString(
                     R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING,

                     "contact@travelapp.example"));
            }
         }
      });

      // set cancel button----------------------------------------------------------------
      builder.setNegativeButton(android.R.string.cancel, new OnClickListener()
      {

         public void onClick(DialogInterface dialog, int id)
         {
            // Cancel makes the same DialogResultHelper.notifyAccepted call as the shared negative
            // listener and then dismisses, which also runs onDismiss and its settings cleanup.
            DialogResultHelper.notifyAccepted(AddToTripDialog.this);
            AddToTripDialog.this.dismiss();
         }
      });

      // show datas---------------------------------------------------------------------
      if (defaultPeriodId <= 0) {

         // With no usable default, the period-type cursor is shown as a single-choice list
         // labelled by its ZPERIODTYPE_ZNAME column, with nothing checked (-1). The click listener
         // is empty because the checked row is only read when the positive button is pressed.
         builder.setSingleChoiceItems(typesCursor, -1,
            "ZPERIODTYPE_ZNAME", new OnClickListener()
            {

               @Override
               public void onClick(DialogInterface dialog, int which)
               {
               }
            });
      }

      final AlertDialog dialog = builder.create();

      dialog.setOnShowListener(new OnShowListener()
      {

         @Override
         public void onShow(DialogInterface d)
         {
            // Button views only exist once the dialog is shown, so styling and capturing the
            // positive button both wait for this callback.
            styleButtons(dialog);

            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
         }
      });

      return dialog;
    }

   /*
    * (non-Javadoc)
    * @see android.support.v4.app.Fragment#onDestroy()
    */
   @Override
   public void onDestroy()
   {

      super.onDestroy();
      // Drops the button reference so this fragment no longer holds a view of the destroyed
      // dialog.
      this.positiveButton = null;
   }

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.LabelSource#title()
    */
   @Override
   public final String title()
   {

      // No title is supplied through LabelSource; shortTitle below also returns null.
      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.LabelSource#shortTitle()
    */
   @Override
   public final String shortTitle()
   {

      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.LabelSource#subtitle()
    */
   @Override
   public final String subtitle()
   {

      // Builds a per-class key: "KY_CURRENT_SUBJECT_", then the fully qualified class name, an
      // underscore and the app name. AppSession.getInstance is called first, with its result
      // discarded, before the static getAppName is read.
      String name = AddToTripDialog.this.getClass().getName(); // class specific
      AppSession.getInstance(getActivity().getApplicationContext());
      return "KY_CURRENT_SUBJECT_" + name +
         "_" + // underscore
         AppSession.getAppName();
      // get the app dependent
   }

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.LabelSource#description()
    */
   @Override
   public final String description()
   {

      // Same layout as subtitle with the prefix "CURRENT_POSITION_POI_". Like the other key
      // builders, it needs an attached activity for the application context.
      String name = AddToTripDialog.this.getClass().getName(); // class specific
      AppSession.getInstance(getActivity().getApplicationContext());
      return "CURRENT_POSITION_POI_" + name +
         "_" + // underscore
         AppSession.getAppName();
      // get the app dependent
   }

   /**
    * Gets the POI key for the settings.
    * @return a unique key for the dialog.
    */
   private String getPoiKey()
   {

      // For this class the key is
      // "id_poi_key_of_br_com.velbevik.view.fragment.dialog.AddToTripDialog_" followed by the app
      // name. buildDialog reads the point id under it, and onDismiss removes it. getClass() gives
      // each subclass its own key.
      String name = AddToTripDialog.this.getClass().getName(); // class specific
      AppSession.getInstance(getActivity().getApplicationContext());
      return "id_poi_key_of_br_" + name +
         "_" + // underscore
         AppSession.getAppName();
      // get the app dependent

   }


}
