/*
 * Builds the guide home screen. It has a header image, a list of guide items that does not scroll
 * by itself inside a nested scroll view, a row of buttons and, when enabled, a city area selector.
 * Loader 0 queries the guide items through CityAreaModel in the background, and onLoadFinished
 * wraps the cursor in a new GuideAdapter; the geofence, sync, title and place-saved events, plus
 * the geofence cell, restart that loader through reloadData. onPause saves the scroll offset under
 * KY_KEY_SCROLL_STATE; it is restored once after the next non-empty load and then removed. Button
 * clicks go to navigation helpers or permission checks, and a QR scan result opens a point of
 * interest or a web page.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.IntroVideoModel;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.NestedScrollViewParallaxAnim;
import com.velbevik.view.component.OnClickWhenDisableLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.datepicker.TitleEditor;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.CategoryDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.fragment.subject.SubjectPickerDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.syncdialog.ContentSyncFragment;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.guide.tasks.LoadInfoTask;
import com.velbevik.view.guide.tasks.ToggleTask;

public class GuideActivityFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, TitleEditor.TitleEditListener, SubjectCategoryDialog.CategorySelectionListener,
		CategoryDialog.OnCategoryChosenListener, AddPlaceFragment.AddPlaceListener,
		GeofenceSettingsFragment.GeofenceActivationListener, SubjectListDialog.OnSubjectSelectedListener,
		SubjectPickerDialog.OnItemPickListener, ContentSyncFragment.ContentSyncListener {

	/**
	 * Set in onViewCreated and nulled in onDestroy; both loader callbacks check it before touching
	 * the adapter.
	 */
	private StickyListHeadersRecyclerGridView gridView;
	private OnClickWhenDisableLinearLayout augmentedRealityButton;
	/**
	 * Wraps the header and the list, so its offset is the one onPause saves and
	 * restoreScrollPosition restores.
	 */
	NestedScrollView scrollView;
	/**
	 * Given to every new GuideAdapter. The geofence cell turns geofencing off directly. Turning it
	 * on goes through GeofenceSettingsFragment, and its onGeofenceActivated callback reloads the
	 * list.
	 */
	private GuideAdapter.PermissionListener permissionListener = new GuideAdapter.PermissionListener() {
		@Override
		public void onGeofenceClicked() {
			// When geofencing is active, the flag is cleared before LocationService starts, and
			// the reload redraws the cell in its new state.
			if (activityHelper.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
				activityHelper.setBoolean("IS_GEOFENCE_ACTIVED", false);
				getActivity().startService(new Intent(getActivity(), LocationService.class));
				reloadData();
			} else {
				GeofenceSettingsFragment.showGeofenceSettings(getChildFragmentManager());
			}
		}
		@Override
		public void onAction(int action, String message, String target, int requestCode) {
			// Every other cell action is passed to GuideLinkHandler, with this fragment as the
			// host.
			GuideLinkHandler.handleAction(GuideActivityFragment.this, action, message, target, requestCode);
		}
	};
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final Cursor cur = (Cursor) data;
		// A load can finish after the activity or the views are gone; in that case the cursor is
		// not attached to anything.
		if (isActivityUnavailable() || gridView == null) {
			return;
		}
		gridView.setAdapter(new GuideAdapter(cur, permissionListener, getActivity().getApplicationContext()));
		// The offset is restored only if one was saved and the cursor has rows. Posting the
		// restore waits for the new rows to be laid out. For example, with 640 saved and 12 rows,
		// the view scrolls smoothly to y=640 and the key is then removed.
		if (activityHelper.getInt("KY_KEY_SCROLL_STATE") > 0 && cur != null && cur.getCount() > 0) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					restoreScrollPosition();
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (isActivityUnavailable() || gridView == null) {
			return;
		}
		// When the loader resets, the adapter is dropped so the list no longer uses the old
		// cursor.
		gridView.setAdapter(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the same one that reloadData restarts and onDestroy destroys.
		// LoadInfoTask is started next to it and is given this fragment.
		getLoaderManager().initLoader(0, null, this);
		LoadInfoTask task = new LoadInfoTask(this);
		task.execute();
	}

	@Override
	public void onTitleChanged() {
		reloadData();
	}
	
	@Override
	public void onSubjectSelected(int subjectId) {
		SubjectCategoryDialog.showForSubject(getChildFragmentManager(), subjectId);
	}

	@Override
	public void onCategorySelected(int subjectId, int categoryId) {
		AppNavigator.showTripDialog(-1, subjectId, categoryId, -1, getChildFragmentManager());
	}
	
	@Override
	public void onCategoryChosen(int categoryId, int itemId) {
		ToggleTask task = new ToggleTask(this, categoryId, itemId);
		task.execute();
	}

	@Override
	public void onItemPicked(int subCatId) {
		GuideOpenTask task = new GuideOpenTask(this, subCatId);
		task.execute();
	}
	
	@Override
	public void onPlaceSaved(int poiId) {
		reloadData();
	}

	@Override
	public void onPlaceDeleted() { }

	/**
	 * Reads only entries 0 and 1, so localInfo must have at least two. Entry 0 becomes the localTV
	 * text. The string form of entry 1 sets whether the augmented reality button is enabled: only
	 * "true", in any case, enables it, and every other string disables it. A null entry leaves its
	 * view unchanged.
	 */
	public void updateLocalInfo(final Object[] localInfo) {
		View view = getView();
		if (view == null) {
			return;
		}
		TextView localTV = (TextView) view.findViewById(R.id.localTV);
		if (localTV != null && localInfo[0] != null) {
			localTV.setText(localInfo[0].toString());
		}
		if (augmentedRealityButton != null) {
			if (localInfo[1] != null) {
				augmentedRealityButton.setEnabled(Boolean.valueOf(localInfo[1].toString()));
			}
		}
	}

	@Override
	public void onClick(View view) {
		BaseMtripActivity myActivity = (BaseMtripActivity) getActivity();
		// Any exception from a button action goes to handleException instead of crashing the
		// click.
		try {
			switch (view.getId()) {
			case R.id.augmentedRealityBtn: {
				// The augmented reality and nearby buttons start with a permission check; the
				// result comes back through the activity's permission and location callbacks.
				ActivityActions.checkCameraPermission(myActivity);
				break;
			}
			case R.id.nearByBtn: {
				ActivityActions.checkLocationPermission(myActivity);
				break;
			}
			case R.id.searchBtn: {
				AppNavigator.openSearchPoiList(myActivity);
				break;
			}
			case R.id.favoriteBtn: {
				GuideLauncher.openFavoriteList(myActivity);
				break;
			}
			case R.id.moreBtn: {
				AppNavigator.openMorePanel(myActivity);
				break;
			}
			case R.id.myTripBtn: {
				// as TravelTasks.openTripDetail's myTrip buttons with no trip: the intro if it must be
				// watched, otherwise the trip chooser
				Context ctx = myActivity.getApplicationContext();
				AppSession.setTripChanged(true, ctx);
				if (IntroVideoModel.load(MtripDao.getInstance(ctx)).mustWatch()) {
					AppNavigator.showIntroVideo(myActivity, true);
				} else {
					AppNavigator.loadTripFromDao(myActivity, MtripDao.getInstance(ctx));
				}
				break;
			}
			case R.id.journalBtn: {
				AppNavigator.openJournal(myActivity);
				break;
			}
			case R.id.upgradeBtn: {
				Context appCtx = myActivity.getApplicationContext();
				AppSession appSession = AppSession.getInstance(appCtx);
				myActivity.launchPurchaseFlow(appSession.getInstallId(appCtx), true);
				break;
			}
			default: {
				break;
			}
			}
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query runs off the main thread. If it fails, the error is reported and the loader
		// returns a null cursor; the new adapter is then built on null, and the scroll restore is
		// skipped.
		AsyncCursorLoader loader = new AsyncCursorLoader(getActivity().getApplicationContext()) {
			@Override
			public Object loadInBackground() {
				Cursor cursor = null;
				try {
					cursor = CityAreaModel.queryGuideItems(GuideActivityFragment.this.getDatabase());
				} catch (Exception e) {
					AppUtils.handleException(e, false);
				}
				return cursor;
			}
		};
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_activity_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		String aLogKey = this.getClass().getName();

		EmptyHolder aLogHolder = new EmptyHolder();
		
		View localLL = view.findViewById(R.id.localLL);
		if (localLL != null) {
			localLL.setVisibility(View.GONE);
		}
		// Kept as a field so that updateLocalInfo can enable or disable it after the view is
		// created.
		augmentedRealityButton = ((OnClickWhenDisableLinearLayout) view.findViewById(R.id.augmentedRealityBtn));

		// The city area selector is added only when cityFilter is set. Otherwise its container must
		// exist in the layout to be hidden.
		if (GuideCache.get(getActivity().getApplicationContext()).cityFilter) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			CityAreaSelectorFragment frag = new CityAreaSelectorFragment();
			ft.add(R.id.cityAreaFragContainer, frag);
			ft.commit();
		} else {
			View cityAreaFragContainer = view.findViewById(R.id.cityAreaFragContainer);
			cityAreaFragContainer.setVisibility(View.GONE);
		}
		
		scrollView = (NestedScrollView) view.findViewById(R.id.parallaxId);
		// The activity receives scroll changes only if it implements ScrollListener and the layout
		// uses the parallax scroll view.
		if (getActivity() instanceof ScrollViewParallaxAnim.ScrollListener && scrollView instanceof NestedScrollViewParallaxAnim) {
			((NestedScrollViewParallaxAnim)scrollView).setOnScrollChangedListener((ScrollViewParallaxAnim.ScrollListener) getActivity());  
		}
		
		ImageView headerIV = (ImageView) view.findViewById(R.id.headerIV);
		// The header height is a share of the screen height. For example, a 1920 px screen divided
		// by a product id of 3 gives 640 px.
		headerIV.getLayoutParams().height = activityHelper.screenHeight / AppSettings.getProductId();
		headerIV.getLayoutParams().height = activityHelper.screenHeight / AppSettings.getProductId();
		Context ctx = getActivity().getApplicationContext();
		String appName = AppSession.getInstance(ctx).getAppName();
		// The header image path is built from the session app name and looked up under the
		// graphics storage path.
		ImageLoader.loadImageForPath(StoragePaths.getInstance(ctx).appendHeaderSuffix(appName), "graphics", headerIV, StoragePaths.getInstance(ctx).getGraphicsPath());
		
		this.gridView = ((StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList));
		// Vertical scrolling is turned off on the list, so the enclosing NestedScrollView does all
		// the scrolling; that is why the saved offset is read from scrollView.
		gridView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		UtilsRecyclerView.addDividerDecoration(gridView, getResources(), false, 1);
		
		// The button gets two listeners. The plain one goes to onClick and its camera permission
		// check; the enabled one runs launchAugmentedReality.
		augmentedRealityButton.setOnClickListener(this);
		augmentedRealityButton.setOnClickWhenEnabledListener(new OnClickWhenDisableLinearLayout.OnClickWhenEnabledListener() {
			@Override
			public void onClick(View v) {
				launchAugmentedReality();
			}
		});
		
		final View favoriteButton = view.findViewById(R.id.favoriteBtn);
		favoriteButton.setOnClickListener(this);
		view.findViewById(R.id.searchBtn).setOnClickListener(this);
		view.findViewById(R.id.nearByBtn).setOnClickListener(this);
		view.findViewById(R.id.moreBtn).setOnClickListener(this);
		view.findViewById(R.id.myTripBtn).setOnClickListener(this);
		view.findViewById(R.id.journalBtn).setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a positive offset is saved. Leaving the screen scrolled to the top does not
		// overwrite an offset saved earlier.
		if (scrollView != null && scrollView.getScrollY() > 0) {
			activityHelper.setInt("KY_KEY_SCROLL_STATE", scrollView.getScrollY());
		}
	}

	@Override
	public void onResult2(int requestCode, String data, Object object) {
		// For the provider-owner question, both this callback and onAccepted open the subject
		// list; any other code goes to the base class.
		if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			SubjectListDialog.showDialog(getChildFragmentManager());
		} else {
			super.onResult2(requestCode, data, object);
		}
	}

	@Override
	public void onAccepted(int requestCode, String data, Object object) {
		if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			SubjectListDialog.showDialog(getChildFragmentManager());
		} else {
			super.onAccepted(requestCode, data, object);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 844 is the QR scan request. A successful scan that returns data reads the raw value of
		// the Barcode extra; a null data intent is ignored.
		if (requestCode == 844) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					String scanned = barcode.rawValue;
					showAlert("QR code", "scanned url", scanned);
					if (scanned.startsWith("mtrip://")) {
						String poiUuid = scanned.substring(12, scanned.length());
						showAlert("QR code", "show poi", String.valueOf(poiUuid));
						int poiId = getDatabase().getPkByRemoteIdString(poiUuid, "zpoi");
						Poi poi = Poi.findPoi(poiId, (Database) getDatabase());
						PoiDialogFragment.showPoiWithPager(getChildFragmentManager(), 61000, poiId, poi != null ? poi.subjectId : -1, false, 0);
					} else {
						AppNavigator.showWebDialogSimple(getChildFragmentManager(), "", scanned, false);
					}
				}
			} else {
				showAlert("QR code", "cancel", "");
				// On a cancel or failure, the text for the status code is shown as a toast.
				GuideUtils.showShortToast(getActivity(), CommonStatusCodes.getStatusCodeString(resultCode));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader is destroyed and the adapter detached before the fields are nulled; any
		// loader callback that comes after this sees a null gridView and returns.
		getLoaderManager().destroyLoader(0);
		if (gridView != null) {
			gridView.detachAdapter();
		}
		this.gridView = null;
		this.scrollView = null;
		this.augmentedRealityButton = null;
		this.permissionListener = null;
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

	@Override
	public boolean canEdit() {
		return true;
	}

	public void reloadData() {
		// restartLoader drops the load in progress and queries again, so each caller gets fresh
		// rows even while an earlier load is still running.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onGeofenceActivated() {
		reloadData();
	}

	@Override
	public void onSyncComplete() {
		reloadData();
	}

	/**
	 * From Android 6.0 (M), both camera and fine location must be granted. A missing permission is
	 * requested with code 54, camera first, and the state is set to 1140, which stops the launch
	 * until the permission result arrives. With both permissions granted the state is 1148; below
	 * M it is 1147. The method always returns false.
	 */
	private boolean launchAugmentedReality() {
		BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		int permissionState;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean cameraDenied = ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED;
			boolean locationDenied = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
			if (!cameraDenied && !locationDenied) {
				permissionState = 1148;
			} else {
				// ask for the missing permission, the camera first
				if (cameraDenied) {
					ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 54);
				} else {
					ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 54);
				}
				permissionState = 1140;
			}
		} else {
			permissionState = 1147;
		}
		// In order, the checks are: a camera exists, location services are on (if not, the GPS
		// dialog opens with 45535), and the device has GPS and a compass. If all pass, a location
		// update is requested with 45535, and its answer arrives in the activity's
		// onLocationResult. If the update cannot start, the camera permission check runs instead.
		if (permissionState != 1140 && permissionState != 1149) {
			if (!AppUtils.hasCamera(activity.getApplicationContext())) {
				AppNavigator.showInfoDialogOnly(activity, activity.getString(R.string.No_camera_available));
			} else if (!AppUtils.isLocationEnabled(activity.getApplicationContext())) {
				activity.showGpsDialog(45535);
			} else if (AppUtils.hasGpsAndCompass(activity.getApplicationContext())) {
				if (!activity.requestLocationUpdate(45535)) {
					ActivityActions.checkCameraPermission(activity);
				}
			} else {
				AppNavigator.showOkDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel),
						activity.getString(R.string.Settings),
						activity.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__),
						45535, null);
			}
		}
		return false;
	}

	private void restoreScrollPosition() {
		// This runs from a posted Runnable, so the fragment may be gone by the time it runs. The
		// key is removed after one restore so that later reloads do not jump back to the old
		// offset.
		if (isActivityUnavailable() || scrollView == null || activityHelper == null) {
			return;
		}
		scrollView.smoothScrollTo(0, activityHelper.getInt("KY_KEY_SCROLL_STATE"));
		activityHelper.removeKey("KY_KEY_SCROLL_STATE");
	}
}
