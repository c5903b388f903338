package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.types.NavigationMode;
import com.velbevik.cursors.DataLoader;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Base class for all Activities that contain an MapView
 */
public abstract class BaseMapViewActivity<T extends MapViewFragment> extends BaseLocationActivity implements WaitingGPSFragment.PositionModeListener, LabelSource {

	/**
	 * Keys are "latitude_<class name>_<energy>", e.g. "latitude_com.x.Map_car", so each class and
	 * energy keep separate values.
	 */
	public static String latitudeKey(final String energy, final Class forSource) {
		return "latitude"+ '_' +forSource.getName()+ '_' +energy;
	}

	public static String longitudeKey(final String energy, final Class forSource) {
		return "longitude"+ '_' +forSource.getName()+ '_' +energy;
	}

	public static String zoomLevelKey(final String energy, final Class forSource) {
		return "zoomLevel"+ '_' +forSource.getName()+ '_' +energy;
	}

	protected abstract T createMapFragment();

    protected abstract void setupMapFragment();

    protected abstract int getLayoutId();

	@Override
	public String title() {
		return null;
	}

	@Override
	public String shortTitle() {
		return null;
	}

	/**
	 * Keys built here and below combine getActivityClass() and the current subject code, so
	 * overriding getActivityClass moves all of them.
	 */
	@Override
	public String subtitle() {
		String name = getActivityClass().getName();
		// The instance is requested before the static subject-code read, so the session exists
		// when it is read.
		AppSession.getInstance(getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapFragment = null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only results 645 and 923 carry a start point; on other codes data is never read.
		if (resultCode == RESULT_OK && (requestCode == 645 || requestCode == 923)) {
			// use the returned start point and show the route to it
			double startLatitude = data.getDoubleExtra("start_lat", -500);
			double startLongtude = data.getDoubleExtra("start_lon", -500);
			org.mapsforge.a.a.a_2 startPoint = new org.mapsforge.a.a.a_2(startLatitude, startLongtude);

			// The route ends at the stored end POI and starts at the returned point.
			AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getApplicationContext()), startPoint, NavigationMode.ROUTAGE, this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void startBackgroundServices(final Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		getClass().getName();
		new EmptyHolder();
		setContentView(getLayoutId());
		// Subclasses may return null, in which case setup is skipped and mapFragment stays null.
		mapFragment = createMapFragment();
		if (mapFragment != null) {
			setupMapFragment();
		}
	}

	@Override
	public final void onLocationAction() {
		super.onLocationAction();
		DataLoader.startDataLoad(this);
	}

	@Override
	public final void onReady() {
		GuideUtils.showShortToastById(this, R.string.Download_finish);
	}

	@Override
	public String description() {
		String name = getActivityClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
	}

	/**
	 * Gets the class whose name is used to build the preference keys of this
	 * map. Sub-classes may override it.
	 *
	 * @return The corresponding {@link Class}.
	 */
	public Class getActivityClass() {
		return getClass();
	}

	/**
	 * Returns the message key of this map, built from the activity class and
	 * the current subject
	 *
	 * @return The corresponding String.
	 */
	public String getMessKey() {
		String name = getActivityClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "mess_" + name + "_" + AppSession.getAppName();
	}

	/**
	 * Returns the current selection key of this map, built from the activity
	 * class and the current subject
	 *
	 * @return The corresponding String.
	 */
	public String getSelectionKey() {
		String name = getActivityClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "current_selection_" + name + "_" + AppSession.getAppName();
	}

	// VIRTUAL KEYS EXTENSION SECTION
	// ----------------------------------------------------------------------------------------------

	/**
	 * Returns the poi id key of this map, built from the activity class and
	 * the current subject
	 *
	 * @return The corresponding String.
	 */
	public String getPoiKey() {
		String name = getActivityClass().getName();
		AppSession.getInstance(getApplicationContext());
		return "id_poi_key_of_br_" + name + "_" + AppSession.getAppName();
	}

	/**
	 * This is a virtual method
	 *
	 * @return null here; sub-classes may supply a key
	 */
	public String getExtraKeyL() {
		return null;
	}

	/**
	 * This is a virtual method
	 *
	 * @return null here; sub-classes may supply a key
	 */
	public String getExtraKeyM() {
		return null;
	}

	/**
	 * This is a virtual method
	 *
	 * @return null here; sub-classes may supply a key
	 */
	public String getExtraKeyN() {
		return null;
	}

	// ----------------------------------------------------------------------------------------------
	// END OF VIRTUAL KEYS EXTENSION SECTION

	@Override
	public final void onModeChanged(final int newPositionMode) {
		// Mode changes arriving before the fragment exists or after destroy are dropped.
		if (mapFragment != null) {
			mapFragment.onModeChanged(newPositionMode);
		}
	}

	protected T mapFragment;
}
