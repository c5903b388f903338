/*
 * Lists the guides stored for this app in a full-screen dialog and lets the user wipe each one's
 * local data. A background loader fetches the guide list, and onLoadFinished hands it to an
 * adapter whose rows each carry a waiting button. Pressing that button either deletes at once
 * through deleteGuideData, or first opens a confirm dialog whose acceptance comes back to
 * onAccepted and deletes on an AsyncTask. After the row button's task or an accepted confirm,
 * loader 0 is restarted so the list is rebuilt from storage, and dismissing the dialog sends a
 * feedback broadcast.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.io.File;
import java.util.ArrayList;

public class CleanDataFragment extends DialogResultHelper
		implements LoaderManager.LoaderCallbacks, DialogResultHelper.ResultListener {
	/**
	 * Set in onViewCreated and null before then, so the loader callbacks check it before touching
	 * the list.
	 */
	private StickyListHeadersRecyclerGridView recyclerView;

	/**
	 * Runs when the loader delivers. Data is the list from fetchGuides, which is null if fetching
	 * threw. A null or empty list drops the adapter and shows the empty view, so a reload after
	 * the last guide is deleted leaves no stale rows. Nothing is touched once the view or the
	 * activity is gone.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		ArrayList guides = (ArrayList) data;
		if (recyclerView != null && !isActivityGone()) {
			if (guides != null && !guides.isEmpty()) {
				recyclerView.hideEmptyView();
				recyclerView.setAdapter(new GuideAdapter(guides));
			} else {
				recyclerView.setAdapter(null);
				recyclerView.showEmptyView();
			}

		}
	}

	/**
	 * Dismisses any instance already shown under the same class-name tag before showing a new one,
	 * so repeated calls leave a single dialog.
	 */
	public static void showDialog(FragmentManager childFragmentManager) {
		dismissByTag(childFragmentManager, CleanDataFragment.class.toString());
		CleanDataFragment f = new CleanDataFragment();
		f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		f.setArguments(new Bundle());
		f.show(childFragmentManager, CleanDataFragment.class.toString());
	}

	/**
	 * A blank code returns false without touching anything. Otherwise it deletes the database
	 * entries, makes sure the database parent directory exists, deletes the guide's map file and
	 * its route directory, and resets the per-guide secure flag to false. An exception goes to
	 * handleException and skips the steps after it, yet the method still returns true.
	 */
	static boolean deleteGuideData(String guideCode, Context context) {
		if (CommonUtils.isBlank(guideCode)) {
			return false;
		} else {
			try {
				GuideDataAccess
						.deleteGuide(MtripDao.getInstance(context), guideCode);
				AppSettings appSettings = AppSettings.getInstance(context);
				StoragePaths guidePaths = StoragePaths.getInstance(context);
				String dbDir = guidePaths.getDbParentPath();
				File voyageRootDir = new File(dbDir + "/");
				voyageRootDir.mkdirs();
				File mapFile = new File(guidePaths.getMapFileInMaps(guideCode));
				mapFile.delete();
				File routeDir = new File(guidePaths.getRouteFilePath(guideCode));
				CommonUtils.deleteRecursively(routeDir);
				// The key is the fixed prefix followed by the guide code, so each guide has its
				// own flag.
				appSettings.setSecureBoolean("KY_DO_NOT_CHECK_WIKI_n".concat(String.valueOf(guideCode)),
										false);
			} catch (Exception ex) {
				AppUtils.handleException(ex, false);
			}
			return true;
		}
	}

	//<editor-fold desc="onCreateView">
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_voyage_edit_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle sis) {
		super.onViewCreated(view, sis);
		// The back button closes the dialog through GuideDismissListener.
		view.findViewById(R.id.backBtn).setOnClickListener(new GuideDismissListener(this));

		this.recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		// onLoadFinished switches to this view when there are no guides.
		this.recyclerView.setEmptyView(view.findViewById(R.id.emptyView));
		UtilsRecyclerView
				.applySpeedyLayout(this.recyclerView, this.getActivity().getApplicationContext(), false, 1);
	}
	//</editor-fold>

	//<editor-fold desc="LoaderManager.LoaderCallbacks<ArrayList<Guide>>">
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Clean-data");
		LoaderManager loaderManager = this.getLoaderManager();
		// Loader id 0 is the one every delete path restarts; initLoader reuses an existing loader
		// with that id instead of starting a new one.
		loaderManager.initLoader(0, (Bundle) null, this);
	}

	public Loader<ArrayList<Guide>> onCreateLoader(int id, Bundle args) {
		// The application context keeps the loader from holding the activity while it works in the
		// background.
		return new CleanDataFragment.GuideLoader(this.getActivity().getApplicationContext());
	}

	/**
	 * Drops the adapter when the loader's data is reset, so no row keeps pointing at the old list.
	 */
	public void onLoaderReset(Loader loader) {
		if (this.recyclerView != null && !this.isActivityGone()) {
			this.recyclerView.setAdapter((RecyclerView.Adapter) null);
		}
	}
	//</editor-fold>

	public void onDismiss(DialogInterface dialog) {
		// Every dismissal, by the back button or otherwise, sends the VoyageSync feedback
		// broadcast with the application context.
		super.onDismiss(dialog);
		VoyageSync.sendFeedbackBroadcast(this.getActivity().getApplicationContext());
	}

	/**
	 * Binds one row per guide. The list is kept as given; each load builds a new adapter rather
	 * than changing this one.
	 */
	private final class GuideAdapter extends RecyclerView.Adapter {
		private final ArrayList<Guide> guides;

		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CleanDataFragment.GuideViewHolder holder = (CleanDataFragment.GuideViewHolder) viewHolder;
            Guide guide = null;
            // A position outside the list or a null entry hides the row instead of throwing.
            if(position >= 0 && guides != null && position < guides.size()) {
                guide = guides.get(position);
            }
            if (guide == null) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                // The holder keeps the guide's name as its code. The waiting task reads this field
                // at click time, so a recycled row always acts on the guide it currently shows.
                holder.guideCode = guide.name;
                holder.titleView.setText(guide.localizedTitle);
                // Turns the button back on, because the waiting task's onStart disabled it and
                // holders are reused across binds.
                holder.clearButton.setEnabled(true);
            }
        }

		public final int getItemCount() {
			// Zero rows when no list was given.
			return this.guides != null ? this.guides.size() : 0;
		}

		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return CleanDataFragment.this.new GuideViewHolder(
					LayoutInflater.from(CleanDataFragment.this.getContext())
							.inflate(R.layout.guide_in_app_items_edit, parent, false));
		}

		private GuideAdapter(ArrayList<Guide> guides) {
			this.guides = guides;
		}
	}

	/**
	 * One guide row: a title, a clear button, and a waiting button whose task drives the delete.
	 */
	private final class GuideViewHolder extends RecyclerView.ViewHolder {
		public String guideCode;
		public final TextView titleView;
		public final Button clearButton;

		public GuideViewHolder(View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
			this.clearButton = (Button) itemView.findViewById(R.id.clearDataBtn);
			WaitingButton waitingClearButton = (WaitingButton) itemView.findViewById(R.id.waitingClearDataBtn);
			waitingClearButton.setWaitingTask(new WaitingButton.WaitingTask() {
				@Override
				public final void onStart() {
					// Disables the clear button while the task is pending; onBindViewHolder turns
					// it back on when the row is rebound after the reload.
					GuideViewHolder.this.clearButton.setEnabled(false);
				}

				@Override
				public final boolean shouldRun() {
					// The guide code is looked up through the session and passed to
					// isShowAccommodation. When that check is false, the method returns true with
					// no prompt.
					Context context = CleanDataFragment.this.getActivity().getApplicationContext();
					AppSession.getInstance(context);
					boolean show = AppSettings
							.isShowAccommodation(AppSession.valueIfContextPresent(context, GuideViewHolder.this.guideCode),
									context);
					if (!show) {
						return true;
					} else {
						// Otherwise a confirm dialog opens with request id 955 and the guide code
						// as its tag, and the method returns false. Acceptance comes back to
						// onAccepted, which runs the delete itself.
						AppNavigator
								.showOkDialog(CleanDataFragment.this.getChildFragmentManager(),
										CleanDataFragment.this.getString(R.string.Delete),
										CleanDataFragment.this.getString(R.string.Cancel),
										CleanDataFragment.this.getString(
												R.string.This_guide_may_not_be_downloaded_again_using_the_same_code___Are_you_sure_you_want_to_delete_it__),
										955, GuideViewHolder.this.guideCode);
						return false;
					}
				}

				@Override
				public final boolean isSuccess(Object syncResult) {
					// Restarts loader 0 so the list is refetched without the deleted guide, logs
					// the action, and returns false whatever the result.
					CleanDataFragment.this.getLoaderManager()
							.restartLoader(0, (Bundle) null, CleanDataFragment.this);
					Analytics.logUserAction("delete guide");
					return false;
				}

				@Override
				public final Object compute() {
					// Deletes the row's current guide and returns TRUE even when deleteGuideData
					// returned false.
					deleteGuideData(GuideViewHolder.this.guideCode,
							CleanDataFragment.this.getContext());
					return Boolean.TRUE;
				}
			});
		}
	}

	/**
	 * Loads the guide list off the main thread for the dialog.
	 */
	private static final class GuideLoader extends AsyncTaskLoader<ArrayList<Guide>> {
		GuideLoader(Context context) {
			super(context);
		}

		protected final void onStartLoading() {
			super.onStartLoading();
			// forceLoad makes every start fetch again, since nothing is cached here for
			// onStartLoading to deliver.
			this.forceLoad();
		}

		public final ArrayList<Guide> loadInBackground() {
			return this.fetchGuides();
		}

		/**
		 * Reads the selected guide SKU from the database, then asks InAppConfigLoader for the
		 * guides filtered by it and by the app name string. Any exception is handled and null is
		 * returned, which onLoadFinished shows as the empty state.
		 */
		private ArrayList<Guide> fetchGuides() {
			try {
				MtripDao dao = MtripDao.getInstance(this.getContext());
				String guideSku = GuideDataAccess.getSelectedGuideSku(dao);
				ArrayList filteredGuides = InAppConfigLoader
						.loadFilteredGuides(this.getContext(), guideSku,
								this.getContext().getString(R.string.app_name));
				return filteredGuides;
			} catch (Exception ex) {
				AppUtils.handleException(ex, false);
				return null;
			}
		}
	}

	@Override
	public final void onAccepted(int requestId, String tag, Object data) {
		// Only the confirm dialog opened with id 955 by the row task is handled. Its tag carries
		// the guide code, and a null or empty code does nothing.
		if (requestId == 955) {
			final String guideCode = tag;
			if (guideCode == null || guideCode.length() <= 0) {
				return;
			}
			// The delete runs in doInBackground. onPreExecute sends message 95 to the activity,
			// and onPostExecute posts the same id back, shows a Done toast and restarts loader 0.
			// onPostExecute skips all of that when the activity is gone.
			new AsyncTask() {
				protected final void onPostExecute(Object success) {
					Boolean result = (Boolean) success;
					super.onPostExecute(result);
					if (!isActivityGone()) {
						((BaseMtripActivity) getActivity()).postMessage(95);
						GuideUtils.showShortToastById((BaseMtripActivity) getActivity(), R.string.Done);
						getLoaderManager()
								.restartLoader(0, (Bundle) null,
										CleanDataFragment.this);
					}
				}

				protected final void onPreExecute() {
					super.onPreExecute();
					((BaseMtripActivity) getActivity()).sendEmptyMessage(95);
				}

				protected final Object doInBackground(Object[] params) {
					deleteGuideData(guideCode, getContext());

					return Boolean.TRUE;
				}
			}.execute(new Void[0]);
		}
	}

	/**
	 * Other dialog results need no handling here.
	 */
	@Override
	public final void onResult2(int requestId, String tag, Object data) {
	}

	@Override
	public final void onDismissed(int requestId) {
	}
}
