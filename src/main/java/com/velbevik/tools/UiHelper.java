/*
 * Static helpers for the screens: grid sizing, fragment and view visibility, slide and fade
 * animations, keyboard focus, and building map annotations for the Skobbler map. Several helpers
 * run work in an AsyncTask and check on the main thread that the activity is still alive before
 * touching views. The two map-position helpers share settings keys of the form "latitude_<fragment
 * class>_<app name>", so a position saved by one is restored by the other. Both they and the
 * coupon flow call AppSession.getInstance first, which fills in the lower-cased app name from the
 * app_name string resource when none was set. Two static fields cache marker measurements for the
 * whole process, so the first view measured decides the value for later calls.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.AccountApi;
import com.velbevik.dao.MtripDao;
import com.velbevik.map.MapController;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.MarkerAnnotation;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.CouponDialogFragment;
import com.velbevik.view.fragment.dialogs.ActionMenuDialog;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKScreenPoint;

public final class UiHelper {
	
	/**
	 * Shared by all later calls of getMeasuredMarkerHeight; -1 means not yet measured.
	 */
	private static int cachedViewHeight = -1;
	/**
	 * Vertical offset applied to every location annotation; -1 means not yet computed.
	 */
	private static int markerOffsetY = -1;
	
	/**
	 * A null context gives 1, and the resource value is clamped so a configured 0 or a negative
	 * value also gives 1.
	 */
	public static int getGridColumnCount(Context context) {
		if (context == null) {
			return 1;
		}
		
		int colCnt = context.getResources().getInteger(R.integer.grid_column_count);
		return Math.max(1, colCnt);
	}
	
	public static String getSettingsLabel(Context context) {
		return context.getString(R.string.Settings);
	}

	/**
	 * Each lookup returns quietly when its object is missing, and any exception is logged rather
	 * than thrown.
	 */
	public static void hideBackButtonFragment(FragmentActivity activity) {
		try {
			if(activity.isFinishing()) {
				return;
			}
			
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if(fragmentManager == null) {
				return;
			}
	
			Fragment backBtnFragment = fragmentManager.findFragmentById(R.id.backBtnFragment);
			if(backBtnFragment == null) {
				return;
			}
			
			View view = backBtnFragment.getView();
			if(view == null) {
				return;
			}
			
			view.setVisibility(View.GONE);
		}
		catch (Exception e) {
			AppUtils.logException(e, false);	
		}
	}

	/**
	 * Order matters: the saved preference is read first, a blank value falls back to the city's
	 * default, "trip_dates" without trip dates becomes "ac_date", and finally showing
	 * accommodation forces "ac_date" unless a date type is already chosen. For example, a saved
	 * "name" with showAccommodation true ends as "ac_date".
	 */
	public static String resolveDisplayType(int cityId, boolean showAccommodation, Trip cruise, String cityDisplayTypePrefs, MtripDao dao) {
		String displayType;
		try {
			displayType = AppSettings.getInstance(dao.context)
					.getString(cityDisplayTypePrefs);
			if (CommonUtils.isBlank(displayType)) {
				displayType = CityAreaModel.getDefaultDisplayType(dao, cityId);
			}
			// A non-null trip that has no dates cannot be shown by trip dates, so the
			// accommodation date type is used instead.
			if ("trip_dates".equalsIgnoreCase(displayType) && cruise != null && !cruise.hasDates()) {
				displayType = "ac_date";
			}
			// Either date-based type is kept as is; any other type is replaced when accommodation
			// is shown.
			if (showAccommodation && !"trip_dates".equalsIgnoreCase(displayType)
					&& !"ac_date".equalsIgnoreCase(displayType)) {
				displayType = "ac_date";
			}
		} catch (IllegalArgumentException e) {
			AppUtils.logException(e, false);
			if (showAccommodation) {
				// if we cannot read the preferred display type, then default to the accommodation date display type
				displayType = "ac_date";
			} else {
				// if we cannot read the preferred display type, then fall back to the default sort field
				displayType = GuideUtils.getDefaultSortField();
			}
		}
		return displayType;
	}

	/**
	 * Every location annotation gets the fixed id -400 and is shown from zoom level 5.
	 */
	public static SKAnnotation createLocationAnnotation(double latitude, double longitude, Context context) {
		SKCoordinate coord = new SKCoordinate();
		coord.setLatitude(latitude);
		coord.setLongitude(longitude);
		
		SKAnnotation skAnnotation = new SKAnnotation(-400);
		skAnnotation.setLocation(coord);
		skAnnotation.setMininumZoomLevel(5);
		
		SKAnnotationView annotationView = new SKAnnotationView();
		View view = MarkerViewFactory.createLocationView(context); 
		
		SKScreenPoint offset = skAnnotation.getOffset();
		
		// The offset is measured once and reused, so later location views are assumed to be the
		// same size as the first.
		if(markerOffsetY == -1){				
			if(view.getMeasuredWidth()==0 || view.getMeasuredHeight()==0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
				// Measure specs of 0 are UNSPECIFIED, so an unlaid-out view is measured at its
				// wrap-content size.
				view.measure(0, 0);
			}
			
			int viewSize = Math.max(view.getMeasuredHeight(), view.getMeasuredWidth());
			viewSize = CommonUtils.nextPowerOfTwo(viewSize);
			
			// Half the power-of-two size plus one; a rounded size of 64 gives an offset of 33.
			markerOffsetY = viewSize/2+1;
		}
			
		offset.setY(markerOffsetY);
		
		annotationView.setView(view);
		skAnnotation.setAnnotationView(annotationView);
		
		return skAnnotation;
	}

	/**
	 * Location annotations appear only from zoom 16, all others from zoom 5.
	 */
	public static MarkerAnnotation createAnnotationWithView(int annotationId, double latitude, double longitude, boolean locationAnnotation, View annotationView) {

		SKCoordinate coord = new SKCoordinate();
		coord.setLatitude(latitude);
		coord.setLongitude(longitude);

		MarkerAnnotation skAnnotation = new MarkerAnnotation(annotationId);
		skAnnotation.setUniqueID(annotationId);
		skAnnotation.setLocation(coord);
		if (locationAnnotation) {
			skAnnotation.setMininumZoomLevel(16);
		} else {
			skAnnotation.setMininumZoomLevel(5);
		}

		SKAnnotationView skAnnotationView = new SKAnnotationView();
		skAnnotationView.setView(annotationView);

		skAnnotation.setAnnotationView(skAnnotationView);

		return skAnnotation;
	}

	/**
	 * The first marker measured fixes the height returned for every later marker, whatever its own
	 * size.
	 */
	public static int getMeasuredMarkerHeight(View marker) {
		if(cachedViewHeight == -1){
			if(marker.getMeasuredWidth()==0 || marker.getMeasuredHeight()==0) {
				marker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
				marker.measure(0, 0);
			}
			
			cachedViewHeight = marker.getMeasuredHeight();
		}
		
		return cachedViewHeight;
	}
	
	/**
	 * Markers are visible from zoom level 2, wider than the other annotation types.
	 */
	public static MarkerAnnotation createMarkerAnnotation(int markerID, double latitude, double longitude, boolean wideMarker, 
			int dayNumber, String markerLabel, Context context, Typeface font) {
		SKCoordinate coord = new SKCoordinate();
		coord.setLatitude(latitude);
		coord.setLongitude(longitude);

		MarkerAnnotation skAnnotation = new MarkerAnnotation(markerID);
		skAnnotation.setUniqueID(markerID);
		skAnnotation.setLocation(coord);
		skAnnotation.setMininumZoomLevel(2);
		

		SKAnnotationView skAnnotationView = new SKAnnotationView();
		View annotationView;

		// A wide marker uses the big layout; both layouts get the same text size, read from a
		// dimension resource in pixels.
		annotationView = MarkerViewFactory.createMarkerView(
				dayNumber, markerLabel, context, font, 
				(wideMarker) ? (R.layout.marker_big_layout) : (R.layout.marker_layout),
				context.getResources().getDimensionPixelSize(R.dimen.view_marker_cruise_day_text_size_new)
			);
		
		skAnnotationView.setView(annotationView);
		skAnnotation.setAnnotationView(skAnnotationView);

		return skAnnotation;
	}

	/**
	 * The view is made visible before the animation starts so the slide is drawn, and again when
	 * it ends.
	 */
	public static void slideInView(final View view) {
		try {
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slid_up);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(view != null){
						view.setVisibility(View.VISIBLE);
					}
				}
			});
			view.setVisibility(View.VISIBLE);
			view.startAnimation(anim);
		}
		catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	public static void slideOutView(final View view) {
		try {
			// A view already hidden or gone is left alone, so the slide-out never replays.
			if(view==null || view.getVisibility() != View.VISIBLE) {
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slid_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(view != null){
						view.setVisibility(View.GONE);
					}
				}
			});
			view.startAnimation(anim);
		}
		catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/**
	 * Unlike the slide helpers, this neither catches exceptions nor checks the view for null
	 * before loading the animation.
	 */
	public static void fadeOutView(final View view) {
		Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadeout);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(view != null){
					view.setVisibility(View.GONE);
				}
			}
		});
		view.startAnimation(anim);
	}

	/**
	 * Requests focus both normally and as if from touch, then waits 200 ms before running
	 * ShowKeyboardRunnable on the field.
	 */
	public static void focusEditText(final EditText editText) {
		if (editText == null) {
			return;
		}

		editText.requestFocus();
		editText.requestFocusFromTouch();

		if (editText == null) {
			return;
		}

		editText.postDelayed(new ShowKeyboardRunnable(editText), 200);
	}

	/**
	 * A null view is ignored; a null background is passed through to setBackground.
	 */
	public static void setViewBackground(View view, Drawable background) {
		if (view == null) {
			// nothing to set the background on
			return;
		}
		view.setBackground(background);
	}

	/**
	 * Message 95 is sent before the work and posted again when it finishes, whether or not
	 * processPeriods succeeded.
	 */
	public static void syncTripInBackground(BaseMtripActivity activity, final int cruiseId, final int cruisePeriodId, final int cruiseDayId) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.sendEmptyMessage(95);
			}
		
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
					// Any exception is logged and reported as FALSE, but the result is not used in
					// onPostExecute.
					return Poi.processPeriods(cruiseId, cruisePeriodId, cruiseDayId, dao);
				} catch (Exception e) {
					AppUtils.logException(e, false);
					return Boolean.FALSE;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				activity.postMessage(95);
			}
		}.execute();
	}

	/**
	 * Coupons go through three outcomes: 200 applies it and calls the callback, 801 shows the
	 * invalid-coupon toast, and any other result shows the server-connection toast. Without a
	 * network or with a blank code it returns before any message or task.
	 */
	public static void redeemCoupon(final BaseMtripActivity activity, String couponCode, final CouponDialogFragment.CouponCallback callback) {
		
		if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			return;
		}
		
		final String finalCouponCode = couponCode;
		if (CommonUtils.isBlank(finalCouponCode)) {
			return;
		}

		
		new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected void onPreExecute() {
				activity.sendEmptyMessage(95);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// A code that is not 12 characters long is rejected after a 2-second pause,
				// without contacting the server, and reported as 801.
				if (finalCouponCode.length() != 12) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						AppUtils.logException(e, false);
					}
					return 801;
				}
				
				Context context = activity.getApplicationContext();

				// Makes sure the app name is filled in before it is read as the install id.
				AppSession.getInstance(context);
				String installId = AppSession.getInstallId(context);
				Integer statusCode = AccountApi.validateCoupon(finalCouponCode, 
						installId, "demo_travel_app", context);
				// On success the accommodation flag is set, the category translation flag is
				// cleared in memory and in settings, and the database is reset before any further
				// coupon is consumed.
				if (statusCode == 200) {
					AppSettings.setShowAccommodation(installId, "1", context);
					AppSession.setCategoryPoiTranslated(false, context);
					AppSettings.resetDatabase(context);
					
					AppSettings appSettings = AppSettings.getInstance(context);
					// A non-blank value stored under this key is sent to consumeCoupon as a second
					// coupon, using the same install id.
					String couponToApplyAfter 
						= appSettings.getSecureStringOrEmpty("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
					if (!CommonUtils.isBlank(couponToApplyAfter)) {
						AccountApi.consumeCoupon(couponToApplyAfter, installId, "demo_travel_app", context);
					}
				}
				return statusCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// If the activity is finishing, nothing is shown and message 95 is not posted.
				if (activity == null || activity.isFinishing()) {
					return;
				}
				
				activity.postMessage(95);
				
				if (result != null) {
					if (result == 200) {
						// Valid coupon!
						Context context = activity.getApplicationContext();
						AppSession.getInstance(context);
						String installId = AppSession.getInstallId(context);
						activity.sendEvent("Container", 
								"Container_Coupon_Valid",
								new StringBuilder(installId).append("_").append(finalCouponCode).toString(), false, false);
						if (callback != null) {
							callback.onCouponApplied();
						}
						return;
					} else if (result == 801) {
						GuideUtils.showShortToastById(activity, R.string.This_coupon_is_not_valid);
						return;
					}
				}

				// Reached for a null result and for every status other than 200 and 801.
				GuideUtils.showShortToast(activity, activity.getString(
						R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
						"support@company.example"));
			}
		}.execute();
	}

	/**
	 * The default center comes from the map file when one is found, or otherwise from the middle
	 * of its bounding box. With useDefaults, the saved position is used only when the file's
	 * bounding box contains it; otherwise the map moves to the default center, and if there is
	 * none it is not moved.
	 */
	public static void restoreMapPosition(PoiMapView mapView, Class<?> mapFragmentClass, boolean useDefaults, AppSettings appSettings) {
		if (mapView == null) {
			return;
		}

		org.mapsforge.a.a.a_2 defaultCenter = null;
		org.mapsforge.c.b.c mapDatabase = mapView.getMapDatabase();
		// A default center is looked up only when mapDatabase.b() returns true; otherwise
		// defaultCenter stays null.
		if (mapDatabase.b()) {
			org.mapsforge.c.b.a.c mapFileInfo = mapDatabase.c();
			if (mapFileInfo != null) {
				defaultCenter = mapFileInfo.d;
				if (defaultCenter == null) {
					// no start position in the map file, use the center of its bounding box
					BoundingBox bb = mapFileInfo.a;
					// Midpoint of the box: with latitudes 30 and 34 this gives 30 + 4 / 2 = 32.
					double latitude = bb.minLatitude + (bb.maxLatitude - bb.minLatitude) / 2.0D;
					double longitude = bb.minLongitude + (bb.maxLongitude - bb.minLongitude) / 2.0D;
					defaultCenter = new org.mapsforge.a.a.a_2(latitude, longitude);
				}
			}
		}
		if (useDefaults) {
			AppSession.getInstance(mapView.getContext());
			String appName = AppSession.getAppName();
			// -500 is used as the stored-value fallback when there is no default center; it lies
			// outside the valid latitude and longitude ranges.
			float centerLatitude = appSettings.getFloat("latitude_" + mapFragmentClass.getName() + "_" + appName,
					(float) (defaultCenter == null ? -500D : defaultCenter.getLatitude()));
			float centerLongitude = appSettings.getFloat("longitude_" + mapFragmentClass.getName() + "_" + appName, 
					(float) (defaultCenter == null ? -500D : defaultCenter.getLongitude()));
			// With no saved zoom, the fallback is the byte value of getMapDatabase().d(), the same
			// value used for the default-center moves.
			int zoomLevel = appSettings.getInt("zoomLevel_" + mapFragmentClass.getName() + "_" + appName, mapView.getMapDatabase().d().byteValue());

			org.mapsforge.a.a.a_2 position = new org.mapsforge.a.a.a_2(centerLatitude, centerLongitude);
			org.mapsforge.c.b.a.c fileInfo = mapView.getMapDatabase().c();
			// A missing file info or bounding box sends the map to the default center, the same as
			// a saved position outside the box.
			if (fileInfo == null || fileInfo.a == null || !fileInfo.a.containsGeoPoint(position)) {
				if (defaultCenter != null) {
					mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(defaultCenter, mapView.getMapDatabase().d().byteValue()));
				}
			}
			else {
				mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(position, (byte) zoomLevel));
			}
		}
		else if (defaultCenter != null) {
			mapView.getMapViewPosition().a(new org.mapsforge.a.a.b(defaultCenter, mapView.getMapDatabase().d().byteValue()));
		}
	}

	/**
	 * Writes the same three keys that restoreMapPosition reads; nothing is saved when the map has
	 * no position.
	 */
	public static void saveMapPosition(MapController map, Class<?> mapFragmentClass, AppSettings appSettings, Context context) {
		org.mapsforge.a.a.b postion = map.getMapPosition();
		if (postion != null) {
			org.mapsforge.a.a.a_2 center = postion.a;
			AppSession.getInstance(context);
			String appName = AppSession.getAppName();
			appSettings.setFloat("latitude_" + mapFragmentClass.getName() + "_" + appName, (float) center.getLatitude());
			appSettings.setFloat("longitude_" + mapFragmentClass.getName() + "_" + appName, (float) center.getLongitude());
			appSettings.setInt("zoomLevel_" + mapFragmentClass.getName() + "_" + appName, postion.b);
		}
	}

	/**
	 * A blank place id does nothing; a lookup failure shows an empty string in the view.
	 */
	public static void loadTextIntoView(final BaseMtripActivity activity, final String placeId, final TextView view) {
		if (CommonUtils.isBlank(placeId)) {
			// nothing to load here
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
					return dao.getSortKeyName(placeId);
				} catch (Exception e) {
					AppUtils.logException(e, false);
					return "";
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The text is set only if the activity is still alive when the background lookup
				// ends.
				if (activity == null || activity.isFinishing() || view == null) {
					return;
				}
				view.setText(result);
				view.requestLayout();
				view.invalidate();
			}
		}.execute();
	}

	/**
	 * A failed check yields null, and then neither the dialog nor navigation happens.
	 */
	public static void checkAccountStatus(final BaseMtripActivity activity) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return AppSettings.hasUserCredentials(activity);
				} catch (Exception e) {
					AppUtils.logException(e, false);
					return null;
				}
			}
			@Override
			protected void onPostExecute(Boolean loggedIn) {
				super.onPostExecute(loggedIn);
				if (loggedIn == null || activity == null || activity.isFinishing()) {
					return;
				}
				// Logged-out users get the action menu dialog; logged-in users go on to their trip
				// or the map.
				if (!loggedIn) {
					ActionMenuDialog.showDialog(activity.getSupportFragmentManager(), 
							false, true, activity.getApplicationContext());
				} else {
					AppNavigator.openTripOrMap(activity, true);
				}
			}
		}.execute();
	}

	/**
	 * Fire-and-forget: the caller gets no result and is not told whether the save worked.
	 */
	public static void saveBitmap(final Bitmap bitmap, final String path) {
		new AsyncTask<Void, Object, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AppUtils.saveBitmap(bitmap, path);
				return null;
			}
		}.execute();
	}

	/**
	 * Simulates a tap on the field and moves the cursor to the end of its text.
	 */
	static void tapAndMoveCursorToEnd(EditText editText) {
		if (editText == null) {
			return;
		}
		// A down and an up event at the field's origin with the same timestamp act as one tap; the
		// selection is moved to the end of the text afterwards.
		try {
			editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
			editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));
			editText.setSelection(editText.getText().length());
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
}
