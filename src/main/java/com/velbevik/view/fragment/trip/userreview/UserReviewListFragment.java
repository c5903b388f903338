package com.velbevik.view.fragment.trip.userreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.UserReview;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.ReviewQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class UserReviewListFragment  extends BaseMtripFragment implements LoaderManager.LoaderCallbacks {
    private final IntentFilter reviewFilter = new IntentFilter("com.velbevik.dl4");
    /**
     * Reloads the list when a local broadcast on this action carries fbMode 455; broadcasts with
     * any other mode are ignored.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (isActivityUnavailable()) {
                return;
            }

            if (intent.getIntExtra("fbMode", -1) != 455) {
                return;
            }

            // The spinner is stopped before the reload, since the sync that started it has
            // reported in.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            getLoaderManager().restartLoader(0, null, UserReviewListFragment.this);
        }
    };

    private StickyListHeadersRecyclerGridView gridView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept at -1 and never read here.
     */
    private int poiId = -1;

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        ArrayList<UserReview> reviews = (ArrayList<UserReview>)result;
        // A load can finish after the views were released in onDestroy, so nothing is touched
        // then.
        if (isActivityUnavailable() || gridView == null || refreshLayout == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        // A new adapter is built on every load rather than updating the old one.
        gridView.setAdapter(new ReviewAdapter(reviews));
    }

    private final class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public UserReview review;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
        }

        @Override
        public final void onClick(View view) {
            if (review == null) {
                return;
            }
            // The review id is passed as the dialog's ID_POI_KEY, so the row id is treated as the
            // place id there.
            RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), review.id);
        }
    }

    private final class ReviewAdapter extends RecyclerView.Adapter {
        private final ArrayList<UserReview> reviews;

        private ReviewAdapter(ArrayList<UserReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return new ReviewViewHolder(inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReviewViewHolder vh = (ReviewViewHolder)holder;
            vh.review = getReview(position);
            // Rows past the list end bind to no review and show an empty title; clicks on them do
            // nothing.
            vh.titleView.setText(vh.review != null ? vh.review.name :"");
        }

        @Override
        public final long getItemId(int relativePosition) {
            final UserReview bean = getReview(relativePosition);

            // Returns -1 for out-of-range positions, matching getReview's null.
            return bean != null ? bean.id : -1;
        }

        @Override
        public final int getItemViewType(int position) {
            // Only one row type exists, so every holder is a ReviewViewHolder and the cast in
            // onBindViewHolder holds.
            return 1;
        }

        @Override
        public final int getItemCount() {
            return reviews != null ? reviews.size() :0;
        }

        private UserReview getReview(int position) {
            // Bounds-checked so a null or shrunk list yields null instead of throwing.
            if (position < 0 || reviews == null || position >= reviews.size()) {
                return null;
            }
            return reviews.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_review_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new ReviewListRefreshListener(this));
        // The list view must be a StickyListHeadersRecyclerGridView or this cast fails.
        gridView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applySpeedyLayout(gridView, getActivity().getApplicationContext(), true, 1);
        try {
            final Context appContext = getActivity().getApplicationContext();
            // The loader starts first and the spinner shows at once; the sync only runs online,
            // and the broadcast receiver stops the spinner when it reports back.
            getLoaderManager().initLoader(0, null, this);
            refreshLayout.setRefreshing(true);
            if (AppUtils.isOnline(appContext)) {
                SyncLauncher.syncMetro(appContext);
            }
        }
        catch (Exception e) {
            // A failure here is only logged, so the screen can stay with the spinner running and
            // no list.
            AppUtils.logException(e, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("User review fm");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so sync results that arrive while paused
        // do not trigger a reload.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                refreshReceiver, reviewFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader 0 is destroyed before the views are released so a late result finds them null and
        // is ignored.
        getLoaderManager().destroyLoader(0);
        if (gridView != null) {
            gridView.detachAdapter();
        }
        gridView = null;
        refreshLayout = null;
    }

    /**
     * Static: the support LoaderManager refuses loaders that are non-static inner member classes.
     */
    private static class DataLoader extends AsyncTaskLoader {
        public DataLoader(Context appContext) {
            super(appContext);
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Always reloads on start; no result is cached between starts.
            forceLoad();
        }

        @Override
        public final Object loadInBackground() {
            return loadReviews();
        }

        /**
         * Returns an empty list, never null, when the query fails or yields no rows; rows read
         * before an error are kept.
         */
        private ArrayList<UserReview> loadReviews() {
            final ArrayList<UserReview> reviews = new ArrayList<UserReview>();
            Cursor c = null;
            try {
                c = ReviewQueries.getUnreviewedPois(MtripDao.getInstance(getContext()));
                while (c != null && c.moveToNext()) {
                    final UserReview review = new UserReview();
                    // Only the id and the translated name are read; the list needs nothing else.
                    review.id = c.getInt(c.getColumnIndex("_id"));
                    review.name = c.getString(c.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                    reviews.add(review);
                }
            }
            catch (Exception e) {
                AppUtils.logException(e, false);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return reviews;
        }
    }

    @Override
    public Loader<ArrayList<UserReview>> onCreateLoader(int id, Bundle args) {
        final Context appContext = getActivity().getApplicationContext();
        return new DataLoader(appContext);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isActivityUnavailable()) {
            return;
        }
        if (gridView != null) {
            // Drops the adapter so the old result list is no longer shown.
            gridView.setAdapter(null);
        }
    }

    // Dismisses the hosting dialog if there is one, otherwise lets the activity handle the back action.
    static void closeReviewList(UserReviewListFragment fragment) {
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).handleBackButton();
    }

    /**
     * Starts a sync without checking connectivity, unlike the initial load.
     */
    static void startSync(UserReviewListFragment fragment) {
        SyncLauncher.syncMetro(fragment.getActivity().getApplicationContext());
    }
}
