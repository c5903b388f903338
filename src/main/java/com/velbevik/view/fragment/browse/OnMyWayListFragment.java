/*
 * Lists nearby points of interest for the on-my-way screen on top of BaseBrowserListFragment. The
 * data source is built from lastLocation. Each location fix updates lastLocation, then reloads the
 * list (distance sort, no open search) or only redraws it. The header returns to the trip or map,
 * the map button is made visible and opens the on-my-way map, and a row tap shows a POI dialog.
 * Unlike the near-accommodation list, saveState here stores only the search flag and text, or
 * clears them together with the title keys.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.NearbyPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public final class OnMyWayListFragment extends BaseBrowserListFragment implements DialogResultHelper.ResultListener {

	@Override
	protected boolean isGuideMode() {
		return false;
	}

	@Override
	public boolean isTitleHighlighted() {
		return false;
	}

	@Override
	public CursorProvider createDataSource() {
		// The query takes lastLocation as it is when the source is created. Because
		// onLocationResult updates it first, a reload after a fix uses the new position.
		return new NearbyPoiQuery(lastLocation);
	}

	@Override
	public void openAddPoi() {
		AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
		super.onLocationResult(requestCode, resultCode, location);
		lastLocation = location;
		if (adapter != null) {
			if ("distance".equalsIgnoreCase(sortField) && !searchOpen) {
				reloadData();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String getScreenKey() {
		return GuideBrowserOnMyWayListActivity.class.getName();
	}

	@Override
	void onHeaderClick(View headerView) {
		headerView.setOnClickListener(new OnMyWayCloseListener(this));
	}

	@Override
	void onMapClick(View mapBtn) {
		mapBtn.setVisibility(View.VISIBLE);
		mapBtn.setOnClickListener(new OnMyWaySettingsListener(this));
	}

	@Override
	SectionedAdapter createAdapter() {
		return new PoiListAdapter(1);
	}

	@Override
	public boolean onAccept() {
		// The saved selection is dropped first, so it is gone even when the accept only closes the
		// search.
		activityHelper.removeKey(getSelectionKey());
		skipSaveScroll = true;
		if (searchOpen) {
			resetSearch(true);
			return true;
		}
		// Both title keys are removed before leaving for the trip or map. Both paths return true.
		activityHelper.removeKeys(new String[]{shortTitle(), title()});
		AppNavigator.openTripOrMap(getActivity(), true);
		return true;
	}

	@Override
	public void bindSection(int poiId, int catId, String excerpt, int startPos) {
		// Request code 71000 tags results from this screen's POI dialog.
		PoiDialogFragment.showPoiWithOption(getChildFragmentManager(), 71000, poiId, subjectId, catId, true,
		    excerpt);
		if (searchOpen) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView()
			    .findViewById(R.id.searchEditText).getWindowToken(), 0);
		}
	}

	@Override
	protected void saveState(boolean saveScroll) {
		// With saveScroll true, the search-open flag and search text are stored. With false, those
		// two keys and both title keys are removed.
		if (saveScroll) {
			activityHelper.setBoolean(getSearchOpenKey(), searchOpen);
			activityHelper.setSecureString2(getMessageKey(), searchText);
		} else {
			activityHelper.removeKeys(getSearchOpenKey(), getMessageKey(), shortTitle(), title());
		}
	}
}
