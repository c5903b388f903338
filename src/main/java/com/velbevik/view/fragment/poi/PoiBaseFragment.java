/*
 * Shows one point of interest. Subclasses supply the layout, the view setup and loadPoi, which the
 * base calls from onActivityCreated and again from reloadPoi or onPlaceSaved. Image outcomes and
 * orientation changes are not applied to views directly; they are posted as numbered messages to a
 * PoiFragmentHelper.UiHandler built with this fragment. Location results update the poi's distance
 * only while the fragment is visible and not ignoring location, unless the request id is 5000.
 * Activity results and share sources are routed to sharing, map import, routing or activity
 * recreation. onDestroy nulls the handler, poi, image and cached detail, so late callbacks check
 * isActivityUnavailable or those fields first.
 */
package com.velbevik.view.fragment.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityQueries;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Poi;
import com.velbevik.model.Review;
import com.velbevik.model.Trip;
import com.velbevik.settings.GuideSettings;
import com.velbevik.compass.NetworkChecks.FacebookCallback2;
import com.velbevik.task.MapImportTask;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.poiphoto.PoiPhotoFragment;
import com.velbevik.view.loader.CustomAsyncTask;
import com.velbevik.view.web.WebHelper;

import java.io.File;

/**
 * Implements the dialog, import, photo and helper listener interfaces so that one instance
 * receives every result about its poi. Concrete subclasses must provide getLayoutResId, setupViews
 * and loadPoi.
 */
