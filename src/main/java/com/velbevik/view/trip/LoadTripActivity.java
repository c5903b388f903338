/*
 * Fetches the user's itineraries from the server through a support loader, lists them, and imports
 * the one the user taps. startBackgroundServices builds the views and starts loader 0. The
 * loader's background work calls ItinerarySync.fetchItineraries, turns the "trips" array into
 * SharedTrip objects and also imports the "user_pois" array before returning. onLoadFinished then
 * shows either the adapter or the empty view. Pull-to-refresh and the refresh button restart the
 * same loader, and a tap on a row runs ItineraryLoadTask, which imports that trip and on success
 * opens the trip or map screen.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.ItinerarySync;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.ServiceTask;
import com.velbevik.model.SharedTrip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's itineraries from the server and imports the selected one
 */
@SuppressLint("StaticFieldLeak")
public class LoadTripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<ArrayList<SharedTrip>> {
	
	private StickyListHeadersRecyclerGridView listView;
	/**
	 * Package-private because the static refreshTrips helper reads it directly; it is cleared in
	 * onDestroy.
	 */
	SwipeRefreshLayout refreshLayout;
	private View emptyView;
	private DotProgressView progressView;
	/**
	 * Built in startBackgroundServices and read by each row's bind, which leaves the date text
	 * unset while this is null.
	 */
	private DateFormat dateFormat;

	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.guide_load_trip_activity);

		progressView = (DotProgressView) findViewById(R.id.loadingViewProgress);
		// The progress dots stay visible until the first load finishes, when onLoadFinished hides
		// them.
		progressView.setVisibility(View.VISIBLE);
		
		emptyView = findViewById(R.id.no_itinerarie_found_ll);
		emptyView.setVisibility(View.GONE);

		//Date format
		dateFormat = AppUtils.createDateFormat(getApplicationContext());
		
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
		// The pull distance is 128 dp, converted to pixels for the current screen density.
		refreshLayout.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
        listView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.applySpeedyLayout(listView, getApplicationContext(), false, 2);
		findViewById(R.id.refreshBtn).setOnClickListener(new RefreshClickListener(LoadTripActivity.this));
		// Loader id 0 is the only id used in this class, and restartLoader and destroyLoader below
		// refer to the same id.
		getSupportLoaderManager().initLoader(0, null, this);
	} 
	
	@Override
	public void onLoadFinished(Loader<ArrayList<SharedTrip>> loader, ArrayList<SharedTrip> data) {
		try {
			if (!isFinishing()) {
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
				// Null comes from a missing response or a 203 result, and an empty list means no
				// trips were read. Both cases clear the adapter and show the empty view.
				if (data == null || data.size() <= 0) {
					if (listView != null) {
						listView.setAdapter(null);
					}
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setAdapter(new TripItemAdapter(data));
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			// Placed in finally so the refresh spinner stops even when showing the results throws.
			refreshLayout.setRefreshing(false);
		}
	}


	@Override
	public final void handleBackButton() {
		try {
			// When the parent intent extra is present it is started first. finish() sits in
			// finally, so the screen closes even if starting the parent fails.
			if (getIntent().hasExtra("KY_PARENT_INTENT")) {
				startActivity((Intent) getIntent().getParcelableExtra("KY_PARENT_INTENT")); //navigate back to parent
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loader 0 is destroyed before the view fields it updates are cleared below.
		getSupportLoaderManager().destroyLoader(0);
		if (listView != null) {
			listView.detachAdapter();
		}
		listView = null;
		refreshLayout = null;
		dateFormat = null;
		emptyView = null;
		progressView = null;
	}

	//Load itineraries task
	@Override
	public Loader<ArrayList<SharedTrip>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<SharedTrip>>(this) {

			@Override
			public final ArrayList<SharedTrip> loadInBackground() {
				return loadTrips();
			}
			
			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// Each start or restart hides the empty view and forces a fresh fetch, because no
				// result is kept between loads.
				LoadTripActivity.this.emptyView.setVisibility(View.GONE);
				forceLoad();
			}
			
			private ArrayList<SharedTrip> loadTrips() {
				ArrayList<SharedTrip> itineraries = new ArrayList<>();
				try {
					// This pattern is shared by trip parsing and the point import below, and it
					// carries no time zone.
					SimpleDateFormat dateFormatV2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					MtripDao dao = MtripDao.getInstance(getApplicationContext());
					JSONObject remoteResult = ItinerarySync.fetchItineraries(getApplicationContext(), dao);
					if (remoteResult == null) {
						// A missing response yields null, which onLoadFinished shows as an empty
						// list.
						return null;
					} else {
						final int result = remoteResult.optInt("result");
						// Result 203 clears the stored user through AppSettings and yields null,
						// so the empty view is shown.
						if (result == 203){
							AppSettings.getInstance(getApplicationContext()).clearUser(getApplicationContext(), MtripDao.getInstance(getApplicationContext()));
							return null;
						}
					}
					
					JSONArray tripsArray = remoteResult.optJSONArray("trips");
					
					if (tripsArray != null) {
						int tripsArrayLength = tripsArray.length();
						for (int i = 0; i < tripsArrayLength; i++) {
							// When the activity is finishing, no more trips are added; the trips
							// read so far are still returned after the point import.
							if (isFinishing()) { break; } //stop when the activity is closing
							itineraries.add(new SharedTrip(tripsArray.getJSONObject(i), dateFormatV2));
						}
					}
					
					JSONArray poiArray = remoteResult.optJSONArray("user_pois");
					
					// The user's points are imported on the loader thread before the list is
					// returned, so the list appears only after this import ends.
					ItinerarySync.importPois(dateFormatV2, dao, poiArray, getApplicationContext(), new ServiceTask() {
						@Override
						public final void run() {}
						@Override
						public final boolean isCancelled() {
							// By the project's convention (SyncCallback.isActive) true means the
							// import goes on: importPois loops while this answers true, so the
							// points are imported while the activity is open.
							return !isFinishing();
						}
						@Override
						public final void onProgress(double[] progress,
										 String title, DownloadRequest downloaderRequest) {}
					});
				} catch (Exception e) {
					// Any parse or network error is logged, and the trips collected before it are
					// returned, which may be none.
					AppUtils.logException(e, false);
				}
				return itineraries;
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<SharedTrip>> loader) {
		// While the activity is finishing nothing is touched; otherwise the adapter is removed so
		// the list no longer shows the old data.
		if (isFinishing()) {
			return;
		} else {
			if (listView != null) {
				listView.setAdapter(null);
			}
		}
	}

	// reload the itineraries list
	static void reloadTrips(LoadTripActivity activity) {
		// Restarts loader 0 without turning on the refresh indicator; onLoadFinished turns it off
		// either way.
		activity.getSupportLoaderManager().restartLoader(0, null, activity);
	}

	// show the refresh indicator and reload the itineraries list
	static void refreshTrips(LoadTripActivity activity) {
		// The spinner is switched on before the restart so it also shows for reloads not started
		// by a pull; onLoadFinished switches it off in its finally block.
		activity.refreshLayout.setRefreshing(true);
		activity.getSupportLoaderManager().restartLoader(0, null, activity);
	}
	
	
	//load itinerary task
  	final class ItineraryLoadTask extends AsyncTask<SharedTrip, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(SharedTrip... params) {
			return ItinerarySync.importTrip(params[0], MtripDao.getInstance(getApplicationContext()));
		}
		@Override
		protected final void onPreExecute() {
			listView.setEnabled(false);
			sendEmptyMessage(95);
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isFinishing()) {
				postMessage(95);
				if (listView != null) {
					listView.setEnabled(true);
				}
				// A true result calls matches with "Itinerary" and "Load" and opens the trip or
				// map screen. A false result only re-enables the list.
				if (result) {
					matches("Itinerary", "Load", "", true);
					AppNavigator.openTripOrMap(LoadTripActivity.this, true);
				}
				return;
			}
		}
	}
	
	private final class TripItemAdapter extends RecyclerView.Adapter<TripItemAdapter.TripItemViewHolder> {
		
		private final ArrayList<SharedTrip> trips;
		
		private TripItemAdapter(ArrayList<SharedTrip> trips) {
			super();
			this.trips = trips;
		}
		
		@Override
		public final TripItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewlayout = inflater.inflate(R.layout.guide_load_trip_items, parent, false);
			return new TripItemViewHolder(viewlayout);
		}

		@Override
		public final void onBindViewHolder(TripItemViewHolder holder, int position) {
			SharedTrip item = getTrip(position);
			if (item == null) { return; }
			holder.bind(item, position);
		}
		
		@Override
		public final long getItemId(int position) {
			SharedTrip item = getTrip(position);
			// The trip id serves as the row's item id; -1 is returned for a position outside the
			// list.
			return (item != null) ? item.tripId : -1;
		}

		@Override
		public final int getItemCount() {
			return (trips != null) ? trips.size() : 0;
		}
		
		private SharedTrip getTrip(int position) {
			// A negative or too-large position, or a null list, returns null, and onBindViewHolder
			// then skips binding.
			if (position < 0 || trips == null || position >= trips.size()) {
				return null;
			}
			return trips.get(position);
		}

		 // View holder
		final class TripItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			
			public final TextView titleView;
			public final TextView dateView;
			/**
			 * The adapter position saved at bind time; onClick uses it to pick the trip to import.
			 */
			private int position;

			 /** Constructor View holder */
			public TripItemViewHolder(View itemView) { 
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
				dateView = (TextView) itemView.findViewById(R.id.dateTV);
				itemView.setOnClickListener(this);
			}
			 
			public final void bind(SharedTrip trip, int currentPossition) {
				this.position = currentPossition;
				this.titleView.setText(trip.name);
				if (dateFormat != null) {
					// Shows the start and end dates joined by a dash, both formatted with the
					// locale format from AppUtils.
					this.dateView.setText(String.format("%s-%s", dateFormat.format(trip.startDate), dateFormat.format(trip.endDate)));
				}
			}

			@Override
			public void onClick(View v) {
				// A new task is created for each tap because an AsyncTask instance can be executed
				// only once.
				new ItineraryLoadTask().execute(getTrip(position));
			}
		}
    }
}
