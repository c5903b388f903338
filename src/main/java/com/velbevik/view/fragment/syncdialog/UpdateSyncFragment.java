/*
 * Full-screen dialog fragment that wires the update, share, detail, saved-items and back buttons
 * to their listeners and fills in its counts from the database on background AsyncTasks.
 * refreshCounts runs when the view is created and again from onSyncComplete, so finishing a
 * content sync updates the share count and last-update text. Separately, onActivityCreated reveals
 * the saved-items button when post entries exist. A coupon result (code 470139) is redeemed, and
 * onDestroy clears the view fields so that later refreshCounts results skip the views.
 */
package com.velbevik.view.fragment.syncdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.CouponDialogFragment;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Full-screen dialog to update the guide and share pending items, with counts read from the database.
 */
@SuppressLint("StaticFieldLeak") 
public class UpdateSyncFragment extends DialogResultHelper implements DialogResultHelper.ResultListener, ContentSyncFragment.ContentSyncListener, CouponDialogFragment.CouponCallback {
    /**
     * These view fields are assigned in onViewCreated and nulled in onDestroy, and refreshCounts
     * checks each of them for null before use.
     */
    private View detailButton;
    private TextView itemToBeSharedTextView;
    private TextView lastUpdateTextView;
    private View shareButton;
    private View listSharedButton;

    /**
     * The dialog uses the full-screen theme, and any dialog already under this class's tag is
     * dismissed first.
     */
    public static void showDialog(FragmentManager fm) {
        dismissByTag(fm, UpdateSyncFragment.class.toString());
        UpdateSyncFragment df = new UpdateSyncFragment();
        df.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        df.setArguments(args);
        df.show(fm, UpdateSyncFragment.class.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Update sync");

        // The reveal relies on listSharedButton, which onViewCreated assigns, and the fragment
        // lifecycle runs onViewCreated before onActivityCreated. A database failure is reported
        // and counts as false, which leaves the button hidden.
        new AsyncTask<Void, Void, Boolean>() {

            private Boolean fetchUpdateAvailable() {
                try {
                    MtripDao db = getDaoService();
                    return db.hasPostEntries();
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }

                return false;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return fetchUpdateAvailable();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!isActivityGone() && result) {
                    listSharedButton.setVisibility(View.VISIBLE);
                }
            }

        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_update_sync_activity, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        view.findViewById(R.id.backBtn).setOnClickListener(new UpdateDismissClickListener(this));

        // Progress fragment
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The progress fragment is looked up by tag first so that one already held by the child
        // manager is reused rather than duplicated. It is added to the container when it is not
        // yet added, and shown otherwise.
        Fragment listener = fm.findFragmentByTag(DownloadProgressViewFragment.class.toString());
        if (listener == null) {
            listener = new DownloadProgressViewFragment();
        }

        if (!listener.isAdded()) {
            ft.add(R.id.dl_fragment_container, listener, DownloadProgressViewFragment.class.toString());
        } else {
            ft.show(listener);
        }

        ft.commit();

        view.findViewById(R.id.updateTB).setOnClickListener(new UpdateClickListener(this));

        lastUpdateTextView = (TextView)view.findViewById(R.id.lastUpdateTV);
        itemToBeSharedTextView = (TextView)view.findViewById(R.id.itemToBeShareTV);

        shareButton = view.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new ShareClickListener(this));

        detailButton = view.findViewById(R.id.detailBtn);
        detailButton.setOnClickListener(new DetailClickListener(this));

        refreshCounts();

        listSharedButton = view.findViewById(R.id.listSharedBtn);
        // The button stays hidden until the background check in onActivityCreated finds post
        // entries.
        listSharedButton.setVisibility(View.GONE);
        listSharedButton.setOnClickListener(new ListSharedClickListener(this));

        view.findViewById(R.id.promoCodeTV).setVisibility(View.GONE);
    }

    private void refreshCounts() {
        new AsyncTask<Void, Void, Object[]>() {

            // Returns {share count, last-update text}, or null when the database read throws, in
            // which case onPostExecute leaves every view untouched.
            private Object[] loadCounts() {
                try {
                    MtripDao db = getDaoService();
                    int shareCount = db.getSuggestionCount();
                    String lastUpdate = GuideUtils.getLastUpdateText(db).toString();
                    return new Object[]{shareCount, lastUpdate};
                } catch (Exception e) {
                    AppUtils.handleException(e, false);
                }

                return null;
            }

            @Override
            protected Object[] doInBackground(Void... params) {
                return loadCounts();
            }

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                if (!isActivityGone() && itemToBeSharedTextView != null && detailButton != null && shareButton != null && result != null && lastUpdateTextView != null) {
                    // For example, a count of 3 shows "3" on a red circle and enables the detail
                    // and share buttons, while a count of 0 shows a green circle and disables
                    // both.
                    int shareCount = Integer.valueOf(result[0].toString());
                    itemToBeSharedTextView.setText(String.format("%d", shareCount));

                    if (shareCount > 0) {
                        itemToBeSharedTextView.setBackgroundResource(R.drawable._bkg_button_circle_red);
                        detailButton.setEnabled(true);
                        shareButton.setEnabled(true);
                    } else {
                        itemToBeSharedTextView.setBackgroundResource(R.drawable._bkg_button_circle_green);
                        detailButton.setEnabled(false);
                        shareButton.setEnabled(false);
                    }

                    lastUpdateTextView.setText(result[1] != null ? result[1].toString() : "");
                    lastUpdateTextView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the views lets a refreshCounts task that finishes after destruction fall
        // through its null checks.
        lastUpdateTextView = null;
        detailButton = null;
        itemToBeSharedTextView = null;
        lastUpdateTextView = null;
        shareButton = null;
        listSharedButton = null;
    }

    @Override
    public final void onAccepted(int position, String text, Object bundle) {

    }

    @Override
    public final void onDismissed(int position) {

    }

    @Override
    public final void onResult2(int position, String text, Object bundle) {
        switch (position) {
            // Code 470139 redeems the returned text as a coupon, with this fragment as the
            // callback that receives onCouponApplied, and other codes are ignored.
            case 470139:
                UiHelper.redeemCoupon((BaseMtripActivity)getActivity(), text, this);
                break;
        }
    }

	@Override
	public final void onCouponApplied() {
		// Once a coupon is applied, the splash finish screen is opened with the host activity.
		AppNavigator.openSplashFinish((Activity) getActivity());
	}

    @Override
    public final void onSyncComplete() {
        refreshCounts();
        GuideUtils.showShortToastById(getActivity(), R.string.Your_guide_is_up_to_date__);

        // The counts refresh and the toast happen regardless, and the event is forwarded only when
        // the parent also implements ContentSyncListener.
        if (getParentFragment() instanceof ContentSyncFragment.ContentSyncListener) {
            ((ContentSyncFragment.ContentSyncListener)getParentFragment()).onSyncComplete();
        }
    }
}
