/*
 * Shows the user's guide catalogue as a sectioned list and drives opening, buying and downloading
 * a guide from it. onCreate builds the views and starts loader 0, whose background load feeds
 * onLoadFinished; that installs a GuideAdapter and restores a scroll position kept in prefs under
 * "KY_KEY_SCROLL_STATE_". Download progress arrives as local broadcasts on progressReceiver, is
 * debounced through ActivityHandler, may open an error dialog, and is then passed to each visible
 * row's holder to redraw its progress view. Row taps and dialog options start AsyncTask chains
 * that select a guide, request its files, start a download when needed and then open ads or the
 * guide screen. Two flags shared by all of these, isBusy and isTaskRunning, pause row updates
 * while the list loads, scrolls or a guide task runs.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.SectionItemDecoration;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.InAppGuideDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.web.WebViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Loader callbacks, scroll callbacks and the callbacks of the in-app guide dialog, settings screen
 * and coupon dialog all land on this activity.
 */
@SuppressLint("StaticFieldLeak")
public class GuideIAMtripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener, InAppGuideDialog.OptionSelectedListener, GeneralSettingsFragment.OnSettingsChangedListener, CouponDialogFragment.CouponCallback {

    public String thumbSuffix;
    private StickyListHeadersRecyclerGridView gridView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last values reported by onScroll. onScrollStateChanged compares their sum with the child
     * count to decide whether to redraw.
     */
    private int firstVisibleItem;

    /**
     * progressReceiver listens for this local broadcast action while the activity is resumed.
     */
    IntentFilter progressFilter = new IntentFilter(
            "com.velbevik.dl");

    private int visibleItemCount;

    /**
     * refreshReceiver listens for this local broadcast action.
     */
    private IntentFilter refreshFilter = new IntentFilter(
            "com.velbevik.dl6");
    private int scrollState;
    /**
     * Guide name recorded by options 41 and 42. A tap on a row that is not available and has this
     * code loads that guide's data directly instead of opening the in-app dialog.
     */
    private String currentGuideId = null;

    /**
     * Starts true, so rows ignore broadcasts until the first load finishes. The loader sets it
     * true again on each background load, onLoadFinished clears it after installing an adapter,
     * and scrolling sets it while the list moves.
     */
    private boolean isBusy = true;
    /** True while a guide task runs or once the screen is destroyed: rows are then left alone. */
    private boolean isTaskRunning;

