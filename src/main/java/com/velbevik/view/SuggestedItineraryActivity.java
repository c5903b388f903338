/*
 * Lists the suggested itineraries of the selected guide and lets the user refresh the list or open
 * one. startBackgroundServices builds the views and reads the stored list. A refresh either starts
 * the guide's sync when online or just reads the list again, and the sync's end broadcast, heard
 * only between onResume and onPause, triggers another read. Each read runs in a background task,
 * replaces the adapter, hides the loading view and clears the refresh spinner. Opening an item
 * stores its share id as the trip template before the trip screen starts.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggested itineraries of the selected guide: the template trips the server sent
 * (ItinerarySync.importSuggestedItineraries). Pull to refresh (or the refresh button) fetches them
 * again; tapping one shows it in the trip planner (Trip.setTemplateShareId, then the trip screen).
 * Started by AppNavigator.openSuggestedItinerary, for example from the trip screen's Back.
 */
public class SuggestedItineraryActivity extends BaseMtripActivity {

    /** One suggested itinerary: its share id and name. */
    static final class SuggestedItem {
        /**
         * Value of the ztrip_zidshare column, later passed to Trip.setTemplateShareId.
         */
        final int shareId;
        /**
         * Read from column 1 of the template query, whatever that column is named.
         */
        final String name;

        SuggestedItem(final int shareId, final String name) {
            this.shareId = shareId;
            this.name = name;
        }
    }

    /**
     * Shown from creation until the first read of the list finishes.
     */
    private View progressView;
    /**
     * Shown only when a read returns no itineraries.
     */
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private StickyListHeadersRecyclerGridView listView;

    /**
     * The suggested-itinerary sync (action 15) reports on this broadcast when it ends; the list is
     * read again then.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // A broadcast that arrives while the activity is closing starts no read.
            if (isFinishing()) {
                return;
            }
            loadItems();
        }
    };

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // Every view field is set here before loadItems runs, and its onPostExecute relies on that
        // when it touches them.
        setContentView(R.layout.guide_load_trip_activity);
        progressView = findViewById(R.id.loadingViewProgress);
        progressView.setVisibility(View.VISIBLE);
        emptyView = findViewById(R.id.no_itinerarie_found_ll);
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setOnRefreshListener(new SuggestedRefreshListener(this));
        listView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applySpeedyLayout(listView, getApplicationContext(), false, 1);
        findViewById(R.id.refreshBtn).setOnClickListener(new SuggestedClickListener(this));
        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the two calls always pair; the action
        // string has to match the one the sync broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(syncReceiver,
                new IntentFilter("com.velbevik.dl5"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncReceiver);
    }

    @Override
    public final void handleBackButton() {
        // finish follows the start, so Back does not return to this screen.
        AppNavigator.startGuideActivity(this);
        finish();
    }

    /** Swipe-to-refresh: fetch the suggested itineraries again. */
    final void onSuggestedRefresh() {
        // No setRefreshing(true) here, since SwipeRefreshLayout already shows its spinner when the
        // user pulls.
        fetchItems();
    }

    /** Refresh button: show the spinner and fetch the suggested itineraries again. */
    final void onSuggestedClick() {
        if (refreshLayout != null) {
            // A button press does not move the SwipeRefreshLayout, so the spinner is turned on by
            // hand; loadItems turns it off.
            refreshLayout.setRefreshing(true);
        }
        fetchItems();
    }

    /**
     * Starts the suggested-itinerary sync of the selected guide when online; offline, the stored
     * list is only read again.
     */
    private void fetchItems() {
        if (!AppUtils.isOnline(getApplicationContext())) {
            // Offline, this read clears the spinner; online, the spinner stays until the sync's
            // broadcast leads to a read.
            loadItems();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                try {
                    return GuideDataAccess.getSelectedGuideSku(MtripDao.getInstance(getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final String sku) {
                if (isFinishing()) {
                    return;
                }
                // A failed sku lookup gives null, which falls back to reading the stored list so
                // the spinner still stops.
                if (sku == null) {
                    loadItems();
                    return;
                }
                // The sync's action 15 imports the suggested itineraries of the sku given.
                SyncLauncher.startChineseDownload(getApplicationContext(), sku);
            }
        }.execute();
    }

    /** Reads the stored suggested itineraries and shows them. */
    private void loadItems() {
        new AsyncTask<Void, Void, List<SuggestedItem>>() {
            @Override
            protected List<SuggestedItem> doInBackground(final Void... params) {
                final List<SuggestedItem> items = new ArrayList<SuggestedItem>();
                Cursor cursor = null;
                try {
                    cursor = Trip.queryTemplateList(MtripDao.getInstance(getApplicationContext()));
                    // The share column is found by name once per cursor; with no cursor it is -1
                    // and the loop does not run.
                    final int shareColumn = cursor == null ? -1 : cursor.getColumnIndex("ztrip_zidshare");
                    while (cursor != null && cursor.moveToNext()) {
                        items.add(new SuggestedItem(cursor.getInt(shareColumn), cursor.getString(1)));
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    // Closed in finally, so the cursor is released on both the normal and the
                    // failing path.
                    AppUtils.closeCursor(cursor);
                }
                // Never null: after a failure it holds the rows read before it, possibly none,
                // which shows the empty view.
                return items;
            }

            @Override
            protected void onPostExecute(final List<SuggestedItem> items) {
                // listView is null only while startBackgroundServices has not set it.
                if (isFinishing() || listView == null) {
                    return;
                }
                progressView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // A new adapter is set on each read rather than the old one being updated.
                listView.setAdapter(new SuggestedAdapter(items));
            }
        }.execute();
    }

    /** Shows the chosen suggested itinerary in the trip planner. */
    final void openItem(final SuggestedItem item) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                try {
                    // The share id is written through the DAO first, so the trip screen opens only
                    // after the write.
                    Trip.setTemplateShareId(item.shareId, MtripDao.getInstance(getApplicationContext()));
                    return Boolean.TRUE;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPostExecute(final Boolean done) {
                // On failure nothing opens and the user stays on the list; the exception is only
                // logged.
                if (!isFinishing() && done) {
                    AppNavigator.openTrip(SuggestedItineraryActivity.this, true);
                }
            }
        }.execute();
    }

    private final class SuggestedAdapter extends RecyclerView.Adapter<SuggestedAdapter.ItemHolder> {
        private final List<SuggestedItem> items;

        SuggestedAdapter(final List<SuggestedItem> items) {
            this.items = items;
        }

        @Override
        public final ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public final void onBindViewHolder(final ItemHolder holder, final int position) {
            // The holder keeps the bound item, so a click opens the row it shows now, even after
            // recycling.
            holder.item = items.get(position);
            holder.titleView.setText(holder.item.name);
            // The row layout's date field is cleared, since these rows carry no date.
            holder.dateView.setText("");
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView titleView;
            final TextView dateView;
            SuggestedItem item;

            ItemHolder(final View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
                dateView = (TextView) itemView.findViewById(R.id.dateTV);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(final View v) {
                // item is null only before the first bind.
                if (item != null) {
                    openItem(item);
                }
            }
        }
    }
}
