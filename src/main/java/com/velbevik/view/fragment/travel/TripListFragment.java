/*
 * Lists the user's voyages, read from the database through a loader, in one of two modes chosen by
 * the facebook-session argument. That flag picks the query, the row layout and holder type, the
 * empty-state text, and the key under which the scroll position is saved. The flag is read in
 * onAttach and the views are set up in onViewCreated. onActivityCreated then starts loader 0, and
 * onLoadFinished puts its cursor into a single TripAdapter. A swipe refresh goes through
 * RefreshForwarder to a RefreshHost, whose isEmpty answer decides whether the spinner stops after
 * a load. A LoadListener hears of each load and reset.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
public final class TripListFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Told after each finished load and after a loader reset; the parent fragment is asked before
	 * the activity.
	 */
	public interface LoadListener {
		void onDataLoaded2();
		void onDataCleared();
	}

	/**
	 * onRefreshRequested is called by RefreshForwarder on a swipe; isEmpty is checked in
	 * onLoadFinished, and while it returns true the spinner keeps running.
	 */
	public interface RefreshHost {
		void onRefreshRequested();
		boolean isEmpty();
	}

	/**
	 * Long date style, created in onViewCreated and used by both holder kinds to show trip start
	 * and end dates.
	 */
	private DateFormat dateFormat;
	/**
	 * Copied from the arguments in onAttach, before any view, adapter or loader reads it, and
	 * fixed for the fragment's life.
	 */
	private boolean facebookSession;
	private LayoutInflater inflater;

	/**
	 * Package-private so RefreshForwarder can reach these views. onDestroy sets them to null, and
	 * the loader callbacks and row clicks return early when they are.
	 */
	SwipeRefreshLayout refreshLayout;
	StickyListHeadersRecyclerGridView recyclerView;

	/**
	 * Built on the first finished load and reused afterwards by swapping cursors.
	 */
	private TripAdapter adapter;

	/**
	 * Binds voyage cursor rows; column positions are fixed at 0 to 6, so the query's column order
	 * must match them.
	 */
	private final class TripAdapter extends CursorRecyclerAdapter {
		private final int idColumn;
		private final int titleColumn;
		private final int startColumn;
		private final int endColumn;
		private final int dayColumn;
		private final int imageNameColumn;
		private final int imageUrlColumn;

		/**
		 * Row holder used when facebookSession is false; bind copies a cursor row into it.
		 */
		final class NewTripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public int dayNumber;
			public final TextView titleView;
			public final TextView dateView;
			private final CircleImageView imageView;

			public NewTripHolder(final View itemView) {
				super(itemView);
				this.titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
				this.dateView = (TextView) itemView.findViewById(R.id.dateTV);
				this.imageView = (CircleImageView) itemView.findViewById(R.id.travelImg);
				this.imageView.setNoImageIcon("~");
				this.imageView.setImageCallBack(new ImageCallback() {
					@Override
					public final void onImageLoaded() {

					}
					@Override
					public final boolean onImageFailed() {
						// getResources needs the fragment attached to an activity, so the fallback
						// image is skipped once the activity is gone.
						if (isActivityUnavailable()) {
							return false;
						}
						NewTripHolder.this.imageView.setVisibility(View.VISIBLE);
						NewTripHolder.this.imageView.setImageBitmap(
								AppUtils.decodeBitmap(getResources(), R.drawable.default_destination_bkg));
						return false;
					}
				});
				itemView.setOnClickListener(this);
			}

			/**
			 * Reads the image, title, dates and day number from the cursor row it is given.
			 */
			public final void bind(final Cursor cursor) {
				final Context context = getActivity().getApplicationContext();
				final String imageName = cursor.getString(TripAdapter.this.imageNameColumn);
				final String imageUrl = cursor.getString(TripAdapter.this.imageUrlColumn);

				if (!CommonUtils.isBlank(imageUrl)) {
					ImageLoader.loadImageForPath(CommonUtils.getFileName(imageUrl), imageUrl, this.imageView,
							StoragePaths.getInstance(context).getGraphicsPath());
				} else {
					final String fileName;
					if (!CommonUtils.isBlank(imageName)) {
						fileName = imageName + "_header_img@2x.jpg";
					} else {
						fileName = "";
					}
					ImageLoader.loadImageForPath(fileName, "graphics",
							this.imageView, StoragePaths.getInstance(context).getGraphicsPath());
				}

				this.titleView.setText(CommonUtils.nullToEmpty(cursor.getString(TripAdapter.this.titleColumn)));

				final long startTime = cursor.getLong(TripAdapter.this.startColumn);
				final long endTime = cursor.getLong(TripAdapter.this.endColumn);

				// Made visible first because a recycled holder may still be hidden from an earlier
				// row that had no dates.
				this.dateView.setVisibility(View.VISIBLE);
				// Zero or negative means no date. Start 1000 and end 2000 show "start - end", one
				// positive value shows that date alone, and neither hides the view; each value
				// goes through localToGmt before formatting.
				if (startTime > 0 && endTime > 0) {
					this.dateView.setText(String.format("%s - %s",
							TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(startTime))),
							TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(endTime)))));
				} else if (startTime > 0) {
					this.dateView.setText(TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(startTime))));
				} else if (endTime > 0) {
					this.dateView.setText(TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(endTime))));
				} else {
					this.dateView.setVisibility(View.GONE);
				}
				// Kept for onClick, which passes it to resetVoyage.
				this.dayNumber = cursor.getInt(TripAdapter.this.dayColumn);
			}

			/**
			 * Taps are ignored while a refresh is running or after onDestroy; the activity must be
			 * a BaseMtripActivity or the cast throws.
			 */
			public final void onClick(final View view) {
				if (TripListFragment.this.refreshLayout == null
						|| TripListFragment.this.refreshLayout.isRefreshing()) {
					return;
				}
				ActivityActions.resetVoyage(this.dayNumber, (BaseMtripActivity) getActivity());
			}
		}

		/**
		 * Row holder used when facebookSession is true, with a taller photo; the adapter binds it
		 * inline.
		 */
		final class ComingTripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public int dayNumber;
			public final TextView titleView;
			public final TextView dateView;
			public final ImageViewWithCallBack photoView;

			public ComingTripHolder(final View itemView) {
				super(itemView);
				this.titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
				this.dateView = (TextView) itemView.findViewById(R.id.dateTV);
				// One height sizes both the photo and the minimum height of the row content, as a
				// share of the screen height taken from AppSettings.
				final int height;
				if (TripListFragment.this.facebookSession) {
					height = AppSettings.getInstance(itemView.getContext()).screenHeight / AppSettings.getProductId();
				} else {
					height = AppSettings.getInstance(itemView.getContext()).screenHeight / 5;
				}
				final View contentView = itemView.findViewById(R.id.contentItemLL);
				contentView.setMinimumHeight(height);
				this.photoView = (ImageViewWithCallBack) itemView.findViewById(R.id.photoIV);
				this.photoView.getLayoutParams().height = height;
				final int minHeight = height;
				// On failure the bitmap is cleared and the default background is shown; on success
				// the row's minimum height is applied again.
				this.photoView.setImageCallBack(new ImageCallback() {
					@Override
					public final boolean onImageFailed() {
						ComingTripHolder.this.photoView.setImageBitmap(null);
						ComingTripHolder.this.photoView.setVisibility(View.VISIBLE);
						ComingTripHolder.this.photoView.setBackgroundResource(R.drawable.default_destination_bkg);
						return false;
					}
					@Override
					public final void onImageLoaded() {
						contentView.setMinimumHeight(minHeight);
					}
				});
				itemView.setOnClickListener(this);
			}

			public final void onClick(final View v) {
				if (refreshLayout == null || refreshLayout.isRefreshing()) {
					return;
				}
				ActivityActions.resetVoyage(this.dayNumber, (BaseMtripActivity) getActivity());
			}
		}

		private TripAdapter(final Cursor cursor) {
			super(cursor);
			this.idColumn = 0;
			this.titleColumn = 1;
			this.startColumn = 2;
			this.endColumn = 3;
			this.dayColumn = 4;
			this.imageNameColumn = 5;
			this.imageUrlColumn = 6;
		}

		/**
		 * The holder type follows facebookSession, and bindViewHolder casts by the same flag.
		 * Because the flag is fixed after onAttach, each holder is cast to the type it was created
		 * as.
		 */
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			if (TripListFragment.this.facebookSession) {
				return new ComingTripHolder(TripListFragment.this.getInflater().inflate(R.layout.guide_load_trip_items_coming_trip, parent, false));
			} else {
				return new NewTripHolder(TripListFragment.this.getInflater().inflate(R.layout.guide_load_trip_items_new, parent, false));
			}
		}

		@Override
		public final void bindViewHolder(final RecyclerView.ViewHolder holder, final Cursor cursor, final int position) {
			// Same binding rules as NewTripHolder.bind, but the header image name has no "@2x"
			// part, so "oslo" gives "oslo_header_img.jpg".
			if (TripListFragment.this.facebookSession) {
				final ComingTripHolder comingTripHolder = (ComingTripHolder) holder;
				final Context applicationContext = getActivity().getApplicationContext();
				final String imageName = cursor.getString(this.imageNameColumn);
				final String imageUrl = cursor.getString(this.imageUrlColumn);

				if (!CommonUtils.isBlank(imageUrl)) {
					ImageLoader.loadImageForPath(CommonUtils.getFileName(imageUrl), imageUrl, comingTripHolder.photoView,
							StoragePaths.getInstance(applicationContext).getGraphicsPath());
				} else {
					final String fileName;
					if (!CommonUtils.isBlank(imageName)) {
						fileName = imageName + "_header_img.jpg";
					} else {
						fileName = "";
					}
					ImageLoader.loadImageForPath(fileName, "graphics",
							comingTripHolder.photoView, StoragePaths.getInstance(applicationContext).getGraphicsPath());
				}

				comingTripHolder.titleView.setText(CommonUtils.nullToEmpty(cursor.getString(this.titleColumn)));

				final long startTime = cursor.getLong(this.startColumn);
				final long endTime = cursor.getLong(this.endColumn);

				comingTripHolder.dateView.setVisibility(View.VISIBLE);
				if (startTime > 0 && endTime > 0) {
					comingTripHolder.dateView.setText(String.format("%s - %s",
							TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(startTime))),
							TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(endTime)))));
				} else if (startTime > 0) {
					comingTripHolder.dateView.setText(TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(startTime))));
				} else if (endTime > 0) {
					comingTripHolder.dateView.setText(TripListFragment.this.dateFormat.format(new Date(CommonUtils.localToGmt(endTime))));
				} else {
					comingTripHolder.dateView.setVisibility(View.GONE);
				}
				comingTripHolder.dayNumber = cursor.getInt(this.dayColumn);
			} else {
				final NewTripHolder newTripHolder = (NewTripHolder) holder;
				newTripHolder.bind(cursor);
			}
		}
	}

	/**
	 * Both flags go into the arguments so they survive the fragment being recreated by the system.
	 */
	public static TripListFragment newInstance(final boolean facebookSession, final boolean executeFetch) {
		final TripListFragment newInstance = new TripListFragment();
		final Bundle args = new Bundle();
		args.putBoolean("facebook-session", facebookSession);
		args.putBoolean("EXECUTE_FETCH_OPERATION", executeFetch);
		newInstance.setArguments(args);
		return newInstance;
	}

	public TripListFragment() {
		super();
	}

	public final void onAttach(final Context context) {
		super.onAttach(context);
		this.facebookSession = this.getArguments().getBoolean("facebook-session");
	}

	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_load_travel_past_fragment, container, false);
	}

	/**
	 * The spinner starts on and stays on until onLoadFinished decides otherwise; the empty-state
	 * text depends on the mode.
	 */
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

		this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		this.refreshLayout.setRefreshing(true);
		this.refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
		this.refreshLayout.setDistanceToTriggerSync(this.activityHelper.swipeDistance);
		this.refreshLayout.setOnRefreshListener(new RefreshForwarder(this));

		this.recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		((TextView) view.findViewById(R.id.tripTextStatusTV)).setText(this.facebookSession
				? R.string.You_have_no_coming_trips : R.string.No_past_trips);
		this.recyclerView.setEmptyView(view.findViewById(R.id.emptyView));
		UtilsRecyclerView.setupList(this.recyclerView, this.getActivity().getApplicationContext(), false, 3);
	}

	/**
	 * Loader id 0 is shared with reload and onDestroy; initLoader reuses a running loader with
	 * that id instead of starting a new query. This runs after onViewCreated, so the views exist
	 * when the first result arrives.
	 */
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.refreshLayout.setRefreshing(true);
		this.getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Saves the last fully visible row under the mode's key so onLoadFinished can scroll back to
	 * it.
	 */
	public final void onPause() {
		super.onPause();
		if (this.recyclerView != null) {
			this.activityHelper.setInt(this.scrollStateKey(), this.recyclerView.getLastCompletelyVisiblePosition());
		}
	}

	/**
	 * Gives each mode its own key, "KY_KEY_SCROLL_STATE_LTPFtrue" or
	 * "KY_KEY_SCROLL_STATE_LTPFfalse", so the two lists keep separate positions.
	 */
	private String scrollStateKey() {
		return "KY_KEY_SCROLL_STATE_LTPF" + this.facebookSession;
	}

	/**
	 * Created once from the application context and cached until onDestroy clears it.
	 */
	public final LayoutInflater getInflater() {
		if (this.inflater == null) {
			this.inflater = LayoutInflater.from(this.getActivity().getApplicationContext());
		}
		return this.inflater;
	}

	/**
	 * The loader is destroyed before the views are cleared; any callback arriving later sees the
	 * null views and returns.
	 */
	public final void onDestroy() {
		super.onDestroy();
		this.getLoaderManager().destroyLoader(0);
		this.recyclerView = null;
		this.dateFormat = null;
		this.refreshLayout = null;
		this.inflater = null;
		this.adapter = null;
	}

	/**
	 * Puts the new cursor into the adapter, creating the adapter on the first load. A saved
	 * position is applied only when it is above zero and the cursor has rows, then removed so it
	 * is used once; position 0 is simply the top. The spinner stops unless a RefreshHost reports
	 * empty, in which case the empty view is hidden and the spinner keeps running. With no host it
	 * always stops.
	 */
	public final void onLoadFinished(final Loader loader, final Object data) {
		final Cursor cursor = (Cursor) data;
		if (this.isActivityUnavailable() || this.refreshLayout == null || this.recyclerView == null) {
			return;
		}
		if (this.adapter == null) {
			this.adapter = new TripAdapter(cursor);
			this.recyclerView.setAdapter(this.adapter);
		} else {
			this.adapter.swapCursor(cursor);
		}

		final int lastScrollState = this.activityHelper.getInt(scrollStateKey());
		if (lastScrollState > 0 && cursor.getCount() > 0) {
			this.recyclerView.setSelectionNew(lastScrollState);
			this.activityHelper.removeKey(this.scrollStateKey());
		}

		if (this.getParentFragment() instanceof TripListFragment.RefreshHost) {
			if (((RefreshHost) this.getParentFragment()).isEmpty()) {
				recyclerView.hideEmptyView();
			} else {
				this.refreshLayout.setRefreshing(false);
			}
		} else if (this.getActivity() instanceof TripListFragment.RefreshHost) {
			if (((RefreshHost) this.getActivity()).isEmpty()) {
				recyclerView.hideEmptyView();
			} else {
				this.refreshLayout.setRefreshing(false);
			}
		} else {
			this.refreshLayout.setRefreshing(false);
		}

		if (this.getParentFragment() instanceof TripListFragment.LoadListener) {
			((LoadListener) this.getParentFragment()).onDataLoaded2();
		} else if (this.getActivity() instanceof TripListFragment.LoadListener) {
			((LoadListener) this.getActivity()).onDataLoaded2();
		}
	}

	/**
	 * In loadInBackground, runs listVoyages for the current mode and passes the cursor through
	 * AppUtils.preloadCursor before it is delivered.
	 */
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return new AsyncCursorLoader(getActivity()) {
			protected final void onStartLoading() {
				super.onStartLoading();
			}
			public final Object loadInBackground() {
				final Cursor cursor = VoyageQueries.listVoyages(TripListFragment.this.getDatabase(), facebookSession);
				return AppUtils.preloadCursor(cursor);
			}
		};
	}

	/**
	 * Detaches the old cursor from the adapter and tells a LoadListener the data is gone, unless
	 * the fragment's views are already cleared.
	 */
	public final void onLoaderReset(final Loader loader) {
		if (this.isActivityUnavailable() || this.refreshLayout == null || this.recyclerView == null) {
			return;
		}
		this.adapter.swapCursor(null);
		if (this.getParentFragment() instanceof TripListFragment.LoadListener) {
			((LoadListener) this.getParentFragment()).onDataCleared();
		} else if (this.getActivity() instanceof TripListFragment.LoadListener) {
			((LoadListener) this.getActivity()).onDataCleared();
		}
	}

	/**
	 * restartLoader drops the current loader 0 and queries again; the result arrives through
	 * onLoadFinished, which swaps the adapter's cursor.
	 */
	public final void reload() {
		this.getLoaderManager().restartLoader(0, null, this);
	}
}
