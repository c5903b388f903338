/*
 * Lists trip service options in a recycler-backed dialog and reports the chosen option's key.
 * loadData builds the options from the main voyage's flags, and createAdapter wraps them in
 * OptionsAdapter. Its rows are either an email row (key "forward_email") that copies
 * forwardEmailText to the clipboard, or navigation rows that report their key. A navigation tap
 * goes to an OnOptionSelectedListener on the parent fragment or else the activity, and the dialog
 * is dismissed after every such tap. show15 replaces any open instance under the class-name tag.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.SearchItem;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;
import java.util.List;

public class TripServiceDialog extends RecyclerDialogFragment
{

   /**
    * user email.
    */
   private String userEmail;

   /**
    * forward email text
    */
   private String forwardEmailText = "null";

    /************************************************************************************
     ****************************               OVERRIDES          *******************
     *************************************************************************************/

   /*
    * (non-Javadoc)
    * @see com.velbevik.view.fragment.dialog.RecyclerDialogFragment
    * #createAdapter(java.lang.Object)
    */
   @Override
   @NonNull
   protected final RecyclerView.Adapter createAdapter(Object data)
   {

      // The cast assumes data is the list returned by loadData; any other object would throw
      // ClassCastException here.
      ArrayList<ServiceOption> optionsList = (ArrayList<ServiceOption>) data;
      return new OptionsAdapter(optionsList);
   }





   /*
    * (non-Javadoc)
    * @see com.velbevik.view.fragment.dialog.RecyclerDialogFragment#loadData()
    */
   @Override
   protected final Object loadData()
   {

      // buildOptions never returns null; at worst it returns an empty list.
      return buildOptions();
   }

   public static void show15(FragmentManager anchorFragment)
   {

      // An earlier dialog under the class-name tag is dismissed first, and an empty Bundle is set
      // so that getArguments() is non-null for this instance.
      DialogResultHelper.dismissByTag(anchorFragment, TripServiceDialog.class.toString());

      TripServiceDialog tripServiceDialog = new TripServiceDialog();
      tripServiceDialog.setArguments(new Bundle());
      tripServiceDialog.show(anchorFragment, TripServiceDialog.class.toString());
   }
    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
   @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

      Dialog dialog = super.onCreateDialog(savedInstanceState);

      // recyclerView is inherited and may still be null here, so the white background is applied
      // only when it exists.
      if (recyclerView != null) {

         recyclerView.setBackgroundColor(Color.WHITE);

      }
      return dialog;
    }

   @Override
   public void onLoaderReset(Loader loader)
   {

      // When the loader is reset, the adapter is detached so the list no longer shows the old
      // rows. This is skipped once the activity is gone.
      if (recyclerView != null && !isActivityGone()) {

         recyclerView.setAdapter(null);
      }
   }

   @Override
   public void onDestroy()
   {

      super.onDestroy();
      // Clears both strings after the superclass has been torn down.
      forwardEmailText = null;
      userEmail = null;
   }

    /*
     * (non-Javadoc)
     * @see com.velbevik.view.fragment.dialog.RecyclerDialogFragment#getLayoutId()
     */
   @Override
    protected final int getLayoutId()
    {

        return R.layout.recycler_view_dialog;
    }





   /**
    * It builds the options list.
    * @return a List of {@link ServiceOption}
    */
   @NonNull
   private ArrayList<ServiceOption> buildOptions()
   {

      Cursor facebookVoyageCursor = null;
      ArrayList<ServiceOption> items = new ArrayList<ServiceOption>();

      try {
         // Ids run from 1 in the order options are added. With both flags set, Accommodation gets
         // 1 and Plane, Car and Train get 2, 3 and 4; with only hasExplore they get 1, 2 and 3.
         int id = 1;
         Context context = getActivity()
            .getApplicationContext();
         // The cast requires the host to be a BaseMtripActivity. With another host it throws
         // inside the try, and the list built so far is returned.
         VoyageMenu mainVoyage = VoyageQueries.loadMainVoyage(MtripDao.getInstance(
            ((BaseMtripActivity) getActivity()).getApplicationContext()));

         // Accommodation is offered only when a main voyage exists and has shared items.
         if (mainVoyage != null && mainVoyage.hasSharedItems == true) {

            items.add(new ServiceOption("accommodation", getString(R.string.Accommodation),
               id++, context));
         }

         if (mainVoyage != null && mainVoyage.hasExplore == true) {
            items.add(new ServiceOption("Plane", getString(R.string.Flight), id++, context));
            items.add(new ServiceOption("Car", getString(R.string.Car_rental), id++, context));
            items.add(new ServiceOption("Train", getString(R.string.Train), id++, context));
         }

      } catch (Exception e) {
         // Failures are only logged, and any options added before the failure are still returned.
         AppUtils.logException(e, false);

      } finally {
         AppUtils.closeCursor(facebookVoyageCursor);
      }
      return items;
   }

   /**
    * The Options Adapter.
    */
   protected final class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
   {


      /**
       * items may be null, and getItemCount and getOption then treat it as an empty list.
       */
      private final List<ServiceOption> items;
      private final int darkGreyColor;
      private final int lightGreyColor;

      /**
       * Constructor.
       * @param items a list of {@link ServiceOption}
       */
      private OptionsAdapter(List<ServiceOption> items)
      {
            this.items = items;
            Context context = getActivity()
               .getApplicationContext();

            // Both colours are resolved once here and reused in onBindViewHolder for enabled and
            // disabled titles.
            darkGreyColor = AppUtils.getColor(context, R.color.darkGreyColor);
            lightGreyColor = AppUtils.getColor(context, R.color.lightGreyColor);
      }

      // Create new views (invoked by the layout manager)
      @Override
      @NonNull
      public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
         int viewType)
      {


         LayoutInflater inflater = (LayoutInflater) getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // create a new view
         View itemView;
         // View type 1 from getItemViewType is the forward-email row; every other type gets the
         // navigation layout.
         if (viewType == 1) {
            itemView = inflater.inflate(R.layout.forward_email_layout, parent, false);
            return new EmailViewHolder(itemView);

         } else {
            itemView = inflater.inflate(R.layout.list_view_v3_item_navigation, parent,
               false);
            return new NavigationViewHolder(itemView);
         }
      }

    // Replace the contents of a view (invoked by the layout manager)
      @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {

       // Email rows are filled entirely in EmailViewHolder's constructor, so only navigation rows
       // are bound here.
       int viewType = getItemViewType(position);

            if (viewType != 1) {
               NavigationViewHolder nvHolder = (NavigationViewHolder) holder;

               ServiceOption option = getOption(position);
               if (option != null) {
                  // The key is stored on the holder because its click handler reports it.
                  nvHolder.actionKey = option.key;

                  nvHolder.iconView.setEnabled(option.enabled);
                  nvHolder.titleView.setEnabled(option.enabled);
                  // count holds the main colour set by ServiceOption and is used here as the
                  // icon's text colour. label holds the transport icon code that is drawn with the
                  // icon font.
                  nvHolder.iconView.setTextColor(option.count);

                  // A disabled option gets the light grey title and disabled views.
                  // ServiceOption's constructor sets enabled to true.
                  if (option.enabled == true) {
                     nvHolder.titleView.setTextColor(darkGreyColor);
                  } else {
                     nvHolder.titleView.setTextColor(lightGreyColor);
                  }

                  nvHolder.iconView.setText(option.label);
                  nvHolder.titleView.setText(option.label2);
               }
            }
        }

      @Override
      public final int getItemViewType(int position)
      {
         ServiceOption option = getOption(position);
         // The key comparison ignores case, so "FORWARD_EMAIL" also gives type 1. A missing option
         // gives type 2.
         if (option != null && "forward_email".equalsIgnoreCase(option.key)) {
            return 1;

         } else {
            return 2;
         }
      }

        @Override
        public final int getItemCount()
        {

            // A null list counts as zero rows.
            if (items != null) {

                return items.size();
            } else {
                return 0;
            }
        }

        /**
        * Gets the option.
        * @param position position
        * @return The {@link ServiceOption} or null.
        */
      @Nullable
      private ServiceOption getOption(int position)
      {

         ServiceOption option = null;
         // A position at or past the end gives null instead of throwing, and both callers check
         // for null.
         if (items != null && position < items.size()) {

            option = items.get(position);
         }
         return option;
      }

      final private class NavigationViewHolder extends RecyclerView.ViewHolder
         implements OnClickListener
      {

         /**
          * The icon.
          */
         public TextView iconView;
         /**
          * The title.
          */
         public TextView titleView;

         /**
          * The action key.
          */
         public String actionKey;

         /**
          * Constructor.
          * @param view view
          */
         public NavigationViewHolder(final View view)
         {
            super(view);

            // The whole row is the click target, handled by onClick below.
            view.setOnClickListener(this);
            // needed to show the click effects on the item.
            view.setBackgroundResource(R.drawable._list_view_item_bkg_selector);

            iconView = view.findViewById(R.id.iconITV);
            // The icon text is a code from GuideUtils.getTransportIconCode, so it needs the app's
            // icon font to render.
            iconView.setTypeface(FontProvider.getMtripFont(getContext()));
            iconView.setBackgroundColor(Color.TRANSPARENT);
            titleView = view.findViewById(R.id.itemBtn1);
         }

         /*
          * (non-Javadoc)
          * @see android.view.View.OnClickListener#onClick(android.view.View)
          */
         @Override
         public final void onClick(View view)
         {

            try {
               // A blank key reports nothing. The parent fragment is preferred over the activity
               // as the listener, and exceptions from the listener are only logged.
               if (!CommonUtils.isBlank(actionKey)) {

                  if (getParentFragment() instanceof OnOptionSelectedListener) {
                     ((OnOptionSelectedListener) getParentFragment())
                        .onOptionSelected(actionKey);

                  } else if (getActivity() instanceof OnOptionSelectedListener) {
                     ((OnOptionSelectedListener) getActivity())
                        .onOptionSelected(actionKey);
                  }
               }
            } catch (Exception e) {

               AppUtils.logException(e, false);

            } finally {
               // Runs whether or not a listener was found or threw, so any tap on a navigation row
               // closes the dialog.
               TripServiceDialog.this.dismiss();
            }
         }


      }




      final private class EmailViewHolder extends RecyclerView.ViewHolder implements
         OnClickListener
      {

         /**
          * The email view.
          */
         public TextView emailView;
         /**
          * The user email view.
          */
         public TextView userEmailView;

         /**
          * Constructor.
          * @param view view
          */
         public EmailViewHolder(final View view)
         {
            super(view);

            emailView = view.findViewById(R.id.emailTV);
            // Both texts are set once from the fragment's fields when the holder is created, so
            // later changes to those fields do not reach an existing row.
            emailView.setText(forwardEmailText);
            emailView.setOnClickListener(this);

            TextView forwardTV = view.findViewById(R.id.forwardInsTv);

            // The instruction string is formatted with an empty argument.
            forwardTV.setText(getString(R.string.Forward_your_confirmation_email_to_STRING, ""));

            // set user email
            userEmailView = view.findViewById(R.id.userEmailTV);
            userEmailView
               .setText(getString(
                  R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates,
                  userEmail));
         }

         @Override
         public final void onClick(final View v)
         {

            // There is nothing to copy when the text is blank.
            if (CommonUtils.isBlank(forwardEmailText)) {

               return;
            }

            // The clipboard service is fetched on the main thread, before the task starts, and the
            // task then uses that captured reference.
            final ClipboardManager clipboard = (ClipboardManager) getActivity()
               .getSystemService(Context.CLIPBOARD_SERVICE);

            new AsyncTask<Void, Void, Boolean>()
            {

               @Override
               protected Boolean doInBackground(Void... voids)
               {

                  return copyToClipboard();
               }

               /**
               * Copy to clipboard.
               */
               private Boolean copyToClipboard()
               {

                  // Returns false and logs when setting the clip throws, so no toast is shown.
                  boolean result = false;
                  try {
                     ClipData clip = ClipData.newPlainText("text", forwardEmailText);
                     clipboard.setPrimaryClip(clip);
                     result = true;
                  } catch (Exception e) {
                     AppUtils.logException(e, false);
                  }
                  return result;
               }

               @Override
               protected void onPostExecute(Boolean copied)
               {

                  super.onPostExecute(copied);
                  if (isActivityGone() == false) {

                     // The view is re-enabled only after a successful copy while the activity
                     // exists; after a failed copy it stays disabled.
                     if (copied != null && copied == true) {

                        GuideUtils
                           .showShortToastById(getActivity(),
                              R.string.Email_has_been_copied_to_your_clipboard);

                        v.setEnabled(true);
                     }

                  }
               }

               @Override
               protected void onPreExecute()
               {

                  super.onPreExecute();
                  // Disabled while the copy runs, so further taps cannot start more tasks.
                  v.setEnabled(false);
               }

            }.execute();

         }
      }
    }



   /**
    * The service options.
    */
   public static final class ServiceOption extends SearchItem
   {

      /**
       * Set to true by the constructor. onBindViewHolder uses it to choose the title colour and
       * the enabled state of both views.
       */
      boolean enabled;

      /**
       * The key.
       */
      String key;
      /**
       * The label2.
       */
      String label2;

      /**
       * Constructor.
       * @param key key
       * @param label2 label2
       * @param id id
       */
      public ServiceOption(String key, String label2, int id, Context context)
      {

         this.id = id;
         this.key = key;
         this.label2 = label2;
         // The inherited SearchItem fields carry display data: label is the icon code derived from
         // the key, kind is the dark grey colour, and count is the main colour used for the icon
         // text.
         this.label = GuideUtils.getTransportIconCode(key);
         this.kind = AppUtils.getColor(context, R.color.darkGreyColor);
         this.count = AppUtils.getColor(context, R.color.mainColor);
         this.enabled = true;
      }
   }

    /**
     * Notify the option selection.
     */
   @FunctionalInterface
    public interface OnOptionSelectedListener
    {

        /**
         * When the option is selected.
         * @param key the key
         */
        void onOptionSelected(String key);
    }
}
