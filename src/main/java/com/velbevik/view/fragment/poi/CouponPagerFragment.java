/*
 * Shows a swipeable pager of POI pages. The pages come from a cursor that a background task builds
 * from the subject, the sort order, the date range and a filter, read from arguments and stored
 * values. onViewCreated binds the back, favourite and share buttons, starts that task, and in
 * onPostExecute installs a CouponPagerAdapter that creates one PoiFragment per cursor row. The
 * page-change listener, the share and favourite handlers, permission results and activity results
 * all act on the fragment at the pager's current item, found through currentPageFragment. The key
 * methods build storage keys from the subject class name and the session's app name.
 */
package com.velbevik.view.fragment.poi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.DataLoader;
import com.velbevik.share.ShareHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.adapter.CursorFragmentPagerAdapter;
import com.velbevik.view.component.AsyncTaskBase;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.FacebookShareFragment;

import java.util.Date;

/**
 * Subclasses choose the class whose name goes into every storage key and the CursorProvider that
 * runs the query.
 */
public abstract class CouponPagerFragment extends FacebookShareFragment
implements View.OnClickListener, BaseMtripFragment.DialogActionListener, PoiFragment.Listener, LabelSource{
	/**
	 * Set in onCreate from the mode_poi_dialog argument, or 0 when absent.
	 */
	protected int poiDialogMode;
	/**
	 * Set from the SUBJECT_ID_MTRIP_1 argument; -1 means no subject, and initSubject then clears
	 * stored keys and opens the guide activity.
	 */
	protected int subjectId = -1;

	/**
	 * poiId, sharePoiId and mPoiId are copied from arguments in onCreate and stay 0 when the key
	 * is absent.
	 */
	protected int poiId;
	protected int sharePoiId;
	protected int mPoiId;

	/**
	 * Filled by initSubject from LocationCache only while still null.
	 */
	protected Location location;

	/**
	 * Poi position
	 */
	protected int currentPosition = 0;
	/**
	 * From the KY_MAP_MODE argument; false when absent.
	 */
	protected boolean mapMode;
	
	
	
	private View waitingView;
	private View shareButton;
	private TextView favoriteButton;
	private CouponPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * currentPage and settledPage both start at currentPosition once the adapter is set. After
	 * that, onPageScrolled moves settledPage to whichever page is more than 5% scrolled into view.
	 */
	private int currentPage;
	private int settledPage;
	
	/**
	 * State sets in the order pressed, not enabled and default; the last, empty set matches any
	 * state. The field is cleared in onDestroy.
	 */
	int[][] colorStates = new int[][]{
		    new int[]{ android.R.attr.state_pressed},
		    new int[]{ -android.R.attr.state_enabled},
		    new int[]{}};
	/**
	 * Starts true, so shareContent does nothing until the first cursor is shown. onPostExecute
	 * clears it, and afterwards it is true whenever the pager is not idle.
	 */
	private boolean isScrolling = true;
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public final void onPageSelected(final int position) {
			
			// The favourite and share buttons both follow the newly selected page. Both need that
			// page's POI to be loaded, so nothing changes for a page whose fragment or POI is
			// still missing.
			PoiFragment frg = getFragmentAt(position);
			if (frg != null) {
				showFavorite(frg);
				if (null != shareButton) {
					final Poi poi = frg.poi;
					if (poi != null) {
						final int shid = poi.poiId;
						boolean hasPic = !CommonUtils.isBlank(poi.picture);
						// Share is offered only when the POI has a non-blank picture, because the
						// share button sends that picture.
						shareButton.setVisibility(hasPic?View.VISIBLE:View.GONE);
					// For POIs with a positive mtripId, Poi.showPoiView runs off the main thread
					// with the database and activity. Any exception is logged and otherwise
					// ignored.
					if (poi != null && poi.mtripId > 0) {
							class LoadFrag extends AsyncTaskBase<Void, Void> {

								@Override
								protected final Void runInBackground() {
									try {
										MtripDao db = getDatabase();
										BaseMtripActivity activity = (BaseMtripActivity) getActivity();
										Poi.showPoiView(db, shid, activity);

									} catch (Exception e) {
										AppUtils.logException(e, false);
									}

									
									return null;
								}

							}

							LoadFrag task = new LoadFrag();
							task.start();
						}
					}
				}
			}
			// Runs even when no fragment exists yet at the selected position.
			pager.forceLayout();
			pager.postInvalidate();
		}

		
		@Override
		public void onPageScrolled(final int position, final float positionOffset,int positionOffsetPixels) {

			// Example: while on page 2, an offset of 0.3 sets settledPage to 3, while an offset of
			// 0.02 keeps it at 2. Offsets up to 0.05 count as not moved.
			if (position == currentPage) {
				if (positionOffset > 0.05) {
					final int nextPos = position + 1;
					if (nextPos != settledPage) {
						settledPage = nextPos;
					}

				} else {
					if (position != settledPage) {
						settledPage = position;
					}
				}
			} else {

				if (positionOffset > 0.05) {

					final int nextPos = position + 1;
					if (nextPos != settledPage) {
						settledPage = nextPos;
					}
				} else {
					if (position != settledPage) {
						settledPage = position;
					}
				}
			}

		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			new StringBuilder().append(state).append("  <state ");
			AppUtils.debug();
			// Dragging and settling both count as scrolling; only the idle state lets shareContent
			// act.
			isScrolling = state!=ViewPager.SCROLL_STATE_IDLE;
		}
	};
	
	@Override
	public final String subtitle() {
		// Scoped by subject class name and app name. For example, subject class a.B and app name X
		// give KY_CURRENT_SUBJECT_a.B_X.
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "KY_CURRENT_SUBJECT_" + clName+"_"+sessionId;
	}
	
	/**
	 * Like the other keys here, this one omits subjectId, so all subjects of one class share the
	 * value.
	 */
	public String getSearchOpenKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "is_search_open_"+clName+"_"+sessionId;
	}
	
	public String getMessKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "mess_"+clName+"_"+sessionId;
		
	}
	
	
	/**
	 * The date and sort-option keys also include subjectId, so subjects 5 and 6 of the same class
	 * keep separate start dates, end dates and sort choices.
	 */
	public String getStartDateKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "optComp_new_startdate_"+clName+"_"+subjectId+"_"+sessionId;
	}
	public String getEndDateKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "optComp_new_enddate_"+clName+"_"+subjectId+"_"+sessionId;
	}
	
	public String getOptCompKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "optComp_new_"+clName+"_"+subjectId+"_" + sessionId;
	}
	
	public String getCurrentSelectionKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "current_selection_"+clName+"_"+sessionId;
	}

	public String getPoiIdKey() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "id_poi_key_of_br_"+clName+"_"+sessionId;
	}
	
	
	/**
	 * Its getName() is part of every key built in this class.
	 */
	protected abstract Class<?> getSubjectClass();
	
	
	@Override
	public String description() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "CURRENT_POSITION_POI"+"_"+clName+"_"+sessionId;
	}
	
	@Override
	public String title() {
		String clName = getSubjectClass().getName();
		AppSession.getInstance(this.getActivity().getApplicationContext());
		String sessionId = AppSession.getAppName();
		return "current_municipality_key_"+clName+"_"+subjectId+"_"+sessionId;
	}
	
	@Override
	public String shortTitle() {
		return null;
	}
	
	
	/**
	 * Called from the load task's background thread. With no subject it removes this class's
	 * stored keys and opens the guide activity. Exceptions are logged and swallowed, so the caller
	 * continues in every case.
	 */
	protected final void initSubject() {
		try {
			if (location == null) {
				location = LocationCache.getInstance().getFreshLocation();
			}

			if (subjectId == -1) {
				AppUtils.debug();
				activityHelper.removeKeys(subtitle(),getSearchOpenKey(),getMessKey(), subtitle(), description(),getPoiIdKey(), getCurrentSelectionKey());
				
				AppNavigator.startGuideActivity((Context) getActivity());
				return;
			}

		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

	}
	
	
	/**
	 * The first column of each row it returns must be an int, because the adapter passes it to
	 * PoiFragment.newInstance.
	 */
	public abstract CursorProvider getDataService();
	
	
	/**
	 * Each page's fragment is built from the cursor row at that page, using only the row's first
	 * column.
	 */
	private static final class CouponPagerAdapter extends CursorFragmentPagerAdapter {

		public CouponPagerAdapter(FragmentManager fm, Cursor cursor) {
			super(fm, cursor);
		}

		@Override
		public final synchronized Fragment createFragment(Cursor c) {
			return PoiFragment.newInstance(c.getInt(0));
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// 9090 is the request code that onClick passes to requestWriteStoragePermission. On grant,
		// the picture of the current page's POI is shared; other request codes go to the
		// superclass.
		if (requestCode == 9090) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null && grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				// If the page or its POI is gone by the time the grant arrives, the share is
				// dropped silently.
				PoiFragment frg = currentPageFragment();
				if (frg == null) {
					return;
				}
				Poi poi = frg.getPoi();
				if (poi == null) {
					return;
				}
				ShareHelper.sharePicture((BaseMtripActivity) getActivity(),
						poi.picture);
			} else {
				// When the request is denied or cancelled, a dialog asks the user to turn on
				// storage permission in settings.
				AppNavigator.showOkDialog(getChildFragmentManager(),
						getString(R.string.Cancel),
						getString(R.string.Settings),
						getString(
								R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
								getString(R.string.app_icone_name)),
						1447, null);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Returns null before the cursor loads and after onDestroy, because pagerAdapter is null then;
	 * every caller checks for null.
	 */
	public final synchronized PoiFragment getFragmentAt(final int position) {
		if (pagerAdapter == null) {
			return null;
		}
		return (PoiFragment) pagerAdapter.getFragment(position);
	}

	/**
	 * A page's POI is loaded, its page became the current one or the button's own click toggled
	 * it: the favourite button shows the state of the current page's POI (hidden until that POI
	 * is loaded).
	 */
	final void showFavorite(PoiFragment page) {
		// Pages other than the current one are ignored, so a background page that finishes loading
		// cannot overwrite the button.
		if (favoriteButton != null && page != null && page == currentPageFragment()) {
			favoriteButton.setVisibility(page.poi != null ? View.VISIBLE : View.GONE);
			favoriteButton.setText(page.poi != null && page.poi.favorite ? " . " : " , ");
		}
	}

	/**
	 * Null once the view is destroyed, before the first load, or when no fragment exists at the
	 * current item.
	 */
	private synchronized PoiFragment currentPageFragment() {

		if (pager == null) {
			return null;
		}

		int cp = pager.getCurrentItem();
		return getFragmentAt(cp);

	}


	@Override
	public final boolean isFacebookEnabled() {
		return true;
	}
	
	@Override
	protected final void shareContent(int requestCode) {
		// Returns early while the pager moves or before the first load, so the share targets the
		// page the user has settled on.
		if (isActivityUnavailable() || isScrolling) {
			return;
		}
		PoiFragment frg = currentPageFragment();
		if (frg != null) {
			frg.share(requestCode);
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.shareFacebookBtn: {
				// 302 is the request code handed to shareWithLogin for the Facebook button.
				shareWithLogin(302);
				break;
			}
	
			case R.id.shareBtn2:
				PoiFragment frg = currentPageFragment();
				if (frg == null) {
					return;
				}
				Poi poi = frg.getPoi();
				if (poi == null) {
					return;
				}

				// The returned code picks the path: 1140 returns without sharing, 1149 shows the
				// storage-settings dialog, and any other value shares the picture at once.
				int checkResult = requestWriteStoragePermission(9090);
				if (checkResult == 1140) {
					return;
				} else if (checkResult == 1149) {
					AppNavigator.showOkDialog(
							getChildFragmentManager(),
							getString(R.string.Cancel),
							getString(R.string.Settings),
							getString(
									R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
									getString(R.string.app_icone_name)),
							1447,null);

					return;
				}

				ShareHelper.sharePicture((BaseMtripActivity) getActivity(),
						poi.picture);
				break;
			case R.id.favoriteBtn:
				PoiFragment frg2 = currentPageFragment();
				if (frg2 == null) {
					return;
				}
				final Poi poi2 = frg2.getPoi();
				if (poi2 == null) {
					return;
				}

				// Flips the favourite flag in the database off the main thread. poi2 changes only
				// when Poi.updateFavorite reports success, so a failed write leaves the shown
				// state as it was.
				class UpdateFav extends AsyncTask<Void, Void, Void> {

					@Override
					protected final Void doInBackground(Void... params) {
						try {
							
							boolean prevFav = poi2.favorite;
							boolean newFav = !prevFav;
							MtripDao db = getDatabase();
							final boolean result = Poi.updateFavorite(db, newFav,poi2.poiId);
							if (result) {

								poi2.favorite = newFav;
							}
							
						} catch (Exception e) {
							AppUtils.logException(e, false);
						}

						return null;
					}

					@Override
					protected final void onPreExecute() {
						super.onPreExecute();
						// The button stays disabled until onPostExecute, so a second click cannot
						// start another toggle of the same POI meanwhile.
						favoriteButton.setEnabled(false);

					}

					@Override
					protected final void onPostExecute(final Void result) {
						super.onPostExecute(result);
						if (isActivityUnavailable()) {
							return;
						}

						try {
							showFavorite(frg2);
							// An add event is sent only when the POI has just become a favourite
							// and has a positive mtripId; removals send nothing.
							if (poi2.favorite && poi2.mtripId > 0) {
								BaseMtripActivity ac = (BaseMtripActivity) getActivity();
								ac.sendEvent("Favorites", "add", poi2.name, false, true);
								
							}

						} catch (Exception ex) {
							AppUtils.logException(ex, false);
						} finally {
							// Re-enabled in finally so an exception while refreshing cannot leave
							// the button disabled; the null check covers a view torn down in the
							// meantime.
							if (favoriteButton != null) {
								favoriteButton.setEnabled(true);
							}
						}

					}

				}
				UpdateFav runnable = new UpdateFav();
				
				runnable.execute();

				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// The superclass handles the result first, then the current page gets it; any
			// exception is logged.
			PoiFragment frg = currentPageFragment();
			if (frg != null) {
				frg.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

	}

	@Override
	public void onDestroy() {
		// Releases the adapter and drops view and listener references. From here on, getFragmentAt
		// and currentPageFragment return null.
		super.onDestroy();

		if (pagerAdapter != null) {
			pagerAdapter.release();
			pagerAdapter = null;
		}


		if(null!=pager){
			CouponPagerAdapter pa = (CouponPagerAdapter) pager.getAdapter();
			if(null!=pa){
				pa.release();
			}
		}
		pager = null;
		waitingView = null;
		shareButton = null;
		favoriteButton = null;

		pageChangeListener = null;
		shareButton = null;

		colorStates = null;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Analytics.logActivityView("Browser-coupon");
	}

	@Override
	public final void onSettingsReturned() {
		super.onSettingsReturned();
		// Coming back from settings reloads the data through DataLoader.
		DataLoader.reload((BaseMtripActivity) getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, every field keeps its initial value, so subjectId stays -1.
		Bundle args = getArguments();
		if (args != null) {
			poiDialogMode = args.getInt("mode_poi_dialog",
					0);
			subjectId = args.getInt("SUBJECT_ID_MTRIP_1",
					-1);
			currentPosition = args.getInt("CURRENT_POSITION_POI",
					0);

			mapMode = args.getBoolean("KY_MAP_MODE");
			poiId = args.getInt("ID_POI_KEY");
			sharePoiId = args.getInt("ID_SHARE_POI");
			

			mPoiId = args.getInt("ID_M_POI_KEY");
		}

	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The spinner is hidden whenever the fragment stops or its view goes away, so it cannot
		// show again on return while no load is running.
		View waitingView = this.waitingView;
		if (waitingView != null) {
			waitingView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		View waitingView = this.waitingView;
		if (waitingView != null) {
			waitingView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void dismissOrFinish() {
		if(getParentFragment() instanceof DialogFragment){ 
			((DialogFragment)getParentFragment()).dismiss();
		}else{
			BaseMtripActivity ac = (BaseMtripActivity) getActivity();	
			ac.handleBackButton();
		}
		
	}


	/**
	 * Back pressed while the pager is shown: the pager keeps no state of its own to unwind, so
	 * the press is left to the host, which closes the dialog or screen.
	 */
	@Override
	public boolean onAccept() {
		return false;
	}

	@Override
	public boolean onReject() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_html_poi_coupon_pager_activity,
				container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// The buttons and the pager are looked up before the load task starts, because
		// onPostExecute sets the adapter on pager.
		super.onViewCreated(view, savedInstanceState);
		
		View backButton = view.findViewById(R.id.backBtn);
		backButton.setOnClickListener( new BackClickListener(this));

		favoriteButton = (TextView) view.findViewById(R.id.favoriteBtn);
		if (null != favoriteButton) {
			// Hidden until showFavorite finds a loaded POI on the current page.
			favoriteButton.setVisibility(View.GONE);
			favoriteButton.setOnClickListener(this);
		}
		waitingView = view.findViewById(R.id.waitingV);
		if (waitingView != null) {
			waitingView.setVisibility(View.VISIBLE);
		}
		pager = (ViewPager) view.findViewById(R.id.pager);

		shareButton = view.findViewById(R.id.shareBtn2);
		shareButton.setOnClickListener(this);
	
		
		
			// Builds the cursor off the main thread. onPostExecute then replaces the adapter and
			// restores the starting page.
			new AsyncTask<Void, Void, Cursor>() {

			final String NAME = getClass().getName();
			final EmptyHolder holder = new EmptyHolder(); 
			
			@Override
			protected final Cursor doInBackground(Void... params) {

				
				try {
					// If subjectId is still -1 after this, findById runs with -1, and any
					// resulting exception is logged while the task returns null.
					initSubject();
					Trip definedOption = Trip.getMainTrip(getDatabase());



					CityAreaModel subject = CityAreaModel.findById(getDatabase(),subjectId);
					
					boolean showDatePicker = subject.showsDatePicker();
					
					
					String orderCriteria;
					try {
						
						// The sort field is, in order, the KEY_FILTER argument, the value stored
						// under getOptCompKey, or GuideUtils's choice from whether the main trip
						// has dates and the subject shows a date picker.
						String saved = GuideUtils.getSortField(definedOption.hasDates(), showDatePicker);
						orderCriteria = getArguments().getString("KEY_FILTER", activityHelper.getString(getOptCompKey(), saved));
	
					} catch (IllegalArgumentException e) {
						AppUtils.logException(e, false);

						// On IllegalArgumentException, subjects with a date picker sort by
						// trip_dates and the rest by the default sort field.
						orderCriteria = (showDatePicker) ? "trip_dates"
								: GuideUtils.getDefaultSortField();
					}
	
					Date start = null;
					Date end = null;
	
					// Dates are resolved only for date-based sorts. Stored times default to -1
					// when nothing is saved, and GuideUtils.getDateRange combines them with the
					// main trip to give start and end.
					if ("trip_dates".equalsIgnoreCase(orderCriteria)
							|| "ac_date".equalsIgnoreCase(orderCriteria)) {
	
						long stTime = activityHelper.getLong(getStartDateKey(),-1l);
						long enTime = activityHelper.getLong(getEndDateKey(),-1l);
	
						Date[] dates = GuideUtils.getDateRange(stTime,enTime,definedOption);
						start = dates[0];
						end = dates[1];
					}
					// The filter text is the mess argument, else the value stored under
					// getMessKey, else empty.
					String messk = getArguments().getString("mess", activityHelper.getString(getMessKey(), ""));
					CursorProvider service = getDataService();
					Cursor cur = service.query(
							null,
							subjectId,
							orderCriteria,
							start,
							end,
							getDatabase(),
							0,
							messk,
							definedOption.dbId, 
							null,
							-1,
							activityHelper.getString(title(), ""),
							CityAreaModel.loadCityInfo(getDatabase(), subjectId),
							-1,
							false);
				
					// Any exception below is logged and the task returns null.
					return AppUtils.wrapCursor(cur);

				} catch (Exception e) {
					AppUtils.logException(e, false);

				}

				return null;
			}

			@Override
			protected final void onPreExecute() {
				if (waitingView != null) {
					waitingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected final void onPostExecute(final Cursor result) {
				if (isActivityUnavailable()) {
					return;
				}
				// A null cursor hides the spinner and leaves the pager with its previous adapter,
				// or with none on the first load.
				if (result == null) {
					if (waitingView != null) {
						waitingView.setVisibility(View.GONE);
					}
					return;
				}

				

				// Any earlier adapter is released before the new one takes the result cursor.
				if (pagerAdapter != null) {
					pagerAdapter.release();
				}
				pagerAdapter = new CouponPagerAdapter(getChildFragmentManager(), result);

				
				
				

				pager.setAdapter(pagerAdapter);
				// The page given by CURRENT_POSITION_POI becomes current, and both scroll trackers
				// start there.
				pager.setCurrentItem(currentPosition);
				
				
				currentPage = currentPosition;
				settledPage = currentPosition;

				if (waitingView != null) {
					waitingView.setVisibility(View.GONE);
				}

				// From here on, shareContent may act, since pages exist.
				isScrolling = false;
				LocationCache locationCache = LocationCache.getInstance();
				locationCache.getFreshLocation();

			}

		}.execute();
		
			// Removing first ensures the listener is registered at most once on this pager.
			pager.removeOnPageChangeListener(pageChangeListener);
		pager.addOnPageChangeListener(pageChangeListener);
	}

}
