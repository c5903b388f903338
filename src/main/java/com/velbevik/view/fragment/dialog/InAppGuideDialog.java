/*
 * Shows a guide purchase dialog with coupon, buy, preview/download and restore buttons.
 * onViewCreated finds the views and wires their listeners. onActivityCreated loads the selected
 * guide off the main thread and then fills in the title, the button texts and visibility, and the
 * language flags. Every button ends in selectOption with an option id; that method forwards the id
 * to the parent fragment or else the activity, if either implements OptionSelectedListener, then
 * dismisses. The load task's onPostExecute reads the view fields set in onViewCreated, which the
 * fragment lifecycle runs first, and onDestroy clears them.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.model.CityQueries;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class InAppGuideDialog extends LocationFragment {

    /**
     * Calls DialogResultHelper.dismissByTag with the same tag that show uses, then shows a fresh
     * instance under that tag.
     */
    public static void showDialog(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, InAppGuideDialog.class.toString());
        new InAppGuideDialog().show(fm, InAppGuideDialog.class.toString());
    }

    /**
     * This dialog does nothing with location results and reports its receiver as disabled.
     */
    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) { }
    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    private final boolean m_purchaseComplete = false;

    /**
     * Receives one inflated flag row per guide language, but only when the guide has more than one
     * language; it is emptied and dropped in onDestroy.
     */
    private ViewGroup m_listContainer;
    private View m_buyBtn;
    private Button m_previousBtn;
    private TextView m_titleTV;
    private TextView m_addCouponCodeBtn;
    private TextView m_restorePurchasedBtn;

    /**
     * Removes the flag rows and drops every view reference, so the destroyed fragment no longer
     * holds the inflated views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (m_listContainer != null) {
            m_listContainer.removeAllViews();
            m_listContainer = null;
        }

        m_buyBtn = null;
        m_restorePurchasedBtn = null;
        m_titleTV = null;
        m_addCouponCodeBtn = null;
        m_previousBtn = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_guide_in_app_activity, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final Context context = getActivity().getApplicationContext();

        final int width = AppSettings.getInstance(context).screenWidth;
        // The minimum width is two thirds of the screen width using integer division, e.g. a width
        // of 1080 gives 1080 - 360 = 720.
        v.findViewById(R.id.mainViewRL).setMinimumWidth(width - width/3);

        m_addCouponCodeBtn = v.findViewById(R.id.addCouponCodeBtn);
        m_addCouponCodeBtn.setBackgroundResource(R.drawable._dialog_button_cancel_bkg_light_grey_border_rounded);
        ((BaseMtripActivity)getActivity()).isValid("Container", "Container_Popup",
            AppSession.getInstance(context).getInstallId(context));
        // The listener gets the application context and uses it on each click to look up the
        // install id.
        m_addCouponCodeBtn.setOnClickListener(new ApplyCouponClickListener(this, context));

        m_buyBtn = v.findViewById(R.id.buyBtn);
        m_buyBtn.setOnClickListener(new BuyClickListener(this));
        m_previousBtn = v.findViewById(R.id.previousBtn);
        m_previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The task does no background work; its onPostExecute runs selectOption(41) on the
                // main thread once the task completes.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        selectOption(41);
                    }
                }.execute();
            }
        });
        m_titleTV = v.findViewById(R.id.titleTV);
        // Only the font is set here; the title text is filled in after the guide has loaded.
        final Typeface typeface = FontProvider.getPrimaryArabicFont(context);
        m_titleTV.setTypeface(typeface);

        m_listContainer = v.findViewById(R.id.icon_subjects_list);

        m_restorePurchasedBtn = v.findViewById(R.id.restorePurchasedBtn);
        // The restore button's label and visibility are set in code, whatever the layout declares.
        m_restorePurchasedBtn.setText(getString(R.string.Restore_purchased));
        m_restorePurchasedBtn.setVisibility(View.VISIBLE);
        m_restorePurchasedBtn.setOnClickListener(new RestoreClickListener(this));


    }

    /**
     * The parent fragment is tried before the activity. If neither implements
     * OptionSelectedListener the id is dropped, but the dialog is still dismissed.
     */
    void selectOption(int id) {
        if (getParentFragment() instanceof OptionSelectedListener) {
            ((OptionSelectedListener) getParentFragment()).onOptionSelected(id);
        } else if (getActivity() instanceof OptionSelectedListener) {
            ((OptionSelectedListener) getActivity()).onOptionSelected(id);
        }
        dismiss();
    }

    /**
     * The anonymous task keeps a reference to this fragment, so onPostExecute checks
     * isActivityGone before it touches any view.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask<Void, Void, Guide>() {
            @Override
            protected final Guide doInBackground(Void... voids) {
                return loadGuide();
            }

            @Override
            protected void onPostExecute(Guide guide) {
                super.onPostExecute(guide);
                // If the activity is gone, or loadGuide returned null after an exception, nothing
                // is changed and the layout keeps its defaults.
                if (!isActivityGone() && guide != null) {
                    final Activity activity = getActivity();
                    final Context context = activity.getApplicationContext();
                    final boolean free = guide.free;

                    // A free guide gets the Download label and hides the coupon and buy buttons. A
                    // paid guide gets Free preview and keeps both buttons visible.
                    m_previousBtn.setText(free ? R.string.Download : R.string.Free_preview);
                    m_addCouponCodeBtn.setVisibility(free ? View.GONE :  View.VISIBLE);
                    m_buyBtn.setVisibility(free ? View.GONE :  View.VISIBLE);

                    m_titleTV.setText(guide.getLocalizedTitle(context));
                    final ArrayList<String> languages = guide.getLanguages();
                    // Flags are added only for two or more languages; with zero or one language
                    // the whole optionDisplayBackground area is hidden.
                    if (languages.size() > 1) {
                        final LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // AppUtils.dpToPx is given 5 and the display metrics, and the result is
                        // used as the margin on all four sides of every flag row.
                        int marginInDp = AppUtils.dpToPx(5, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams lltParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        lltParam.setMargins(marginInDp, marginInDp, marginInDp, marginInDp);
                        for (String language: languages) {
                            // Each row is inflated without a parent and then added with the shared
                            // layout params.
                            View row = inflater.inflate(R.layout.guide_in_app_items_details_flag_row, null, false);
                            View icon = row.findViewById(R.id.photoIV);
                            // The drawable is looked up by name from the language code plus
                            // "_flag", e.g. "fr" gives "fr_flag".
                            icon.setBackgroundResource(GuideUtils.getDrawableId(language + "_flag", context));
                            m_listContainer.addView(row, lltParam);
                        }
                    } else {
                        // hide flag icons if a single language
                        getView().findViewById(R.id.optionDisplayBackground).setVisibility(View.GONE);
                    }
                }
            }

            // Runs on the background thread. It asks InAppConfigLoader for the guide with the
            // install id, the selected guide SKU and the selected city name, both of the last two
            // read through getDaoService. Any exception is passed to AppUtils.reportError and
            // turned into a null result.
            private Guide loadGuide() {
                Guide theGuide;
                try {
                    final Context context = getActivity().getApplicationContext();
                    final Guide tgGuideId = InAppConfigLoader.loadGuide(
                        AppSession.getInstance(context).getInstallId(context),
                        GuideDataAccess.getSelectedGuideSku(getDaoService()),
                        context,
                        CityQueries.selectedCityName(getDaoService())
                    );
                    theGuide = tgGuideId;
                } catch (Exception e) {
                    AppUtils.reportError(e, false);
                    theGuide = null;
                }
                return theGuide;
            }
        }.execute();
    }

    /**
     * Implemented by a parent fragment or by the activity to receive the ids passed to
     * selectOption.
     */
    public interface OptionSelectedListener {
        void onOptionSelected(int option);
    }
}
