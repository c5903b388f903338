/*
 * Hosts the search screen: a ViewPager of search pages with two toggle buttons that mirror the
 * selected page. Page 0 is PoiSearchFragment and page 1 is SearchStreetFragment; both get the
 * query taken from the host's SearchCallbacks when the view is created. When online at creation,
 * the pager holds only the place page and the page selector is hidden. The chosen page is stored
 * as a boolean through activityHelper and restored on the next creation. Selecting a page notifies
 * the adapter, whose getItemPosition refreshes each page that implements SearchRefreshListener.
 */
package com.velbevik.view.fragment.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.component.ToggleGroup;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.skobbler.ngx.search.SKSearchResult;

public class SearchFragment extends BaseMtripFragment {

	ViewPager viewPager;
	private String searchQuery;

	private ToggleGroup toggleButtons;
	/** Whether the device was online when the view was made; the pager's page count follows it. */
	private boolean onlineAtCreation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.search_fragment, container, false);
		onlineAtCreation = isInternetConnected();
		// Online means one page, so the page selector is hidden to match.
		if(onlineAtCreation) {
			v.findViewById(R.id.selector).setVisibility(View.GONE);
		}
		// The query is read once here; every page made later by the adapter starts from this
		// value.
		searchQuery = getSearchListener().getQuery();
		// create toggles:
		toggleButtons = new ToggleGroup(
				(ToggleButton) v.findViewById(R.id.firstTB), 
				(ToggleButton) v.findViewById(R.id.secondTB));
		// Locate the ViewPager
		viewPager = (ViewPager) v.findViewById(R.id.poinOfInterestVP);
		SearchPagerAdapter adapter = new SearchPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Notifying makes the pager call getItemPosition for its pages, which refreshes
				// them and returns focus to the place search field.
				viewPager.getAdapter().notifyDataSetChanged();
				toggleButtons.setFirstChecked(position == 0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		viewPager.removeOnPageChangeListener(pageListener);
		viewPager.addOnPageChangeListener(pageListener);
		// determine current page:
		final boolean bPoiPage = activityHelper.getBoolean("KY_IS_POI_SEARCH", true);
		// With no stored choice, the place page is shown.
		toggleButtons.setFirstChecked(bPoiPage);
		viewPager.setCurrentItem(bPoiPage? 0 : 1);
		// set listeners to toggles:
		toggleButtons.setFirstListener(new PoiToggleListener(this));
		toggleButtons.setSecondListener(new StreetToggleListener(this));
		
		return v; 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private final class SearchPagerAdapter extends FragmentPagerAdapter {

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 1 falls back to the place page.
			switch (position) {
			case 0:
				return PoiSearchFragment.newInstance(searchQuery);
			case 1:
				return SearchStreetFragment.newInstance(searchQuery);
				
			default:
				return PoiSearchFragment.newInstance(searchQuery);
			}
		}

		@Override
		public int getCount() {
			// One page (place search) when connected as the view was made, two when not; a later
			// change of connectivity must not change the count the pager holds.
			if(onlineAtCreation) {
				return 1;
			} else {
				return 2;
			}
		}

		// refresh the page before handing its position back
		@Override
		public int getItemPosition(Object object) {
			if(object != null && object instanceof SearchRefreshListener) {
				((SearchRefreshListener) object).refresh();
			}
			// The base implementation reports the page as unchanged, so the pager keeps its
			// fragments and does not recreate them.
			return super.getItemPosition(object);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		searchQuery = null;
		toggleButtons = null;
		viewPager = null;
	}

	/**
	 * Called from the toggle listeners. It stores the choice so that the next creation opens the
	 * same page.
	 */
	static boolean showPoiPage(final SearchFragment fragment) {
		fragment.viewPager.setCurrentItem(0);
		fragment.activityHelper.setBoolean("KY_IS_POI_SEARCH", true);
		return true;
	}

	/**
	 * Stores false so the next creation opens the street page.
	 */
	static boolean showStreetPage(final SearchFragment fragment) {
		fragment.viewPager.setCurrentItem(1);
		fragment.activityHelper.setBoolean("KY_IS_POI_SEARCH", false);
		return true;
	}
	
	/**
	 * Pages implement this so the pager adapter can refresh them whenever the data set changes.
	 */
	public interface SearchRefreshListener {

		void refresh();
		
	}
	
	/**
	 * Implemented by the host that this fragment and its pages report to; the place list sends
	 * taps through onSearchFilterChanged.
	 */
	public interface SearchCallbacks {
		void onSearchFilterChanged(int tabId, int position, int mtripPoiId, String query);
		void onResultSelected(final SKSearchResult result, final String query);

		String getQuery();
		
	}
	
	/**
	 * Lets outside code trigger the same page refresh that a page change does.
	 */
	public void refreshPages() {
		viewPager.getAdapter().notifyDataSetChanged();
	}
}
