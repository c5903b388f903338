/*
 * A base fragment that shows a horizontal bar of subject tabs above a ViewPager with one POI list
 * page per subject. createQuery wires the buttons, loads subjects through the subclass's
 * loadSubjects on an AsyncTask, and then, on the main thread, builds the PoiPagerAdapter, the tab
 * bar and a page listener. The tab click listener and the page listener keep the highlighted tab
 * and the current page in step. dataLoaded is set at the end of a successful load, blocks later
 * createQuery calls, and is reset in onDestroyView. Subclasses supply the subjects, the page
 * fragments, the offline flag and the map action; arguments read in onCreate choose the start
 * subject and page.
 */
package com.velbevik.view.fragment.nearby;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.SearchItem;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.settings.LocationHolder;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.poi.list.base.BasePoiListFragment;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseNearbyFragment extends LocationAwareFragment
		implements BaseMtripFragment.DialogActionListener {

	/**
	 * One instance per tab. It highlights the clicked tab, greys every other tab, scrolls the bar
	 * and moves the pager to that tab's page.
	 */
	private final class SubjectClickListener implements View.OnClickListener {
		private final int subjectId;
		private final int position;

		private SubjectClickListener(int subjectId, int position) {
			this.subjectId = subjectId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// With id -1, highlighting is skipped, but the pager still moves and selectedSubjectId
			// is still stored.
			if (subjectId != -1 && !isActivityUnavailable()) {
				boolean found = false;
				final int c = subjectsContainer.getChildCount();
				for (int i = 0; i < c; i++) {
					View view = subjectsContainer.getChildAt(i);
					if (view instanceof TextView) {
						TextView tv = (TextView) view;

						// Tags are set in populateSubjects: R.string.Subject holds the subject id
						// and hack_tag_sticky holds the tab colour (item.kind).
						boolean selected = ((Integer) tv
								.getTag(R.string.Subject)) == subjectId;

						if (selected) {
							found = true;
						}

						tv
								.setBackgroundColor(selected ? ((Integer) tv
										.getTag(R.string.hack_tag_sticky))
										: AppUtils
												.getColor(getActivity()
														.getApplicationContext(),
														R.color.TGUltraLightGreyColor));
						if (selected) {
							// The scroll x is this tab's width times its index, e.g. i = 2 with a
							// width of 120 px gives 240; margins are not added.
							subjectScrollView.scrollTo(tv.getMeasuredWidth() * i, subjectScrollView.getScrollY());
						}
					}
				}
				// If no tab matched, every tab is already grey, so the first one is highlighted
				// and the bar returns to the start.
				if (!found && c > 0) {
					TextView tv = (TextView) subjectsContainer.getChildAt(0);

					tv.setBackgroundColor((Integer) tv
							.getTag(R.string.hack_tag_sticky));
					subjectScrollView.scrollTo(0, subjectScrollView.getScrollY());

				}
			}
			// false moves the pager without a smooth scroll.
			viewPager.setCurrentItem(position, false);
			selectedSubjectId = subjectId;
		}
	}

	/**
	 * Serves one subject fragment per SearchItem, using the list reference it was given.
	 */
	private final class PoiPagerAdapter extends FragmentStatePagerAdapter {
		final ArrayList<SearchItem> subjects;

		public PoiPagerAdapter(FragmentManager fm, ArrayList<SearchItem> list) {
			super(fm);

			this.subjects = list;
		}

		@Override
		public final Fragment getItem(final int position) {
			// Out-of-range positions get no fragment.
			if (subjects != null && position < subjects.size())
				return createSubjectFragment(subjects.get(position));
			else
				return null;
		}

		@Override
		public final int getCount() {
			return subjects != null ? subjects.size() : 0;
		}

		@Override
		public final int getItemPosition(final Object object) {
			final Object _object = object;
			if (object instanceof BasePoiListFragment) {
				((BasePoiListFragment) _object)
						.onOrientationChanged(slideOffset);
			}
			return super.getItemPosition(_object);
		}

		public final SearchItem getSubject(int index) {
			// Returns null for a missing or empty list, or an index at or past the end.
			return subjects != null && !subjects.isEmpty() && index < subjects.size() ? subjects
					.get(index) : null;
		}
	}

	/**
	 * Null until the first load finishes in onPostExecute.
	 */
	public PoiPagerAdapter pagerAdapter;

	protected boolean dataLoaded = false;

	ViewGroup subjectsContainer;

	HorizontalScrollView subjectScrollView;

	/**
	 * Stays at -1 until the first onOrientationChanged.
	 */
	private float slideOffset = -1f;

	private LayoutInflater layoutInflater;

	/**
	 * Comes from the arguments (default -1) and then follows tab clicks and page selections.
	 */
	protected int selectedSubjectId;

	ViewPager viewPager;

	protected int poiId;

	private boolean hasViewPager;
	
	protected Location location;
	
	/**
	 * Starts true, so isSuspended holds until the pager first reports the idle state.
	 */
	boolean pageScrolling = true;


	@Override
	public boolean onAccept() {
		return false;
	}
	
	/**
	 * The new location is stored unless it equals both this.location and LocationHolder's
	 * lastLocation. For example, if it matches this.location but not the holder, both are still
	 * updated.
	 */
	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
		super.onLocationResult(requestCode, resultCode, location);
		
		if(location != null 
				&& !(MapUtils
						.sameLocation(this.location , location) && MapUtils
						.sameLocation(LocationHolder.getInstance().lastLocation , location) )) {
			LocationHolder.getInstance().location = LocationHolder.getInstance().lastLocation = location;
			this.location = location;
		}
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets createQuery build again for a recreated view.
		dataLoaded = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		location = null;
		layoutInflater = null;
		if(subjectsContainer !=null){
			subjectsContainer.removeAllViews();
		}
		subjectsContainer= null;
		subjectScrollView =null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_near_by_activity, container,
				false);
	}

	/**
	 * Loading starts at once unless a subclass turns isLocationEnabled off and starts createQuery
	 * itself.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isLocationEnabled()) {
			createQuery();
		}
	}

	/**
	 * Returns without doing anything once data is loaded or while there is no view.
	 */
	protected final synchronized void createQuery() {
		if (dataLoaded) {
			return;
		}
		final View view = getView();
		if (view == null) {
			return;
		}
		view.findViewById(R.id.backBtn).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		getView().findViewById(R.id.titleGuideBrowserActivity);

		subjectsContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);
		subjectScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
		final Context appContext = getActivity().getApplicationContext();
		
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);

		View mapBtn = view.findViewById(R.id.mapBtn);
		// The button is hidden but still gets its listener.
		if(AppSession.isMapHidden(appContext)) {
			mapBtn.setVisibility(View.GONE);
		}
		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the map opens, the current page's subject is flagged under its PoiMapView
				// config key; only ids above 0 are flagged.
				if(pagerAdapter != null && viewPager != null && activityHelper!= null) {
					SearchItem subject = pagerAdapter.getSubject(viewPager.getCurrentItem());
					if(subject!= null && subject.id > 0) {
						activityHelper.setBoolean(PoiMapView.confSubjectKey(subject.id), true);
					}
				}
				openMap();
			}
		});
		// doInBackground fetches the subjects off the main thread; onPostExecute builds the UI on
		// the main thread.
		new AsyncTask<Void, Object, ArrayList<SearchItem>>() {
			@Override
			protected final void onPostExecute(ArrayList<SearchItem> list) {
				super.onPostExecute(list);
				// The result is dropped if the activity has gone.
				if (!isActivityUnavailable()) {
					// Null means the load failed. AroundMeFragment also shows a toast; then the
					// parent dialog is dismissed, or the guide activity opens when there is no
					// dialog.
					if (list == null) {
						if(BaseNearbyFragment.this instanceof AroundMeFragment) {
							GuideUtils.showLongToastById(getActivity(), R.string.There_are_no_places_around_your_current_location__);
						}
						if(getParentFragment() instanceof DialogFragment) {
							((DialogFragment)getParentFragment()).dismiss();
						} else {
							AppNavigator.startGuideActivity(getActivity());
						}
						return;
					}
					// The adapter is set before the tabs are built, and both use currentPosition
					// from the arguments as the start page.
					pagerAdapter = new PoiPagerAdapter(getChildFragmentManager(), list);
					viewPager.setAdapter(pagerAdapter);
					initialPosition = currentPosition;
					populateSubjects(list, currentPosition);
					viewPager.setCurrentItem(currentPosition);
					ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
							// lastPage follows the page that the swipe leans toward, e.g. position
							// 2 with offset 0.3 sets lastPage to 3, and offset 0.02 sets it to 2.
							if(position == initialPosition) {
								if(positionOffset > 0.05) {
									if((position +1) != lastPage ) {
										lastPage = position +1;
										return;
									} 
								} else {
									if(position != lastPage) {
										lastPage = position ;
										return;
									}
								}
							} else {
								if(positionOffset > 0.05) {
									if((position +1) != lastPage ) {
										lastPage = position +1;
										return;
									} 
								} else {
									if(position != lastPage) {
										lastPage = position ;
										return;
									}
								}
							}
						}

						@Override
						public void onPageSelected(final int position) {
							// The subject is read from the pager's current item, and the tab
							// highlighting follows the same steps as SubjectClickListener.
							SearchItem subject = pagerAdapter.getSubject(viewPager.getCurrentItem());
							if(subject !=null) {
								int subjectId = subject.id; 
								if(subjectId != -1 && !isActivityUnavailable()) {
									boolean found = false;
									final int c = subjectsContainer.getChildCount();
									for (int i = 0; i < c; i++) {
										View view = subjectsContainer.getChildAt(i);
										if (view instanceof TextView) {
											TextView tv = (TextView) view;
											
											boolean selected = ((Integer) tv.getTag(R.string.Subject)) == subjectId;
											if (selected) {
												found = true;
											}
											tv.setBackgroundColor(selected ? ((Integer) tv.getTag(R.string.hack_tag_sticky)) : AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));
											
											if (selected){ subjectScrollView.scrollTo(tv.getMeasuredWidth() * i, subjectScrollView.getScrollY()); }
										}
									}
									if (!found && c > 0) {
										TextView tv = (TextView) subjectsContainer.getChildAt(0);
										tv.setBackgroundColor((Integer) tv.getTag(R.string.hack_tag_sticky));
										subjectScrollView.scrollTo(0, subjectScrollView.getScrollY());
										
									}
								}
								selectedSubjectId = subjectId;
							}
							// Updated even when no subject exists for the page.
							currentPosition = position;
						}

						
						@Override
						public void onPageScrollStateChanged(final int state) {
							new StringBuilder().append(state).append("  <state ");
							AppUtils.isDebuggable();
							// Only the idle state clears the flag; dragging and settling both set
							// it.
							pageScrolling = state == ViewPager.SCROLL_STATE_IDLE ? false : true;
						}
					};

					viewPager.removeOnPageChangeListener(onPageChangeListener);
					viewPager.addOnPageChangeListener(onPageChangeListener);
					if (isActivityUnavailable()) {
						return;
					}
					// Set last, after the listener is attached, and skipped if the activity went
					// away meanwhile.
					dataLoaded = true;
				}
			}
			// Any exception from loadSubjects is logged and gives null, which onPostExecute treats
			// as a failed load.
			private ArrayList<SearchItem> fetchSubjects() {
				new EmptyHolder();
				try { 
					canLoadData();
					return loadSubjects();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}

			@Override
			protected ArrayList<SearchItem> doInBackground(final Void... params) {
				return fetchSubjects();
			}
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);

				if(values == null || values.length<2 || values[0] == null) {
					return;
				}

				try {
					int code = Integer.valueOf(values[0].toString());
				} catch(Exception e){
					AppUtils.logException(e, false);
				}
			}
		}.execute();
	}

	/**
	 * A hook that returns true by default.
	 */
	protected boolean canLoadData() {
		return true;
	}

	/**
	 * Rebuilds the tab bar from scratch. The result is false only when there is no container or no
	 * activity, and true otherwise, even if some tabs failed.
	 */
	protected final boolean populateSubjects(ArrayList<SearchItem> list,
			final int currentPosition) {
		new EmptyHolder();
		try {
			if (subjectsContainer == null || isActivityUnavailable()) {
				return false;
			}
			subjectsContainer.removeAllViews();
			// A 10 dp margin on each side, converted to pixels for this display.
			final int padding = AppUtils.dpToPx(10, getResources().getDisplayMetrics());
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(padding, padding, padding, padding);
			if (list != null) {
				// The loop stops if the activity goes away mid-build, and a failing item is logged
				// and skipped.
				for (int i = 0; i < list.size() &&!isActivityUnavailable(); i++) {
					try {
						SearchItem item = list.get(i);
						final int subjectId = item.id;
						String title = item.label;
						if(layoutInflater == null) {
							layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						}
						final TextView titleTextView = (TextView) layoutInflater.inflate(R.layout.guide_browser_around_subject, subjectsContainer, false);
						titleTextView.setTextColor(Color.WHITE);
						titleTextView
						.setText(CommonUtils.isBlank(title) ? CharConstants.SYMBOL_CHAR : title);
						
						// Only the tab at currentPosition gets its own colour, and only once the
						// pager exists; the others start grey.
						titleTextView.setBackgroundColor(viewPager!=null && i == currentPosition ? item.kind : AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));	
						// The view id comes from item.offset, which AroundMeFragment fills with
						// the row position.
						titleTextView.setId(item.offset);
						// The view tag is this key lowercased in the default locale, e.g. subject
						// 42 gives "conf_subject_42".
						final String confSubjectKey = "CONF_SUBJECT_".concat(String
								.valueOf(subjectId));
						titleTextView
								.setOnClickListener(new SubjectClickListener(subjectId, i));
						titleTextView
								.setTag(confSubjectKey.toLowerCase(Locale
										.getDefault()));

						titleTextView.setTag(R.string.Subject,subjectId);

						titleTextView.setTag(R.string.hack_tag_sticky, item.kind);
						subjectsContainer.addView(titleTextView, lp);
					} catch (Exception e) { AppUtils.logException(e, false); }
				}
			}
		} catch (Throwable ignored) {
			// a failure while building the subject bar is not reported
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			// The keys match those put by the dialogs' showDialog methods. If a key is missing,
			// the defaults are 0 for poiId and currentPosition and -1 for the subject.
			poiId = args.getInt("ID_POI_KEY");
			selectedSubjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
			currentPosition = args.getInt("CURRENT_POSITION_POI", 0);
			hasViewPager= args.getBoolean("KY_HAS_VIEW_PAGER");
		}
	}

	/**
	 * Stores the offset, and then notifyDataSetChanged makes getItemPosition pass it to each page;
	 * pagerAdapter must already be set.
	 */
	@Override
	public void onOrientationChanged(float slideOffset) {
		this.slideOffset = slideOffset;
		pagerAdapter.notifyDataSetChanged();
	}

	abstract BasePoiListFragment createSubjectFragment(final SearchItem item);

	protected abstract ArrayList<SearchItem> loadSubjects();

	public abstract boolean isOffline();
	
	public boolean isLocationEnabled() {
		return true;
	}
	
	/**
	 * Work goes on only when offline, loaded, located and with the pager idle; any other state
	 * counts as suspended.
	 */
	@Override
	public final boolean isSuspended() {
		return !isOffline() || pagerAdapter == null || !dataLoaded || location == null || pageScrolling;
	}

	/**
	 * Starts from the arguments and is updated on each page selection.
	 */
	int currentPosition;
	
	int initialPosition;
	
	int lastPage;
	
	protected abstract void openMap();
}
