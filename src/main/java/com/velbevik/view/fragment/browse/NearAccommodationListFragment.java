/*
 * Lists points of interest for the near-accommodation screen on top of BaseBrowserListFragment,
 * which holds the shared state used here (adapter, recyclerView, sortField, searchOpen,
 * activityHelper). Rows come from a FallbackPoiQuery, and the freshest cached location is handed
 * to the base class as extra data. Each location fix either reloads the rows, when they are sorted
 * by distance and no search is open, or only redraws them; the saved row selection is then
 * reapplied. The header goes back to the trip or map, the map button opens the accommodation map,
 * and a row tap shows a POI dialog. Rows are grouped under headers labelled from the area or name
 * column.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.FallbackPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.gps.LocationCache;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public final class NearAccommodationListFragment extends BaseBrowserListFragment implements DialogResultHelper.ResultListener {

	@Override
	public CursorProvider createDataSource() {
		return new FallbackPoiQuery();
	}

	@Override
	protected Object getExtraData() {
		// The location comes from the shared LocationCache rather than from lastLocation, so it
		// does not depend on this fragment having received a fix yet.
		return LocationCache.getInstance().getFreshLocation();
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
		super.onLocationResult(requestCode, resultCode, location);
		// The fix is stored before the refresh below, so a reload or redraw already sees the new
		// position.
		lastLocation = location;
		if (adapter != null) {
			// Only a distance sort makes row order depend on position, so only that case
			// requeries. An open search keeps its current rows and is just redrawn.
			if ("distance".equalsIgnoreCase(sortField) && !searchOpen) {
				reloadData();
			} else {
				adapter.notifyDataSetChanged();
			}
			if (recyclerView != null) {
				restoreSelection();
			}
		}
	}

	@Override
	public void onResume() {
		// The saved selection is reapplied each time the screen comes back, before the base class
		// resumes.
		restoreSelection();
		super.onResume();
	}

	@Override
	public boolean isTitleHighlighted() {
		return false;
	}

	@Override
	protected boolean isGuideMode() {
		return false;
	}

	@Override
	public void openAddPoi() {
		AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
	}

	private void restoreSelection() {
		// The saved position defaults to 0. It is applied only when it lies inside the adapter's
		// item count; for example, a saved 5 with 3 items is ignored.
		int selPos = activityHelper.getInt(getSelectionKey(), 0);
		if (recyclerView != null && selPos >= 0 && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > selPos) {
			recyclerView.setSelection(selPos);
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public boolean onAccept() {
		// Both paths return true, so the accept is always consumed here. An open search is only
		// cleared; otherwise state is saved with scroll and the trip or map opens.
		skipSaveScroll = true;
		if (searchOpen) {
			resetSearch(true);
			return true;
		}
		saveState(true);
		AppNavigator.openTripOrMap(getActivity(), true);
		return true;
	}

	@Override
	public String getScreenKey() {
		return GuideBrowserNearAccomodationListActivity.class.getName();
	}

	@Override
	void onHeaderClick(View headerView) {
		headerView.setOnClickListener(new NearAccommodationCloseListener(this));
	}

	@Override
	void onMapClick(View mapBtn) {
		mapBtn.setOnClickListener(new NearAccommodationSettingsListener(this));
	}

	@Override
	SectionedAdapter createAdapter() {
		return new AreaHeaderAdapter();
	}

	@Override
	public void bindSection(int poiId, int catId, String excerpt, int startPos) {
		// Request code 111000 tags this dialog's results. The flag after catId is false here,
		// while the on-my-way list passes true.
		PoiDialogFragment.showPoiWithOption(getChildFragmentManager(), 111000, poiId, subjectId, catId,
		    false, excerpt);
		// While a search is open, the keyboard is hidden through the search field's window token
		// once the dialog is shown.
		if (searchOpen) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView()
			    .findViewById(R.id.searchEditText).getWindowToken(), 0);
		}
	}
	private final class AreaHeaderAdapter extends PoiListAdapter {
		public AreaHeaderAdapter() {
			super(1);
		}

		@Override
		public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
			return new AreaHeaderViewHolder(NearAccommodationListFragment.this.getInflater()
			    .inflate(R.layout.guide_browser_list_activity_row_header, null));
		}

		@Override
		public void bindHeader(RecyclerView.ViewHolder holder, int position) {
			// The label comes from the city-area column when sorting by "cityArea.name", otherwise
			// from the name column. An index of -1 means the column is absent, and the header
			// shows the Others string.
			int labelColumn;
			if ("cityArea.name".equalsIgnoreCase(sortField)) {
				labelColumn = cityAreaIndex;
			} else {
				labelColumn = nameIndex;
			}
			if (labelColumn != -1) {
				Cursor cursor = (Cursor)getItem(position);
				// A null value in the chosen column also falls back to Others.
				String areaName = CommonUtils.valueOrDefault(cursor.getString(labelColumn), getString(R.string.Others));
				((AreaHeaderViewHolder) holder).label.setText(areaName);
			} else {
				((AreaHeaderViewHolder) holder).label.setText(CommonUtils.nullToEmpty(getString(R.string.Others)));
			}
		}
	}

	/**
	 * Holder for a section header; label is the separator's text view, filled in by bindHeader.
	 */
	static final class AreaHeaderViewHolder extends RecyclerView.ViewHolder {
		TextView label;

		public AreaHeaderViewHolder(View convertView) {
			super(convertView);
			this.label = (TextView) convertView.findViewById(R.id.separatorAreaTextView);
		}
	}
}