    /**
     * On fbMode 122 it keeps the first visible position and restarts the loader with the flag
     * false. onLoadFinished then puts the list back at that row.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context,
                                    final Intent intent) {
            if (isFinishing()) {
                return;
            }
            // A missing extra yields -1, which never matches 122, so such broadcasts are ignored.
            int mode = intent.getIntExtra("fbMode",
                    -1);
            getClass().getName();
            new EmptyHolder();
            if (mode == 122) {
                saveScrollPosition();
                reloadGuides(false);
            }
        }
    };

    @Override
    protected void onDestroy() {
        saveScrollPosition();
        super.onDestroy();
        isTaskRunning = true;
        // Destroying loader 0 stops any pending load from calling onLoadFinished on this dead
        // screen.
        getSupportLoaderManager().destroyLoader(0);
        thumbSuffix = null;
        if (gridView != null) {
            gridView.detachAdapter();
            gridView = null;
        }
        refreshLayout = null;
        progressFilter = null;
        refreshFilter = null;
        progressReceiver = null;
        broadcastHandler = null;
    }

    /**
     * refreshReceiver and progressReceiver are registered on each resume and unregistered in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager mgr = LocalBroadcastManager
                .getInstance(getApplicationContext());
        // Registration is paired with the unregister calls in onPause, so progress and refresh
        // broadcasts reach the list only while it is in the foreground.
        mgr.registerReceiver(progressReceiver, progressFilter);
        mgr.registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager mgr = LocalBroadcastManager
                .getInstance(getApplicationContext());
        // Both receivers are removed here. While paused, no broadcast reaches updateVisibleItems
        // or restarts the loader.
        mgr.unregisterReceiver(progressReceiver);
        mgr.unregisterReceiver(refreshReceiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 44233
                && resultCode == RESULT_OK) {
            getApplicationContext();
        }
    }

    /**
     * Stops early when ensureNetwork returns false; it is handed the not-connected message.
     * Otherwise it calls VoyageSyncHelper.updateTracking with false. onResult2 uses this for
     * request 7, the code of the handler's 121121 dialog, and for the proceed-now request.
     */
    void retryConnection() {
        if (!ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        VoyageSyncHelper.updateTracking(GuideIAMtripActivity.this, false);

    }


    @Override
    public final void handleBackButton() {
        finish();
    }


    @Override
    public final void onAccepted(int requestCode, String tag, final Object data) {
        if (requestCode == R.string.Do_you_want_to_proceed_now__) {
            final AppSettings prefs = AppSettings
                    .getInstance(getApplicationContext());
            prefs.setLong("LAST_TIM_POPUP", System.currentTimeMillis());

        } else if (requestCode == 1) {
            recreateActivity();
        } else {
            super.onAccepted(requestCode, tag, data);
        }

    }

    @Override
    public final void onResult2(int requestCode, String tag, Object data) {
        if (requestCode == 7) {
            retryConnection();
        } else if (requestCode == R.string.Do_you_want_to_proceed_now__) {
            retryConnection();
        } else if (requestCode == 470139) {
            UiHelper.redeemCoupon(this, tag, this);
        } else if (requestCode == 1) {
            ensureNetwork(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet);
        } else if (requestCode == 2110) {
            DataLoader.handleDownloadError(this);
        } else {
            super.onResult2(requestCode, tag, data);
        }

    }

    /**
     * Called from ActivityHandler once the broadcast stream has paused. It forwards the intent to
     * the holder of each child view currently on screen, and does nothing once the activity is
     * finishing or a guide task holds isTaskRunning.
     */
    public final void updateVisibleItems(final Intent intent) throws Exception {
        if (isFinishing() || isTaskRunning) {
            return;
        }
        final int from = gridView.getFirstVisiblePosition();
        int to = gridView.getLastVisiblePosition();
        // Widens the range by one row when to + 1 is still below the child count. For example,
        // from 3, to 7 and 10 children give 8 < 10, so to becomes 8.
        if (to + 1 < gridView.getChildCount()) {
            ++to;
        }
        for (int i = from; (!isFinishing() && i <= to); i += 1) {
            // A child index is the position's offset from the first visible one: position 5 with
            // from 3 reads child 2. The loop stops at an index past the child count, or as soon as
            // a scroll or a guide task begins.
            int view = i - from;
            if (view >= gridView.getChildCount() || isBusy || isTaskRunning) {
                break;
            }
            View viewFor = gridView.getChildAt(view);
            if (viewFor != null) {
                // Only views tagged with a BaseGuideViewHolder get the intent. GuideItemViewHolder
                // sets this tag in its constructor, while header views carry no such tag and are
                // skipped.
                Object vh = viewFor.getTag();
                if (vh instanceof BaseGuideViewHolder) {
                    BaseGuideViewHolder gv = (BaseGuideViewHolder) vh;
                    gv.onBroadcast(intent);
                }
            }
        }
        // Mode 122 also redraws the whole list after the rows have updated their status.
        if (intent
                .getIntExtra("fbMode", -1) == 122) {
            gridView.postInvalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getApplicationContext();
        setContentView(R.layout.guide_in_app_activity_puur);
        boolean isTablet = prefs.isTablet();
        AppSettings.setResetGmap(ctx, true);
        thumbSuffix = "_thb" + (isTablet ? "@2x" : "") + ".png";
        final Locale loc = AppSettings.getLocale(ctx);
        setLocale(loc);
        // Any stored "is_edit_mode" is cleared each time this screen is created.
        prefs.removeKey("is_edit_mode");

        View aboutBtn = findViewById(R.id.aboutBtn);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The default article text is read from the database off the UI thread; an
                // exception yields null. On the UI thread the text is shown in a web view dialog
                // whose base URL is the app's data path plus "/files", so relative references in
                // the text resolve there.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(final Void[] params) {
                        return loadAboutText();
                    }

                    private String loadAboutText() {
                        try {

                            return ArticleDescription
                                    .findDefaultText(MtripDao.getInstance(
                                            getApplicationContext()));

                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final String text) {
                        super.onPostExecute(text);
                        // Nothing is shown once the activity is finishing or when no text was
                        // found.
                        if (isFinishing() || text == null) {
                            return;
                        }
                        final String dataPath = StoragePaths
                                .getInstance(
                                        GuideIAMtripActivity.this
                                                .getApplicationContext())
                                .getDataPath();

                        WebViewDialog
                                .showWebViewWithOptions(
                                        GuideIAMtripActivity.this
                                                .getSupportFragmentManager(),
                                        -1, "file://" + dataPath + "/files", false,
                                        text,
                                        GuideIAMtripActivity.this
                                                .getString(R.string.About),
                                        false, -18, true, false);
                    }
                }.execute();
            }
        });

        View settingB = findViewById(R.id.settingTv);
        settingB.setOnClickListener(new IAMtripClickListener(this));

        refreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
        refreshLayout.setColorSchemeResources(R.color.mainColor);
        refreshLayout.setOnRefreshListener(new IAMtripRefreshListener(this));
        // The pull distance that starts a refresh equals prefs.thumbSizePx.
        refreshLayout.setDistanceToTriggerSync(prefs.thumbSizePx);

        gridView = findViewById(R.id.recyclerViewList);
        gridView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx);
        gridView.setLayoutManager(layoutManager);
        // The section decoration is inserted at index 0, ahead of any other item decoration.
        gridView.addItemDecoration(new SectionItemDecoration(), 0);

        Bundle args = new Bundle();
        // loadInBackground reads this boolean back as its forceSearch argument for
        // InAppConfigLoader.loadGuides.
        args.putBoolean("restore_previous_p",
                getIntent().getBooleanExtra("restore_previous_p",
                        false));
        getSupportLoaderManager().initLoader(0, args, this);
    }

    /**
     * restartLoader drops the current loader 0 and loads again with the given flag as forceSearch.
     * Purchases and option 44 pass true; refresh broadcasts and finished guide tasks pass false.
     */
    void reloadGuides(boolean search) {
        Bundle args = new Bundle();
        args.putBoolean("restore_previous_p", search);

        getSupportLoaderManager()
                .restartLoader(0, args, GuideIAMtripActivity.this);
    }


    @Override
    public final void showErrorMessage(String message) {

        // Uses request code 1, so the two buttons come back through onAccepted (recreate) or
        // onResult2 (network check) for code 1.
        AppNavigator.showDialogWithButtons(GuideIAMtripActivity.this,
                getString(R.string.Cancel), getString(R.string.try_again),
                message, 1);

    }


    @Override
    public final void onPurchaseRecorded(String sku) {
        super.onPurchaseRecorded(sku);
        // After a recorded purchase the list is reloaded with forceSearch set to true.
        reloadGuides(true);
    }

    @Override
    public Loader<ArrayList<Guide>> onCreateLoader(final int id,
                                                   final Bundle args) {
        return new AsyncTaskLoader<ArrayList<Guide>>(this) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public ArrayList<Guide> loadInBackground() {
                try {
                    // Row updates stop for the length of the load. isBusy is cleared only in
                    // onLoadFinished, and only when the result is not null.
                    isBusy = true;
                    boolean forceSearch = args != null
                            && args.getBoolean(
                            "restore_previous_p", false);
                    return InAppConfigLoader.loadGuides(forceSearch,
                            "YOUR_GUIDE_APP_ID", GuideIAMtripActivity.this);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
    }

    public static final void showMoreDialogFor(GuideIAMtripActivity guideMtripActivity) {
        MoreDialogFragment.showMoreDialog(guideMtripActivity.getSupportFragmentManager());
    }


    @Override
    public void onLoadFinished(Loader loader, Object result) {
        final ArrayList<Guide> guides = (ArrayList<Guide>) result;

        if (isFinishing() || gridView == null || refreshLayout == null) {
            return;
        }

        refreshLayout.setRefreshing(false);

        if (guides == null) {
            gridView.setAdapter(null);

            return;
        }
        gridView.setAdapter(new GuideAdapter(guides));
        isBusy = false;
        final int savedPosition = prefs
                .getInt("KY_KEY_SCROLL_STATE_", -1);
        // The saved position is used at most once. For example, a saved 12 with 10 guides is
        // ignored and its key kept, while a saved 4 scrolls to row 4 and the key is removed.
        if (savedPosition == -1 || savedPosition >= guides.size()) {
            return;
        }

        gridView.setSelectionNew(savedPosition);
        prefs.removeKey("KY_KEY_SCROLL_STATE_");
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isFinishing() || gridView == null) {
            return;
        }
        gridView.setAdapter(null);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any nonzero scroll state counts as busy and pauses row updates. Returning to idle
        // redraws the list so updates skipped during the scroll show up.
        isBusy = scrollState != SCROLL_STATE_IDLE;
        this.scrollState = scrollState;
        // A redraw happens on idle, or when firstVisibleItem + visibleItemCount exceeds the child
        // count. For example, 8 + 5 = 13 is more than 10 children, so the list is invalidated.
        boolean invalidate = this.scrollState == SCROLL_STATE_IDLE
                || (gridView != null && firstVisibleItem + visibleItemCount > gridView.getChildCount());
        if (invalidate && gridView != null) {
            gridView.invalidate();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only records the values; onScrollStateChanged acts on them.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;

    }

    @Override
    public final void onOptionSelected(int id) {
        final Context ctx = getApplicationContext();
        if (id == 44) {
            reloadGuides(true);
        } else if (id == 43) {
            AppSession.getInstance(ctx);
            launchPurchaseFlow(AppSession.getInstallId(ctx), true);
        } else if (id == 42) {
            AppSession.setCategoryPoiTranslated(false, ctx);
            AppSession.getInstance(ctx);
            currentGuideId = AppSession.getAppName();
            loadGuideData(currentGuideId);
        } else if (id == 41) {
            AppSession.setCategoryPoiTranslated(true, ctx);
            AppSession.getInstance(ctx);
            currentGuideId = AppSession.getAppName();
            loadGuideData(currentGuideId);
        } else if (id == 40) {
            AppSession.setCategoryPoiTranslated(true, ctx);
            CouponDialogFragment.showCouponDialog(getSupportFragmentManager());
        } else if (id == 45) {
            runOnlineCheck();
        }
    }

    @Override
    public final void onCouponApplied() {
        final Context ctx = getApplicationContext();
        AppSession.setCategoryPoiTranslated(false, ctx);
        AppSession.getInstance(ctx);
        loadGuideData(AppSession.getAppName());
    }


    /**
     * Chains two background tasks. The first selects the guide and requests its files, and a
     * failed request starts a download with the request's sku. If the request succeeded or cannot
     * be retried, a second task resets the guide cache and opens either the ads screen or the
     * guide screen. A failed request that can be retried reloads the list instead.
     */
    private void loadGuideData(final String guideId) {
        final Context ctx = getApplicationContext();
        // The translated flag is read once, on the UI thread, so the background request and the
        // download use the same value even if the session flag changes meanwhile.
        final boolean translated = AppSession.isCategoryPoiTranslated(ctx);
        // The scroll position is kept only for translated loads with a live list; otherwise any
        // saved position is removed so the next list load starts at the top.
        if (translated && gridView != null) {
            saveScrollPosition();
        } else {
            prefs.removeKey("KY_KEY_SCROLL_STATE_");
        }

        new AsyncTask<Void, Void, DownloadRequest>() {
            @Override
            protected DownloadRequest doInBackground(final Void[] params) {
                return loadRequest();
            }

            private DownloadRequest loadRequest() {
                try {
                    final Context ctx = getApplicationContext();
                    GuideDataAccess.setSelectedGuide(guideId,
                            MtripDao.getInstance(ctx));
                    return DataLoader.loadGuideFiles(ctx,
                            guideId, translated, -1, false, true);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Holding isTaskRunning for the whole first task pauses updateVisibleItems until
                // onPostExecute.
                isTaskRunning = true;
            }

            @Override
            protected void onPostExecute(final DownloadRequest request) {
                super.onPostExecute(request);
                if (isFinishing()) {
                    return;
                }
                // loadRequest returns null when an exception is caught; the task then just ends.
                if (request == null) {
                    isTaskRunning = false;
                    return;
                }
                // For a failed request the download uses request.sku, the same translated flag and
                // the legacy category id from the session.
                if (!request.isSuccess()) {
                    DataLoader
                            .downloadGuide(GuideIAMtripActivity.this,
                                    request.sku, translated, AppSession.getLegacyCategoryId(getApplicationContext()),
                                    false);
                }
                isTaskRunning = false;
                // Outcomes: a success opens the guide; a failure that cannot be retried has
                // already started a download and also goes on to open; a failure that can be
                // retried has started a download and reloads the list.
                if (request.isSuccess() || !request.isRetryable()) {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            isTaskRunning = true;
                        }

                        @Override
                        protected Boolean doInBackground(final Void[] params) {
                            return checkPurchase();
                        }

                        private Boolean checkPurchase() {
                            try {
                                Context ctx = getApplicationContext();
                                // The guide cache is reset before the ads check, so the screen
                                // opened next reads data for the newly selected guide.
                                GuideCache
                                        .get(ctx).reset(ctx);
                                prefs.removeKey("KY_KEY_SCROLL_STATE");
                                return GuideDataAccess.hasAdvertisingPictures(
                                        MtripDao.getInstance(ctx));
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                                return false;
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean hasAdds) {
                            super.onPostExecute(hasAdds);
                            // The flag is cleared before navigating. checkPurchase returns false
                            // on error, so hasAdds is never null when unboxed below.
                            isTaskRunning = false;

                            getApplicationContext();
                            if (hasAdds) {
                                AppNavigator.openAds(
                                        GuideIAMtripActivity.this);
                            } else {
                                AppNavigator
                                        .startGuideActivity(
                                                GuideIAMtripActivity.this);
                            }

                        }
                    }.execute();
                } else {
                    reloadGuides(false);
                }

            }
        }.execute();

    }

    /**
     * Stores the first visible adapter position under "KY_KEY_SCROLL_STATE_" for onLoadFinished to
     * restore. It needs both the list and prefs to exist.
     */
    private void saveScrollPosition() {
        if (gridView != null && prefs != null) {
            prefs.setInt("KY_KEY_SCROLL_STATE_", gridView.getFirstVisiblePosition());
        }
    }

    @Override
    public final void refreshSettings() {
        if (isFinishing() || prefs == null) {
            return;
        }
        new AsyncTask<Void, Void, DownloadRequest>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isTaskRunning = true;
            }

            @Override
            protected DownloadRequest doInBackground(Void[] params) {
                return loadRequest();
            }

            private DownloadRequest loadRequest() {
                DownloadRequest returnValue = null;
                try {
                    if (DownloadManadgerCTIntentService
                            .isDownloading(getApplicationContext())) {
                        return null;
                    }
                    // Only catalogue guides whose name appears in this stored sku list are
                    // requested again.
                    ArrayList<String> guidesIds = GuideDataAccess
                            .getGuideSkus(
                                    MtripDao.getInstance(getApplicationContext()));
                    if (guidesIds.isEmpty()) {
                        return null;
                    }
                    // The loop returns the first request that failed, at once. Otherwise it
                    // returns the last request that had files. For example, with skus [a, b],
                    // where a succeeds with files and b succeeds without, the result is a's
                    // request; if b failed, b's request is returned.
                    for (Guide gg : InAppConfigLoader.loadGuides(false,
                            "YOUR_GUIDE_APP_ID", GuideIAMtripActivity.this)) {

                        if (guidesIds.contains(gg.name)) {
                            DownloadRequest request = DataLoader.loadGuideFiles(getApplicationContext(),
                                    gg.name,
                                    !gg.isAvailable(),
                                    -1, false, true);
                            if (request.hasFiles()) {
                                returnValue = request;
                            }
                            if (!request.isSuccess()) {
                                return request;
                            }
                        }
                    }
                } catch (Exception t) {
                    AppUtils.logException(t, false);
                }
                return returnValue;

            }

            @Override
            protected void onPostExecute(DownloadRequest request) {
                super.onPostExecute(request);
                if (isFinishing() || request == null) {
                    isTaskRunning = false;
                    return;
                }
                AppUtils.flushLogs();
                if (DownloadManadgerCTIntentService
                        .isDownloading(getApplicationContext())) {
                    reloadGuides(false);
                    isTaskRunning = false;
                    return;
                }

                VoyageSyncHelper.updateTracking(GuideIAMtripActivity.this, false);

                reloadGuides(false);
                isTaskRunning = false;

            }
        }.execute();
    }


    /**
     * Row holder that owns the circular download progress view and the guide's status code.
     * onBroadcast changes the status from a matching broadcast, and updateProgress draws the view
     * from the status and the intent.
     */
    private abstract class BaseGuideViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        /**
         * Set from guide.level in bind. The code checks it for 10 (drawn as completed), 4 (drawn
         * from the broadcast), and 2 (drawn as pending, and a tap asks to abort).
         */
        public int status;
        protected String guideCode;
        private final CircularDownloadProgressView progressView;
        /**
         * Receives the position argument of bind.
         */
        public int state;

        private BaseGuideViewHolder(final View convertView) {
            super(convertView);

            progressView = convertView
                    .findViewById(R.id.circularDownloadProgressview);
            progressView.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {
            // A tap on the row itself, or on a row without a guide code, goes straight to
            // onAction.
            if (v.getId() != R.id.circularDownloadProgressview
                    || CommonUtils.isBlank(guideCode)) {
                onAction();
                return;
            }
            if (status == 10) {
                onAction();
                return;
            }
            // With status 2 a tap on the progress view opens the abort-download dialog instead of
            // acting on the guide.
            final boolean pause = status == 2;
            if (pause) {
                AppNavigator
                        .showAbortDownloadDialog(GuideIAMtripActivity.this);
            } else {
                onAction();
            }
        }

        protected abstract void onAction();

        /**
         * The broadcast is for this row when the hash of its "BCD_DL_HACK_FOR_CHINESE_CARACTER"
         * extra, a null extra counting as empty, equals the hash of guideCode. Mode 122 marks the
         * row 10, and modes 126126126 and 124 mark it 4.
         */
        public final void onBroadcast(final Intent intent) {
            final boolean wasCompleted = status == 10;
            if (intent != null && guideCode.hashCode() == CommonUtils.nullToEmpty(
                    intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode()) {
                final int mode = intent.getIntExtra("fbMode", -1);
                final boolean updated = mode == 122;
                final boolean inProgress = mode == 126126126 || mode == 124;
                if (status != 10 && updated) {
                    status = 10;
                } else if (inProgress) {
                    status = 4;
                }
            }
            // A row that was already 10 and is still 10 is not redrawn. Any other case goes
            // through updateProgress with the same intent.
            if (wasCompleted && status == 10) {
                return;
            }
            updateProgress(guideCode, status, intent);

        }

        /**
         * Stores the code and hides the progress view for a blank code. A status of 10 shows
         * completed; 4 with a broadcast for this code is drawn by mode; 2 shows pending; anything
         * else shows idle.
         */
        public final void updateProgress(final String id,
                                         final int status,
                                         final Intent intent) {

            this.guideCode = id;
            if (CommonUtils.isBlank(guideCode)) {
                progressView.setVisibility(View.GONE);
                return;
            }

            int codeHash = id.hashCode();

            progressView.setVisibility(View.VISIBLE);
            boolean completed = status == 10;
            // With no intent the hash falls back to -10, so the status-4 branch is normally not
            // taken and the row shows idle.
            int broadcastCodeHash = intent != null ? CommonUtils.nullToEmpty(intent.getStringExtra(
                    "BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode()
                    : -10;
            if (completed) {
                progressView.showCompleted();
            } else if (codeHash == broadcastCodeHash && status == 4) {
                try {
                    if (intent == null) {
                        if (progressView != null) {
                            progressView.showIdle();
                        }
                        return;
                    }
                    int mode = intent
                            .getIntExtra("fbMode", -1);
                    switch (mode) {

                        // Modes 121, 125, 130 and 131 redraw through onBroadcast(null). With the
                        // status still 4 this normally ends in showIdle, because no intent means
                        // no hash match.
                        case 121:
                            onBroadcast(null);
                            break;
                        case 122:
                            break;
                        case 124:
                            if (!isFinishing() && progressView != null) {
                                final double[] values = intent.getDoubleArrayExtra(
                                        "BRODCAST_INFO_INTENT");
                                if (values == null) {
                                    break;
                                }
                                progressView.setVisibility(View.VISIBLE);
                                // values holds the total at index 0 and the downloaded amount at
                                // index 1. The bar never shows less than 1%: total 2000 with 5
                                // downloaded gives max(5, 20) / 2000 = 0.01, which is 1%, while
                                // 500 downloaded gives 25%.
                                final double total = values[0];
                                final double downloaded = values[1];
                                double percentage = Math.max(downloaded, Math.abs(total / 100)) / total;
                                progressView.setProgressValue((int) (percentage * 100));
                            }

                            break;
                        case 125:
                            onBroadcast(null);
                            break;
                        case 130:
                            onBroadcast(null);
                            break;
                        case 131:
                            onBroadcast(null);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            } else if (status == 2) {
                progressView.showPending();
            } else {
                progressView.showIdle();
            }
        }
    }


    /**
     * Single-column adapter over the loaded guides. Guides that are ready or active are drawn as
     * header rows (type 0) showing the uppercased name; other guides are drawn as
     * GuideItemViewHolder rows (type 1001). Positions outside the list give a null guide and type
     * -1, which binding skips.
     */
    public final class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionAdapter {

        private final ArrayList<Guide> guides;


        private GuideAdapter(final ArrayList<Guide> list) {
            super();
            this.guides = list;
        }

        private Guide getGuide(int position) {
            if (position < 0 || guides == null || position >= guides.size()) {
                return null;
            }
            return guides.get(position);
        }

        @Override
        public int getItemCount() {
            if (guides != null) {
                return guides.size();
            }
            return 0;
        }

        @Override
        public long getHeaderId(int pos) {
            Guide guide = getGuide(pos);
            if (guide == null) {
                return -200;
            }

            if (guide.active) {
                return -201;
            }
            return -200;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
            // HeaderViewHolder casts the inflated root to TextView, so list_hearder's root must be
            // a TextView.
            View convertView = ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_hearder, parent, false);
            return new HeaderViewHolder(convertView);
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder,
                                           final int position) {

            Guide guide = getGuide(position);
            HeaderViewHolder hvh = (HeaderViewHolder) holder;
            if (guide == null) {
                hvh.titleView.setText("");
                return;
            }
            final String name = guide.name;
            if (CommonUtils.isBlank(name)) {
                hvh.titleView.setText("");
                return;
            }
            hvh.titleView.setText(name.toUpperCase());

        }

        @Override
        public boolean isHeader(int pos) {
            // Header rows are exactly the ready or active guides, as getItemViewType decides.
            return getItemViewType(pos) == 0;
        }

        @Override
        public int getItemViewType(final int position) {
            Guide guide = getGuide(position);
            if (guide == null) {
                return -1;
            }
            if (guide.ready || guide.active) {
                return 0;
            } else {
                return 1001;
            }
        }

        @Override
        public long getSectionId(int pos) {
            Guide guide = getGuide(pos);
            if (guide == null) {
                return -200;
            }
            // Unlike getHeaderId, a purchased guide that is not ready also joins section -201. For
            // example, ready=false, purchased=true and active=false gives section -201, header id
            // -200 and view type 1001.
            if (guide.active || (!guide.ready && guide.purchased)) {
                return -201;
            }
            return -200;
        }


        @Override
        public final boolean isSticky() {
            return true;
        }

        @Override
        public final int getColumnCount() {
            return 1;
        }

        @Override
        public final int toAdapterPosition(int position) {
            return position;
        }


        @Override
        public final int toItemPosition(int position) {
            return position;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 0) {
                return new HeaderViewHolder(inflater
                        .inflate(R.layout.list_hearder, parent, false));
            } else {
                return new GuideItemViewHolder(inflater
                        .inflate(R.layout.guide_in_app_items, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final int type = getItemViewType(position);
            if (type == 0) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;
                final Guide guide = getGuide(position);
                final String name = guide.name;
                if (CommonUtils.isBlank(name)) {
                    hvh.titleView.setText("");
                    return;
                }
                hvh.titleView.setText(name.toUpperCase());
            } else if (type != -1) {
                GuideItemViewHolder viewHolder = (GuideItemViewHolder) holder;
                final int size = getItemCount();
                if (position == size - 1 || position + 1 >= size) {
                    viewHolder.bind(getGuide(position), null, position);
                } else {
                    viewHolder.bind(getGuide(position), getGuide(position + 1), position + 1);
                }
            }

        }
    }


    /**
     * Row for a single guide. Tagging its view with itself lets updateVisibleItems find it, and
     * tapping either the row or its progress view ends in onAction.
     */
    private final class GuideItemViewHolder extends BaseGuideViewHolder {

        public String guideId;
        private final View separatorView;
        public TextView statusView;
        public ImageView photoView;
        public final TextView titleView;
        public boolean free;
        private Guide guide;


        public GuideItemViewHolder(final View convertView) {
            super(convertView);

            convertView.setTag(this);
            convertView.setOnClickListener(this);
            separatorView = convertView.findViewById(R.id.separatorIV);

            photoView = convertView.findViewById(R.id.photoIV);
            // The photo height is the screen height divided by getProductId() in integer
            // arithmetic. For example, 1920 / 4 = 480 px.
            photoView.getLayoutParams().height = AppSettings.getInstance(convertView.getContext()).screenHeight / AppSettings.getProductId();


            titleView = convertView.findViewById(R.id.poiTitleTV);
            statusView = convertView.findViewById(R.id.guideStatueTV);

        }

        @Override
        protected final void onAction() {

            if (isFinishing()) {
                return;
            }
            final Context ctx = getApplicationContext();
            AppSession
                    .setAppName(guideCode, ctx);
            AppSession
                    .setCategoryPoiTranslated(!guide.isAvailable(), ctx);


            if (guide.isAvailable()) {

                new AsyncTask<Void, Void, DownloadRequest>() {
                    @Override
                    protected DownloadRequest doInBackground(final Void[] params) {
                        return loadGuideRequest();
                    }

                    private DownloadRequest loadGuideRequest() {
                        try {
                            GuideDataAccess.setSelectedGuide(guideCode,
                                    MtripDao.getInstance(
                                            getApplicationContext()));

                            return DataLoader.loadGuideFiles(
                                    getApplicationContext(),
                                    guideCode, false, -1, false, true);
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final DownloadRequest request) {
                        super.onPostExecute(request);
                        if (isFinishing()) {
                            return;
                        }
                        // A download starts unless the request succeeded and can be retried. A
                        // null request or a failure that can be retried only downloads; success or
                        // a failure that cannot be retried also goes on to open the guide. No list
                        // reload happens here.
                        if (request == null || !request.isSuccess() || !request.isRetryable()) {
                            DataLoader.downloadGuide(GuideIAMtripActivity.this, guideCode, false, -1, false);
                        }

                        if (request != null && prefs != null && (request.isSuccess() || !request.isRetryable())) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    isTaskRunning = true;
                                }

                                @Override
                                protected Boolean doInBackground(final Void[] params) {
                                    return checkPurchase();
                                }

                                private Boolean checkPurchase() {
                                    try {
                                        Context ctx = getApplicationContext();
                                        GuideCache
                                                .get(ctx).reset(ctx);
                                        prefs.removeKey("KY_KEY_SCROLL_STATE");
                                        return GuideDataAccess.hasAdvertisingPictures(
                                                MtripDao.getInstance(ctx));
                                    } catch (Exception e) {
                                        AppUtils.logException(e, false);
                                        return false;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean hasAdds) {
                                    super.onPostExecute(hasAdds);
                                    isTaskRunning = false;

                                    getApplicationContext();
                                    if (hasAdds) {
                                        AppNavigator
                                                .openAds(GuideIAMtripActivity.this);
                                    } else {
                                        AppNavigator
                                                .startGuideActivity(GuideIAMtripActivity.this);
                                    }

                                }
                            }.execute();
                        }
                    }
                }.execute();
            } else {
                // The comparison ignores case. The translated flag was set to true just above, so
                // loadGuideData keeps the scroll position.
                if (guideCode.equalsIgnoreCase(currentGuideId)) {
                    currentGuideId = null;
                    loadGuideData(guideCode);
                } else {
                    InAppGuideDialog
                            .showDialog(GuideIAMtripActivity.this.getSupportFragmentManager());

                }
            }


        }

        /**
         * Status and progress come from guide.level with no intent. The separator is hidden when
         * no guide follows or the next guide is ready, which means a header row comes next. A
         * guide named "Rome" on a phone loads "rome_thb.png" from the graphics path.
         */
        public final void bind(Guide guide, Guide oldValue, int pos) {
            this.state = pos;
            this.guide = guide;
            this.status = guide.level;
            this.updateProgress(guide.name, this.status, null);
            separatorView.setVisibility(View.VISIBLE);
            if (oldValue == null) {
                separatorView.setVisibility(View.GONE);
            } else if (oldValue.ready) {
                separatorView.setVisibility(View.GONE);
            }
            free = guide.free;
            statusView.setVisibility(free ? View.VISIBLE : View.GONE);
            Context c = getApplicationContext();


            if (guide.name != null) {
                final StringBuilder sb = new StringBuilder(
                        guide.name.toLowerCase(Locale.getDefault()));
                sb.append(thumbSuffix);
                ImageLoader
                        .loadImageForPath(sb.toString(),
                                "graphics", photoView, StoragePaths
                                        .getInstance(c).getGraphicsPath());
            } else {
                photoView.setImageBitmap(null);
            }
            // guideCode drives tap handling and broadcast matching; guideId keeps the guide's file
            // name.
            this.guideCode = guide.name;
            this.guideId = guide.getFileName();

            titleView.setText(guide.getLocalizedTitle(c));

        }

    }

    /**
     * Used for both sticky headers and in-list header rows; the bound view itself is the title
     * TextView.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;

        public HeaderViewHolder(final View v) {
            super(v);
            titleView = (TextView) v;
        }
    }

    /**
     * Debounces progress broadcasts. Each one drops every queued message and schedules itself 200
     * ms later, so broadcasts at 0, 100 and 150 ms lead to a single handling of the 150 ms intent
     * at 350 ms.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            android.os.Message message = broadcastHandler.obtainMessage();
            message.obj = intent;
            broadcastHandler.removeCallbacksAndMessages(null);
            broadcastHandler.sendMessageDelayed(message, 200);

        }
    };

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed screen alive.
     * Messages are dropped once the activity is gone or finishing.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<GuideIAMtripActivity> activityRef;

        ActivityHandler(final GuideIAMtripActivity  mapActivity) {
            activityRef = new WeakReference<>(mapActivity);
        }

        @Override
        public void handleMessage(final android.os.Message msg) {
            final GuideIAMtripActivity activity  = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                final Intent intent = (Intent) msg.obj;
                if (activity.isFinishing()) {
                    return;
                }
                try {

                    // Mode 131 shows the download error and mode 130 shows a try-again dialog with
                    // the extra's text. Mode 121121 asks to proceed with request 7, which leads to
                    // retryConnection. Mode 121 shows the download-error text with the guide code
                    // and request 2110, which leads to DataLoader.handleDownloadError.
                    final int mode = intent
                            .getIntExtra("fbMode", -1);

                    if (mode == 131) {
                        activity.showDownloadError(intent);
                    } else if (mode == 130) {
                        activity.showTryAgainDialog(intent.getStringExtra(
                                "BRODCAST_INFO_INTENT"));
                    } else if (mode == 121121) {
                        activity.showDialog(UiHelper.getSettingsLabel(activity.getApplicationContext()),
                                activity.getString(R.string.try_again),
                                activity.getString(R.string.We_need_to_download_guide_s_data) + "\n"
                                        + activity.getString(R.string.Do_you_want_to_proceed_now__),
                                7);
                    } else if (mode == 121) {
                        AppNavigator.showDialogWithButtons(activity,
                                activity.getString(R.string.Contact_us),
                                activity.getString(R.string.try_again), activity.getString(
                                        R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                                        intent.getStringExtra(
                                                "BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                                        "contact@guide.example"), 2110);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                // Runs even if the dialog step threw, because that step has its own catch. Errors
                // from the row update are logged by the outer catch.
                activity.updateVisibleItems(intent);

            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
    }

    /**
     * Created while the activity object is being built, on the main thread, so progressReceiver
     * can post to it and messages run on the UI thread.
     */
    private ActivityHandler broadcastHandler = new ActivityHandler(this);

}
