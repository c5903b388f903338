/*
 * Shows a rating and review form for one point of interest, prefills it and submits it in the
 * background. onCreate takes the POI id from the arguments. onActivityCreated then starts a user
 * name lookup and a loader that reads any existing review, and both write into the view fields
 * bound in onViewCreated. Save runs SubmitReviewTask, which stores the rating, posts the review,
 * notifies a ReviewSavedListener parent or activity and closes the screen. Each async callback
 * checks the view fields and the activity first, because onDestroy nulls the fields and results
 * can arrive after that.
 */
package com.velbevik.view.fragment.rating;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.PoiRating;
import com.velbevik.model.Review;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.login.LoginSelectionFragment;

import java.lang.ref.WeakReference;

public final class RateReviewFragment extends FacebookShareFragment implements LoaderManager.LoaderCallbacks<Review>, LoginSelectionFragment.OnSelectionListener {
    /**
     * Package-private so the click listeners, the Graph callback and the nested tasks can read and
     * write it; nulled in onDestroy.
     */
    EditText nameEditText;
    private TextView poiNameView;
    /**
     * Holds a zero-based bar position, one less than the stored rating; -1 is the unselected
     * position.
     */
    RatingBarWithView ratingBar;
    EditText reviewEditText;
    private View loginLayout;
    /**
     * Stays 0 when there are no arguments and becomes -10 when the ID_POI_KEY entry is missing.
     */
    int poiId;

    @Override // android.support.v4.app.LoaderManager.LoaderCallbacks
    public final void onLoadFinished(Loader<Review> loader, Review data) {
        if (ratingBar == null || poiNameView == null || reviewEditText == null || isActivityUnavailable()) {
            return;
        }
        // A null review, meaning none is stored or the load threw, clears the form and puts the
        // bar at -1.
        if (data == null) {
            poiNameView.setText("");
            ratingBar.setRating(-1.0f);
            reviewEditText.setText("");
            return;
        }
        poiNameView.setText(data.poiName);
        // A stored 4 shows as position 3; a stored 0 or negative value clamps to 0 and shows as
        // -1, leaving the bar unselected. Blank review text keeps whatever the field already
        // holds.
        ratingBar.setRating(Math.max(0.0f, data.rating) - 1.0f);
        if (!CommonUtils.isBlank(data.text)) {
            reviewEditText.setText(data.text);
        }
    }