public abstract class PoiBaseFragment extends LocationAwareFragment
		implements View.OnClickListener, MapImportTask.ImportCallback,
		AddPlaceFragment.AddPlaceListener, PhotoSourceDialog.PhotoSourceListener,
		DialogResultHelper.ResultListener, PoiFragmentHelper.BasePoiFragment, PoiPhotoFragment.OnPhotoActionListener {
	/**
	 * The poi being shown. It is null until a subclass's loadPoi assigns it and again after
	 * onDestroy, which is why most callbacks test it before use.
	 */
	public Poi poi;
	/**
	 * Position read from the "num" argument, or 1 when the fragment has no arguments. It is passed
	 * to loadPoi and is also the whole of toString.
	 */
	protected int num;
	protected int sectionType;
	/**
	 * When false, buildDescriptionText uses an empty category string and therefore returns null.
	 */
	protected boolean showDescription;
	protected String languageCode;
	protected View imageContainerView;
	protected ImageViewWithCallBack imageView;
	protected int defaultColor;
	protected int colorDarkGrey;
	protected int colorLightGrey;
	protected int colorCompassCircle;
	protected int colorCompassCircleNoPicture;
	/**
	 * Read from "mode_poi_dialog", or 1000 when there are no arguments. If arguments exist but
	 * lack the key, Bundle.getInt yields 0, not 1000.
	 */
	protected int modePoiDialog;

	/**
	 * Filled lazily by getPoiDetail and cleared in onDestroy.
	 */
	private CurrencyInfo cachedDetail;
	/**
	 * Read once in onCreate, so a later settings change applies only after the fragment is
	 * recreated.
	 */
	private boolean metricUnits;
	/**
	 * Kept in step with setUserVisibleHint. Location and orientation updates are dropped while it
	 * is false.
	 */
	protected boolean userVisible = false;
	/**
	 * Starts true, so location refresh and orientation messages stay off until a subclass clears
	 * it. The only exception is location request 5000.
	 */
	protected boolean locationIgnored = true;
	/**
	 * Created with the instance and set to null in onDestroy. The send methods check for null
	 * before posting.
	 */
	private PoiFragmentHelper.UiHandler handler = new PoiFragmentHelper.UiHandler(this);

	@Override
	public final boolean isActivityUnavailable() {
		// Also counts a detached fragment as unavailable, so callbacks arriving after detach do
		// nothing.
		return super.isActivityUnavailable() || isDetached();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutResId(), container, false);
	}

	protected abstract int getLayoutResId();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getClass().getName();
		new EmptyHolder();

		// Runs after the view exists and before onActivityCreated calls loadPoi, so subclasses can
		// bind views before data arrives.
		setupViews(view);
	}

	@Override
	public final void onPlaceSaved(int poiId) {
		// Hands the saved place id to loadPoi so the subclass reloads the edited place.
		this.loadPoi(poiId);
	}

	@Override
	public final void onPlaceDeleted() {
		//then quit
		((BaseMtripActivity) getActivity()).handleBackButton();
	}

	protected abstract void setupViews(View rootView);

	/**
	 * Initialised while the base constructor runs, before any subclass field initialisers. An
	 * overriding createCallback therefore sees subclass fields at their default values.
	 */
	protected ImageCallback callback = createCallback();

	protected ImageCallback createCallback() {
		return new ImageCallback() {
			@Override
			public final void onImageLoaded() {
				// Every field used below can already be gone after onDestroy, so the callback does
				// nothing in that case.
				if (isActivityUnavailable() || imageView == null || poi == null) {
					return;
				}

				// Handles a blank picture name, or a name with no file under the pictures path.
				// The image gets a third of the screen height (for example 1920 / 3 = 640 px). It
				// shows the loading state when the poi has an mtripId and the placeholder
				// otherwise, then posts hide.
				if (CommonUtils.isBlank(poi.picture) || !new File(StoragePaths.getInstance(getActivity().getApplicationContext()).getPicturesPath() + "/" + poi.picture).exists()) {
					imageView.getLayoutParams().height = activityHelper.screenHeight / 3;

					if (poi.mtripId > 0) {
						sendPhotoLoading();
					} else {
						sendPlaceholder();
					}

					sendHideImage();
					return;
				}

				// The container is made visible only for pois with hasPostEntryFlag. Otherwise its
				// visibility is left as it was.
				if (imageContainerView != null) {
					if (poi != null && poi.hasPostEntryFlag) {
						imageContainerView.setVisibility(View.VISIBLE);
					}
				}

				// Reached only when the picture file exists. A size update is posted after the
				// placeholder so the handler can resize the loaded image.
				imageView.getLayoutParams().height = activityHelper.screenHeight / 3;
				sendPlaceholder();
				sendImageSizeUpdate();
			}

			@Override
			public final boolean onImageFailed() {
				// Returns true on every path, including this early exit.
				if (isActivityUnavailable() || imageView == null || poi == null) {
					return true;
				}

				if (imageContainerView != null) {
					imageContainerView.setVisibility(View.GONE);
				}

				// A failed image gets a quarter of the screen height (1920 / 4 = 480 px), smaller
				// than a loaded one.
				imageView.getLayoutParams().height = activityHelper.screenHeight / 4;

				if (poi.mtripId > 0) {
					sendPhotoLoading();
				} else {
					sendPlaceholder();
				}

				// With no picture name, the bitmap is cleared and the default background shown
				// before hiding. With a name, the error message is posted instead.
				if (CommonUtils.isBlank(poi.picture)) {
					imageView.setImageBitmap(null);
					imageView.setBackgroundResource(R.drawable.default_destination_bkg);
					sendHideImage();
				} else {
					sendImageError();
				}

				return true;
			}
		};
	}

	// handler message 0: photo loading
	protected final void sendPhotoLoading() {
		// Each send method skips posting when onDestroy has nulled the handler or the activity is
		// unavailable.
		if (this.handler != null && !isActivityUnavailable()) {
			this.handler.sendEmptyMessage(0);
		}
	}

	// handler message 1: placeholder
	protected final void sendPlaceholder() {
		if (this.handler != null && !isActivityUnavailable()) {
			this.handler.sendEmptyMessage(1);
		}
	}

	// handler message 5: hide image
	protected final void sendHideImage() {
		if (this.handler != null && !isActivityUnavailable()) {
			this.handler.sendEmptyMessage(5);
		}
	}

	// handler message 3: image size update
	protected final void sendImageSizeUpdate() {
		if (this.handler != null && !isActivityUnavailable()) {
			this.handler.sendEmptyMessage(3);
		}
	}

	// handler message 2: image error
	protected final void sendImageError() {
		if (this.handler != null && !isActivityUnavailable()) {
			this.handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onResult2(int requestCode, String tag, Object extraData) {
		// Only the maps confirmation request is handled. It builds a maps query from latitude and
		// longitude joined by a comma, for example q=32.88,13.19, and opens it in the browser.
		switch (requestCode) {
			case R.string.Do_you_want_to_show_this_location_in_the_Maps_application__:
				if(isFragmentReady()) {
					Poi poi = this.poi;
					if(poi != null){
						final BaseMtripActivity activity = (BaseMtripActivity) getActivity();

						AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(poi.getLatitude()).replace(',', '.'), String.valueOf(poi.getLongitude()).replace(',', '.')), activity);
					}
				}
				break;
			default:break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK results are acted on. super still receives every result except the two
		// cases that return early.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Result of the share chooser. Action "send_by_fbk" starts the share with source
				// 302 and returns without calling super. Action "send_by_mail" builds the mail
				// share data.
				case 80:
					String action = null;

					if(data != null) {
						action = data.getAction();
					}

					if("send_by_fbk".equalsIgnoreCase(action)) {
						((BaseFacebookActivity) getActivity()).startFacebookShare(302);
						return;
					}
					else if("send_by_mail".equalsIgnoreCase(action)) {
						final ShareIntentTask sharedTipsTask = new ShareIntentTask((BaseMtripActivity) getActivity());

						// The order of the five entries is fixed: mtripId, "city | category",
						// description, name, picture.
						final Object[] shareData = new Object[5];
						shareData[0] = poi.mtripId;
						shareData[1] = CityQueries.poiCityName(getDatabase(), poi.poiId) + " | " + poi.categoryName;
						String overviewText = poi.description;

						// A null description becomes a single space, so the share task always
						// receives a string.
						if(overviewText == null) {
							overviewText = " ";
						}

						shareData[2] = overviewText;
						shareData[3] = poi.name;
						shareData[4] = poi.picture;

						sharedTipsTask.execute(shareData);
					}
					break;
				// Gallery and import results pass their data URI and the poi id to MapImportTask.
				// The request code is kept so onImportStarted shows the snackbar only for 83 and
				// 248.
				case 81:
				case 83:
				case 248:
					if (poi != null) {
						new MapImportTask(requestCode, this).execute(data.getData(), poi.poiId);
					}
					break;
				// Camera result: the photo file path was stored in prefs under
				// "C_IMAGE_FILE_NAME_". It is imported with code 81, so no snackbar is shown.
				case 84:
					if (poi != null) {
						new MapImportTask(81, this).execute(AppUtils.getUriForFile(getActivity().getApplicationContext(), new File(((BaseMtripActivity) getActivity()).getPrefs().getString("C_IMAGE_FILE_NAME_"))), poi.poiId);
					}
					break;
				// Starts the share with source 302 and returns early, skipping super.
				case 91:
					((BaseFacebookActivity) getActivity()).startFacebookShare(302);
					return;
				// Start coordinates come from the intent extras, with -500 used when an extra is
				// absent. The map opens toward the stored end poi id in ROUTAGE mode.
				case 923:
					if (data != null) {
						final org.mapsforge.a.a.a_2 gp = new org.mapsforge.a.a.a_2(data.getDoubleExtra("start_lat", -500d), data.getDoubleExtra("start_lon", -500d));
						AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getActivity().getApplicationContext()), gp, NavigationMode.ROUTAGE, getActivity());
					}
					break;
				case 647:
					((BaseMtripActivity) getActivity()).recreateActivity();
					break;
				default:break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();

		// Without arguments both values fall back to their defaults (1 and 1000).
		this.num = args != null ? args.getInt("num") : 1;
		this.modePoiDialog = args != null ? args.getInt("mode_poi_dialog") : 1000;

		final Context c = getActivity().getApplicationContext();
		defaultColor = -1;
		colorDarkGrey = AppUtils.getColor(c, R.color.darkGreyColor);
		colorLightGrey = AppUtils.getColor(c, R.color.TGLightGreyColor);
		colorCompassCircle = AppUtils.getColor(c, R.color.compass_circle_color);
		colorCompassCircleNoPicture = AppUtils.getColor(c, R.color.compass_circle_color_no_picture);

		// Language and unit settings are captured once here, like the colours above.
		languageCode = AppSettings.getInstance(c).locale.getLanguage();
		metricUnits = AppSettings.isMetricDistance(c);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading starts only after the activity exists, because subclasses need getActivity and
		// the database.
		loadPoi(num);
	}

	protected abstract void loadPoi(int subjectPosition);

	protected final boolean checkAddedToTrip() {
		return Trip.hasVisitForPoi(poi, getDatabase());
	}

	/**
	 * onPreExecute first calls the onTaskCancelled hook. doInBackground2 computes the flag, and
	 * onPostExecute passes it to onFavoriteChecked only if the activity is still available.
	 */
	protected final class BooleanLoadTask extends CustomAsyncTask {
		@Override
		protected final Object doInBackground2() {
			return computeFavorite();
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean favorite = (Boolean) result;

			if(!PoiBaseFragment.this.isActivityUnavailable()) {
				PoiBaseFragment.this.onFavoriteChecked(favorite.booleanValue());
			}
		}

		/**
		 * Returns true only when the guide type is one of the three browser sources listed and the
		 * poi already has a trip visit. An unavailable activity, a null guide type, another source
		 * or any exception all give FALSE.
		 */
		private Boolean computeFavorite() {
			try {
				if(PoiBaseFragment.this.isActivityUnavailable()) {
					return Boolean.FALSE;
				}

				final GuideSource guideSource = GuideSettings.getInstance().guideType;

				if(guideSource == null){
					return Boolean.FALSE;
				}

				switch(guideSource){
					case GUIDE_BROWSER_ACCO:
					case GUIDE_BROWSER_ADD_TO_MY_TRIP:
					case GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE:
						return PoiBaseFragment.this.checkAddedToTrip();
					default:return Boolean.FALSE;
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}

			return Boolean.FALSE;
		}

		@Override
		protected final void onPreExecute() {
			PoiBaseFragment.this.onTaskCancelled();
		}
	}

	/**
	 * Empty hook. Subclasses override it to show the favourite state.
	 */
	protected void onFavoriteChecked(final boolean favorite) {

	}

	@Override
	public final void onLocationResult(int requestId, int returnCode, Location objLocation) {
		super.onLocationResult(requestId, returnCode, objLocation);

		if(objLocation == null || poi == null){
			return;
		}

		// Request id 5000 bypasses this gate, so it refreshes the distance even for hidden or
		// ignoring fragments.
		if(isActivityUnavailable() || locationIgnored || !userVisible){
			//no refresh for non active or off-screen fragments
			if(requestId != 5000) {
				return;
			}
		}

		// The distance is computed in metres from the fix to the poi and stored through
		// updateDistance, together with the unit flag read in onCreate.
		poi.updateDistance(getActivity().getApplicationContext(), MapUtils.distanceMeters(objLocation.getLatitude(), objLocation.getLongitude(), poi.getLatitude(), poi.getLongitude()), metricUnits);

		onLocationChanged();
	}

	/**
	 * appelé lorsque la position est mise à jour
	 */
	protected void onLocationChanged() {

	}

	@Override
	public void onDismissed(int requestCode) {

	}

	@Override
	public void onAccepted(int requestCode, String tag, Object extraData) {
		switch (requestCode) {
			default:break;
		}
	}

	/**
	 * Empty hook, called from BooleanLoadTask.onPreExecute before the background work starts.
	 */
	protected void onTaskCancelled() {

	}

	@Override
	public String toString() {
		// Returns num as text, for example "3".
		return "" + num;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Recorded for onLocationResult and isSuspended.
		this.userVisible = isVisibleToUser;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		languageCode = null;
		// With the handler gone, the send methods post nothing from now on.
		handler = null;

		final ImageViewWithCallBack imageView = this.imageView;

		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();

			// Only a BitmapDrawable's bitmap is recycled. Once recycled it cannot be drawn, so the
			// view's bitmap is cleared straight after.
			if (drawable instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

				if (bitmap != null) {
					bitmap.recycle();
				}
			}

			this.imageView.setImageBitmap(null);
			// Detaching the callback stops image events from reaching this destroyed fragment.
			this.imageView.setImageCallBack(null);
			this.imageView = null;
		}

		if (poi != null) {
			// poi.clear runs before the reference is dropped, so other holders of this Poi see it
			// cleared.
			poi.clear();
			poi = null;
		}

		cachedDetail = null;
		callback = null;
	}

	/**
	 * Builds an optional rooms block followed by the category HTML. For 12 rooms it prepends
	 * "<br>" + bold coloured label + "<br>" + bold "12" + "<br>". Null is returned whenever the
	 * categories are empty, even if there are rooms.
	 */
	protected final Spanned buildDescriptionText() {
		try {
			if(isActivityUnavailable()){
				return null;
			}

			final StringBuilder description = new StringBuilder();

			final int numberOfRooms = poi.numberOfRooms;

			if(numberOfRooms > 0){
				description.append("<br>");
				description.append(WebHelper.bold(WebHelper.colorText(getString(R.string.Number_of_rooms),
				getResources().getString(R.string.pref_type_text_suggested_main_color_USING_GET_STRING))));
				description.append("<br>");
				description.append(WebHelper.bold(String.valueOf(numberOfRooms))).append("<br>");
			}

			final String categories;

			if(showDescription) {
				categories = poi.buildCategoriesHtml(getDatabase());
			}
			else {
				categories = "";
			}

			if(categories != null && categories.length() > 0) {
				return AppUtils.fromHtml((CommonUtils.isBlank(description.toString()) ? "" : description.toString()) + categories);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return null;
	}

	/**
	 * Uses the poi's price text. One trailing "<br>" is cut, so "Adult: 5<br>" becomes "Adult: 5".
	 * Null is returned when there is no price text or an exception occurs.
	 */
	protected final Spanned buildExtraInfo() {
		try {
			if(isActivityUnavailable()){
				return null;
			}

			final Context c = getContext();
			final StringBuilder description = new StringBuilder();

			String specialInstructions = poi.buildPriceText(getDatabase(), c);

			if(specialInstructions != null && specialInstructions.length() > 0) {
				description.append(specialInstructions);

				String text;

				if(CommonUtils.isBlank(description.toString())) {
					text = "";
				}
				else {
					text = description.toString();
				}

				if(description.toString().endsWith("<br>")){
					try {
						text = text.substring(0, text.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logException(e, false);
					}
				}

				return AppUtils.fromHtml(text);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return null;
	}

	/**
	 * Uses the poi's description as the address, but only when getPoiDetail is non-null and
	 * subjectId > 0. A blank or whitespace-only description yields null.
	 */
	protected final Spanned buildAddressText() {
		try {
			if(isActivityUnavailable()){
				return null;
			}

			final StringBuilder description = new StringBuilder();

			final CurrencyInfo detail = this.getPoiDetail();

			if(detail != null && poi != null && poi.subjectId > 0) {
				final String address = poi.getDescription();

				if(address != null && address.trim().length() > 0){
					description.append(address);
				}
			}

			if(description.length() > 0) {
				String text;

				if(CommonUtils.isBlank(description.toString())) {
					text = "";
				}
				else {
					text = description.toString();
				}

				// As in buildExtraInfo, only the last "<br>" is removed before conversion to
				// Spanned.
				if(text.endsWith("<br>")){
					try {
						text = text.substring(0, text.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logException(e, false);
					}
				}

				return AppUtils.fromHtml(text);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}

		return null;
	}

	@Override
	public Poi getPoi() {
		return poi;
	}

	@Override
	public final void onImportStarted(final int requestCode) {
		// Only the gallery and import codes show the progress snackbar. Camera imports, run as 81,
		// stay silent.
		switch (requestCode) {
			case 83:
			case 248:
				showSnackbar(93);
				break;
		}
	}

	@Override
	public void onImportResult(Integer requestCode, Integer status, String result) {
		// Calls showError(93) for every completed import, whatever status and result hold.
		showError(93);
	}

	@Override
	public final void onOrientationChanged(final float orientation) {
		// The orientation float is boxed into message 4. Nothing is posted while isSuspended is
		// true.
		if(!isSuspended()) {
			// handler message 4: orientation update
			final Message message = handler.obtainMessage();
			message.what = 4;
			message.obj = orientation;
			handler.sendMessage(message);
		}
	}

	@Override
	public boolean isSuspended() {
		// Suspended when there is no poi, poi.i() is false, location is ignored, the fragment is
		// not visible or it is detached.
		return this.poi == null || !poi.i() || locationIgnored || !userVisible || isDetached();
	}

	@Override
	public final boolean isAborted() {
		return isActivityUnavailable();
	}

	@Override
	public final void reloadPoi() {
		loadPoi(num);
	}

	@Override
	public final void onPhotoSourceSelected(final int index) {
		// Index 0 opens the gallery and 1 the camera. Any other index is ignored.
		if(index == 0) {
			AppNavigator.requestGalleryFromFragment(this);
		}
		else if(index == 1) {
			AppNavigator.takeCameraPhotoFromBaseFragment(this);
		}
	}

	@Override
	public final Context getContext2() {
		return getActivity().getApplicationContext();
	}

	/**
	 * Each source code builds its own share. Unknown codes do nothing, and any exception, such as
	 * a null poi, is only logged.
	 */
	@Override
	public final void shareToFacebookForResults(final int source) {
		try {
			switch (source) {
				// Feed post with link, caption, description and the picture redirect for mtripId.
				// The poi's review text is added as the message when a review exists.
				case 300: {
					getActivity().getApplicationContext();

					final Bundle params = new Bundle();
					getDatabase();
					params.putString("link", GuideUtils.ensureHttpsUrl(""));
					params.putString("caption", GuideUtils.getUrlScheme(""));
					params.putString("description", GuideUtils.getEmptyText());

					final MtripDao dao = getDatabase();
					final Review poiReview = Review.loadReview(poi.poiId, dao);

					if (poiReview != null) {
						params.putString("message", poiReview.text);
					}

					params.putString("picture", "https://www.guide-share.example/redirect_to_poi_picture/" + poi.mtripId);
					params.putString("name", poi.name + " - " + GuideDataAccess.getSelectedGuideName(true, getDatabase()));

					((BaseFacebookActivity) getActivity()).publishFeed(params, source);

					break;
				}
				// Runs only when the poi has a review. The callback re-enables the review prompt
				// on cancel or error and disables it on success.
				case 312: {
					final MtripDao dao = getDatabase();
					final Review poiReview = Review.loadReview(poi.poiId, dao);

					if (poiReview != null) {
						final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
						final String reviewText = poiReview.text;
						final String link = "https://guide-share.example/redirect_to_poi/" + poi.mtripId + "/" + AppSettings.getLocale(getActivity().getApplicationContext()).getLanguage() + "/" + GuideDataAccess.getSelectedGuideSku(getDatabase());
						final String shareDescription = Poi.getFacebookDescription(getDatabase(), poi.mtripId);

						new FacebookCallback2() {
							@Override
							public void onCancel() {
								if (isActivityUnavailable()) {
									return;
								}

								Review.enableFacebookPrompt(getDatabase(), poi.poiId);
							}

							@Override
							public void onError(FacebookException error) {
								if (isActivityUnavailable()) {
									return;
								}

								Review.enableFacebookPrompt(getDatabase(), poi.poiId);

								if (error != null) {
									// The error dialog appends the exception message after a blank
									// line when one is present.
									AppNavigator.showCancelDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
								} else {
									AppNavigator.showCancelDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
								}
							}

							@Override
							public void onSuccess(Object data) {
								if (!isActivityUnavailable()) {
									Review.disableFacebookPrompt(getDatabase(), poi.poiId);
								}
							}
						};

						activity.shareReview(reviewText, link, shareDescription);
					}
					break;
				}
				// Looks up the trip entry by mtripId and builds the share link from the marker's
				// categoryId, the locale language and the selected guide sku.
				case 314: {
					final Context c = getActivity().getApplicationContext();
					final MapMarker marker = getTripSession().getEntryByPoi(poi.mtripId);
					final String language = AppSettings.getLocale(c).getLanguage();

					((BaseFacebookActivity) getActivity()).shareLink(source, marker.getShareTitle(), "https://guide-share.example/redirect_to_poi/" + marker.categoryId + "/" +
					language + "/" +
					GuideDataAccess.getSelectedGuideSku(getDatabase()), marker.label, Poi.getFacebookDescription(getDatabase(), marker.categoryId), new FacebookCallback2() {
						@Override
						public void onError(FacebookException error) {
							if(isActivityUnavailable()) {
								return;
							}

							if (error != null) {
								AppNavigator.showCancelDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
							} else {
								AppNavigator.showCancelDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
							}
						}

						@Override
						public void onSuccess(Object data) {
							// After a successful share the marker is flagged as shared, so later
							// code can tell it was already published.
							if(marker == null || isActivityUnavailable()){
								return;
							}

							GuideUtils.showShortToastById(getActivity(), R.string.Published_on_Facebook);

							getTripSession().markSharedOnFacebook(marker.categoryId);
						}

						@Override
						public void onCancel() {

						}
					});

					break;
				}
				// Picks the picture: the redirect for mtripId > 0, otherwise photoCredit when
				// shareId > 0 and it is non-empty, otherwise none. The name uses the poi code when
				// it is not blank.
				case 302: {
					final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
					getActivity().getApplicationContext();
					final Bundle params = new Bundle();
					getDatabase();

					//add links
					params.putString("link", GuideUtils.ensureHttpsUrl(""));
					params.putString("caption", "");

					if (poi.mtripId > 0) {
						params.putString("picture", "https://www.guide-share.example/redirect_to_poi_picture/" + poi.mtripId);
					} else if (poi.shareId > 0 && !AppUtils.isEmpty((CharSequence) poi.photoCredit)) {
						params.putString("picture", poi.photoCredit);
					}

					if (!CommonUtils.isBlank(poi.code)) {
						params.putString("name", poi.code + " - " + GuideDataAccess.getSelectedGuideName(true, getDatabase()));
					} else {
						params.putString("name", GuideDataAccess.getSelectedGuideName(true, getDatabase()));
					}

					activity.publishFeed(params, source);
					break;
				}
				case 310: {
					getActivity().getApplicationContext();

					String guide = GuideDataAccess.getSelectedGuideName(true, getDatabase());

					Bundle params = new Bundle();
					getDatabase();
					params.putString("link", GuideUtils.ensureHttpsUrl(""));
					params.putString("caption", GuideUtils.getUrlScheme(""));
					params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
					params.putString("picture", "https://www.guide-share.example/redirect_to_poi_picture/" + poi.mtripId);
					params.putString("name", poi.name + " - " + guide);

					((BaseFacebookActivity) getActivity()).publishFeed(params, source);
					break;
				}
				// Resolves the stored picture name to a path through the data manager and shares
				// that picture.
				case 304: {
					final String picture = poi.picture;

					final String pLink = getDataManager().resolvePath(picture, getActivity().getApplicationContext());
					((BaseFacebookActivity) getActivity()).sharePicture(pLink, source);

					break;
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/**
	 * Cached after the first non-null fetch. A null result is fetched again on each call.
	 */
	public final CurrencyInfo getPoiDetail() {
		if(cachedDetail == null) {
			cachedDetail = CurrencyInfo.fetchCurrent(getDatabase(), false);
		}

		return cachedDetail;
	}

}
