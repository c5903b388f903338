package com.velbevik.view.fragment.trip.userreview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.entity.UserReview;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.network.http.ApiResult;
import com.velbevik.model.ReviewQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Full-screen dialog for rating one place and writing a review; it loads any existing review, then
 * saves locally and syncs.
 */
public class RateReviewDialogFragment extends DialogResultHelper implements LoaderManager.LoaderCallbacks, DialogResultHelper.ResultListener {
    private UserReview review;
    private EditText reviewEditText;
    private RatingBarWithView ratingBar;
    private TextView poiNameView;
    private Button validateButton;
    private WaitingButton waitingButton;

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        if (isActivityGone()) {
            return;
        }
        this.review = (UserReview)result;
        if (this.review == null) {
            // A null result sets the stars to -1, meaning unrated; shouldRun then blocks saving.
            ratingBar.setRating(-1);
            poiNameView.setText("");
            return;
        }

        // Stored ratings start at 1 while bar positions start at 0. A stored 4 shows as position
        // 3, and an unset 0 shows as -1.
        ratingBar.setRating(Math.max(0, this.review.rating) - 1);
        reviewEditText.setText(CommonUtils.safeString(review.text));
        poiNameView.setText(CommonUtils.safeString(review.name));
    }

    public static void showReviewDialog(FragmentManager fm, int poiId) {
        // Any dialog already open with this tag is dismissed first, so only one is shown at a
        // time.
        dismissByTag(fm, RateReviewDialogFragment.class.toString());
        final RateReviewDialogFragment dialog = new RateReviewDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        dialog.setArguments(args);
        dialog.show(fm, RateReviewDialogFragment.class.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        review = null;
        reviewEditText = null;
        ratingBar = null;
        poiNameView = null;
        validateButton = null;
        waitingButton = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Rate review activity");
        // Loader 0 is started here and destroyed in onDestroy, and the views are nulled after it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onAccepted(int requestCode, String tag, Object store) {

    }

    @Override
    public final void onDismissed(int requestCode) {

    }

    @Override
    public final void onResult2(int requestCode, String tag, Object store) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_review_activity_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        poiNameView = (TextView) view.findViewById(R.id.poiNameTextView);
        reviewEditText = (EditText) view.findViewById(R.id.reviewET);
        ratingBar = (RatingBarWithView) view.findViewById(R.id.ratingBarWV);
        validateButton = (Button) view.findViewById(R.id.validateBtn);
        // Enabled again each time the view is built.
        validateButton.setEnabled(true);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
        // The button stays in its waiting state until told otherwise; dismissing the dialog ends
        // it.
        waitingButton.setAutoEndLoading(false);
        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
            private ApiResult<String> buildResult() {
                final String label = getClass().getName();
                final EmptyHolder holder = new EmptyHolder();
                final ApiResult<String> result = new ApiResult<String>();
                try {
                    final long currentTime = CommonUtils.getCurrentDate().getTime();
                    // createdAt is set only once, on the first save; updatedAt changes on every
                    // save.
                    if (review.createdAt < 1) {
                        review.createdAt = currentTime;
                    }
                    review.updatedAt = currentTime;
                    review.text = reviewEditText.getText().toString();
                    // Converts the bar position back to a 1-based rating. Position 2 saves as 3.
                    review.rating = Math.max(0, ratingBar.getRatingPosition())+1;
                    review.user_id = AppSettings.getInstance(getActivity().getApplicationContext()).getUser(getActivity().getApplicationContext()).id;
                    // The review belongs to the main voyage, whose visits the review list shows.
                    review.voyage_id = VoyageQueries.getMainVoyageId(getDaoService());
                    DataStore store = DataStore.getInstance(getActivity().getApplicationContext());
                    store.saveReview(review, true);
                    // statusCode is set only once saveReview returns. If saving throws, the result
                    // keeps its default state.
                    result.statusCode = 201;
                }
                catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return result;
            }

            @Override
            public final void onStart() {
            }

            @Override
            public final Object compute() {
                return buildResult();
            }

            private boolean onResultReceived(ApiResult<String> result) {
                if (isActivityGone()) {
                    return false;
                }
                try {
                    // Syncing and the "Done" message need a successful save and a network
                    // connection; the dialog closes either way.
                    if (result != null && result.isSuccess() && AppUtils.isOnline(getActivity().getApplicationContext())) {
                        SyncLauncher.syncMetro(getActivity().getApplicationContext());
                        GuideUtils.showShortToast(getActivity(), getString(R.string.Done));
                    }
                    dismiss();
                }
                catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                // Always false; the dialog is closed above, not through this return value.
                return false;
            }

            @Override
            public final boolean isSuccess(Object result) {
                return onResultReceived((ApiResult<String>) result);
            }

            @Override
            public final boolean shouldRun() {
                // A negative position means no star was tapped, so saving is refused.
                if (ratingBar.getRatingPosition() < 0) {
                    ((BaseMtripActivity) getActivity()).showMissingInfo(R.string.Please_rate_this_place_by_taping_on_the_stars);
                    return false;
                }

                final String reviewS = reviewEditText.getText().toString();
                // At least one character of text is required.
                if (reviewS == null || reviewS.length() <= 0) {
                    AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(),
                            getString(R.string.The_description_must_have_at_least_decimalValue__characters, 1));
                    return false;
                }

                return true;
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    @Override
	public Loader<UserReview> onCreateLoader(int id, Bundle args) {
		final Context appContext = getActivity().getApplicationContext();
		return new AsyncTaskLoader(appContext) {
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // Loads once: a start after the first result keeps the user's unsaved edits.
                if (review == null) {
                    forceLoad();
                }
            }

            @Override
            public final Object loadInBackground() {
                return loadReview();
            }

            private UserReview loadReview() {
                Cursor c = null;
                final UserReview review = new UserReview();
                try {
                    // The review is looked up by voyage and by the place id passed in as
                    // ID_POI_KEY.
                    c = ReviewQueries.queryReviewPoi(getDaoService(), getArguments().getInt("ID_POI_KEY"));
                    if (c != null && c.moveToFirst()) {
                        review.name = c.getString(c.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                        review.text = c.getString(c.getColumnIndex("ZA_USER_REVIEW"));
                        review.poiIdShare = c.getInt(c.getColumnIndex("ZA_ZIDSHARE"));
                        review.poiId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                        review.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));
                        review.user_id = c.getInt(c.getColumnIndex("ZR_ZIDSHARE"));
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                finally {
                    AppUtils.closeCursor(c);
                }
                // Always returns a UserReview, never null. When no row exists its fields keep their
                // defaults, so a new review starts unrated.
                return review;
            }
        };
	}

    @Override
    public void onLoaderReset(Loader loader) {
        if (isActivityGone()) {
            return;
        }
    }
}