    @Override // android.support.v4.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        // Dropping the view references makes the null checks in the loader and task callbacks skip
        // results that finish after destruction.
        this.nameEditText = null;
        this.poiNameView = null;
        this.ratingBar = null;
        this.reviewEditText = null;
        this.loginLayout = null;
    }

    @Override // android.support.v4.app.Fragment
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Rate");
        // The name lookup and the review loader run independently. poiId was set in onCreate, so
        // the loader built by onCreateLoader gets the right id.
        loadUserName();
        getLoaderManager().initLoader(0, null, this);
    }

    private void loadUserName() {
        if (isActivityUnavailable()) {
            return;
        }
        new LoadUserNameTask(this).execute(new Void[0]);
    }

    @Override // com.velbevik.view.fragment.FacebookShareFragment, android.support.v4.app.Fragment
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.poiId = arguments.getInt("ID_POI_KEY", -10);
        }
    }

    @Override // android.support.v4.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_rate_review_new_activity, container, false);
    }

    @Override // android.support.v4.app.Fragment
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        this.loginLayout = view.findViewById(R.id.logInLL);
        // The login row starts hidden and is hidden again after a login that stores credentials.
        this.loginLayout.setVisibility(View.GONE);
        this.nameEditText = (EditText) view.findViewById(R.id.nameET);
        this.poiNameView = (TextView) view.findViewById(R.id.poiNameTextView);
        this.ratingBar = (RatingBarWithView) view.findViewById(R.id.ratingBarWV);
        this.reviewEditText = (EditText) view.findViewById(R.id.reviewET);
        view.findViewById(R.id.saveBtn).setOnClickListener(new SaveClickListener(this));
    }

    @Override // android.support.v4.app.LoaderManager.LoaderCallbacks
    public final Loader<Review> onCreateLoader(int id, Bundle args) {
        // LoaderManager calls this from initLoader only when no loader with id 0 exists yet, so
        // the id is captured once.
        return new ReviewLoader(getContext(), this.poiId);
    }

    @Override // android.support.v4.app.LoaderManager.LoaderCallbacks
    public final void onLoaderReset(Loader<Review> loader) {
        if (ratingBar == null || poiNameView == null || reviewEditText == null || isActivityUnavailable()) {
            return;
        }
        poiNameView.setText("");
        ratingBar.setRating(-1.0f);
        reviewEditText.setText("");
    }

    @Override // com.velbevik.view.fragment.login.LoginSelectionFragment.OnSelectionListener
    public final void onSelectionMade(int requestCode, int type) {
        // Only selection type 54 is handled. The name is reloaded and the row hidden only if
        // credentials were actually stored; otherwise the row keeps its current visibility.
        if (type == 54 && this.loginLayout != null && !isActivityUnavailable()) {
            if (AppSettings.hasUserCredentials(getActivity().getApplicationContext())) {
                loadUserName();
                this.loginLayout.setVisibility(View.GONE);
            }
        }
    }

    public interface ReviewSavedListener {
        void onReviewSaved();
    }

    /**
     * Reads the stored user name off the main thread and fills the name field. It holds the
     * fragment weakly, so a pending task does not keep the fragment alive.
     */
    static final class LoadUserNameTask extends AsyncTask<Void, Void, String> {
        final WeakReference<RateReviewFragment> fragmentRef;

        LoadUserNameTask(RateReviewFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override // android.os.AsyncTask
        protected final String doInBackground(Void[] params) {
            return fetchUserName();
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            RateReviewFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.nameEditText == null || fragment.isActivityUnavailable()) {
                return;
            }
            // Fall back to the Facebook profile name when no stored name is available
            if (result == null || (result.length() <= 0 && FacebookShareFragment.isLoggedIn())) {
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new NameResponseCallback(fragment)).executeAsync();
            } else {
                fragment.nameEditText.setText(result);
            }
        }

        private String fetchUserName() {
            try {
                // If the fragment was collected or detached this throws; the error is logged and
                // becomes null, which leads to the Graph fallback.
                Context applicationContext = fragmentRef.get().getActivity().getApplicationContext();
                return AppSettings.getInstance(applicationContext).getUser(applicationContext).link;
            } catch (Exception e) {
                AppUtils.logException(e, false);
                return null;
            }
        }
    }

    static final class ReviewLoader extends AsyncTaskLoader<Review> {
        final int poiId;

        ReviewLoader(Context context, int poiId) {
            super(context);
            this.poiId = poiId;
        }

        @Override // android.support.v4.content.AsyncTaskLoader, android.support.v4.content.Loader
        protected final void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not start on its own, so each start re-reads the review instead
            // of keeping an earlier result.
            forceLoad();
        }

        @Override // android.support.v4.content.AsyncTaskLoader
        public final Review loadInBackground() {
            return loadReview();
        }

        private Review loadReview() {
            // Any error becomes null, which onLoadFinished treats as no stored review.
            try {
                return Review.loadReview(this.poiId, MtripDao.getInstance(getContext()));
            } catch (Exception e) {
                AppUtils.logException(e, false);
                return null;
            }
        }
    }

    /**
     * Saves the rating and posts the review off the main thread, using the values captured at
     * click time, so later edits to the form do not change what is sent.
     */
    static final class SubmitReviewTask extends AsyncTask<Void, Void, Integer> {
        final WeakReference<RateReviewFragment> fragmentRef;
        final String comment;
        final String name;
        final int poiId;
        final float rating;

        SubmitReviewTask(RateReviewFragment fragment, int poiId, float rating, String comment, String name) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.poiId = poiId;
            this.rating = rating;
            this.comment = comment;
            this.name = name;
        }

        @Override // android.os.AsyncTask
        protected final Integer doInBackground(Void[] params) {
            return submitReview();
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            RateReviewFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isActivityUnavailable()) {
                return;
            }
            // submitReview returns -1 on success and 0 on failure, so this image sync does not run
            // with the shown code.
            if (result.intValue() == 1) {
                SyncLauncher.syncImages(fragment.getContext());
            }
            fragment.showError(95);
            // A failed save leaves the screen open, with no saved notification and no close.
            if (result.intValue() == 0) {
                return;
            }
            // A parent fragment listener takes priority; the activity is notified only when the
            // parent is not a listener.
            if (fragment.getParentFragment() instanceof ReviewSavedListener) {
                ((ReviewSavedListener) fragment.getParentFragment()).onReviewSaved();
            } else if (fragment.getActivity() instanceof ReviewSavedListener) {
                ((ReviewSavedListener) fragment.getActivity()).onReviewSaved();
            }
            fragment.closeFragment();
        }

        private Integer submitReview() {
            try {
                RateReviewFragment fragment = this.fragmentRef.get();
                if (fragment == null || fragment.isActivityUnavailable()) {
                    // With the fragment gone nothing is saved, and the same checks in
                    // onPostExecute skip the rest.
                    return -1;
                }
                // Bar position is turned back into the stored scale: position 3 is saved as 4, and
                // a negative position is saved as 1.
                // saveRating reports a database error as -9 and postReview as false.
                int saved = PoiRating.saveRating(fragment.getDatabase(), this.poiId, Math.max(0.0f, this.rating) + 1.0f);
                // The entered name is stored before the post, so it is kept even when the post
                // then fails.
                AppSettings.setUserEmail(this.name, fragment.getActivity().getApplicationContext());
                // postReview always runs after the rating is saved, so a failed rating save does
                // not stop the post, and either failure yields 0.
                if (!Review.postReview(this.poiId, this.comment, fragment.getActivity().getApplicationContext()) || saved == -9) {
                    return 0;
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
                return 0;
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the snackbar is up while the save
            // is in progress.
            this.fragmentRef.get().showSnackbar(95);
        }
    }
}
