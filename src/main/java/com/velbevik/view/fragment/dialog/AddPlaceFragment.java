/*
 * Runs a full-screen dialog that creates a new place or edits an existing one. The mode comes from
 * the shared editing flag, which show sets before the fragment exists and onCreate copies once.
 * Typing a name queries Google Places suggestions, and picking one stores its coordinates and
 * fills the detail fields from a background task. A picked or photographed picture is decoded off
 * the UI thread and kept by its URI until a save copies it into the image cache. Saving writes the
 * place directly, or, for a new place without valid coordinates, passes it through the selection
 * holder to the map screen.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PlaceDetails;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.settings.AppState;
import com.velbevik.settings.SelectionHolder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.LocationSource;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.accommodation.PlaceAutocompleteAdapter;
import com.velbevik.view.map.LocateOnMapActivity;

import java.io.File;
import java.util.UUID;

public class AddPlaceFragment extends DialogResultHelper implements
		GoogleApiClient.OnConnectionFailedListener,
		DateSelectionDialog.DateSelectionListener,
		PhotoSourceDialog.PhotoSourceListener {

	/**
	 * Callback for save and delete events. The parent fragment is checked first and the hosting
	 * activity second, so only one of them is notified.
	 */
	public interface AddPlaceListener {

		/**
		 * In edit mode poiId is the id found by the place's local id. For a direct create it is
		 * savedId, which stays 0 unless the id lookup ran. After the map screen it is the
		 * ID_POI_KEY argument, or -1 when there are no arguments.
		 */
		void onPlaceSaved(final int poiId);

		void onPlaceDeleted();
	}

	EditTextAutoCompleteTVMtrip nameField;

	EditTextMtrip phoneField;

	EditTextMtrip emailField;

	EditTextMtrip addressField;

	EditTextMtrip descriptionField;

	View addPictureButton;

	ImageView pictureView;

	private PlaceAutocompleteAdapter placeAdapter;

	protected GoogleApiClient apiClient;

	private final AppState appState = AppState.getInstance();

	/**
	 * Copied from the shared editing flag in onCreate. It decides every branch between creating
	 * and editing.
	 */
	private boolean editMode;

	/**
	 * Filled by the background load in edit mode. It stays null until that load finishes, or if
	 * the load fails, and saveEditedPlace then saves nothing.
	 */
	private Poi editedPlace;

	/**
	 * The last picked image. It is set before decoding finishes, so a save can see a URI whose
	 * bitmap is not ready yet.
	 */
	private Uri pictureUri;

	/**
	 * True only after the picked image decoded into a bitmap. The picture copy in saveEditedPlace
	 * runs only while it is true.
	 */
	private boolean pictureReady = false;

	/**
	 * Turns a tapped suggestion into full place details. The lookup is asynchronous, and its
	 * result arrives in placeResultCallback.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public final void onItemClick(final AdapterView<?> parent,
				final View view, final int position, final long id) {

			// The position indexes the adapter's current prediction list, so the lookup uses the
			// suggestion the user actually saw.
			final AutocompletePrediction item = placeAdapter.getPrediction(position);
			final String placeId = item.getPlaceId();
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
					.getPlaceById(apiClient, placeId);
			placeResult.setResultCallback(placeResultCallback);

			AppUtils.hideKeyboard(getActivity());

		}
	};

	// -500 marks a coordinate that has not been set yet.
	double latitude = -500;

	/**
	 * Uses the same -500 marker as latitude. The edit-mode save check treats the location as
	 * missing only when both still hold it.
	 */
	double longitude = -500;

	private SwitchButton shareSwitch;

	/**
	 * Receives the looked-up place, stores its coordinates in the shared latitude and longitude
	 * fields, and starts a background task that fills the text fields.
	 */
	private final ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback<PlaceBuffer>() {

		@Override
		public final void onResult(final PlaceBuffer places) {
			// The buffer is released on the failure path too, so every result is released whether
			// or not it is used.
			if (!places.getStatus().isSuccess()) {

				places.release();
				return;
			}
			// Only the first place in the buffer is used.
			final Place place = places.get(0);
			final PlaceDetails details = new PlaceDetails(place);
			LatLng l = place.getLatLng();
			latitude = l.latitude;
			longitude = l.longitude;
			// The coordinates are also kept on the name field as its tag.
			nameField.setTag(l);

			new AsyncTask<String, Void, Poi>() {

				@Override
				protected final Poi doInBackground(final String... place) {
					return loadPlace();
				}

				@Override
				protected final void onPostExecute(final Poi resultPoi) {
					super.onPostExecute(resultPoi);
					// A null result means building the place failed and the exception was
					// reported. The fields then keep whatever the user typed.
					if (resultPoi != null) {
						addressField.setText(resultPoi.address);
						phoneField.setText(resultPoi.phone);
						emailField.setText(resultPoi.email);
						descriptionField.setText(resultPoi.description);
					}
				}

				/**
				 * Builds a place from the selected Google place details.
				 */
				private Poi loadPlace() {

					Poi poi = null;
					try {

						details.phone = "poi";
						details.address = CommonUtils.randomUuid();
						poi = new Poi(details);
					} catch (Exception e) {
						AppUtils.reportException(e, false);
						poi = null;
					}
					return poi;
				}

			}.execute(place.getId());
			// Released after the coordinates and details were taken from the place.
			places.release();
		}
	};

	/**
	 * A value below -1 means no zoom is known yet. Locate-on-map replaces it with the bounding box
	 * zoom, and a map result overwrites it.
	 */
	private int zoom = -3;

	/**
	 * Handles every button in the dialog by view id. Each slow action runs in an AsyncTask, and
	 * its UI follow-up is guarded by isActivityGone because the dialog may close first.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.deleteBtn) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected final Void doInBackground(final Void... params) {
						return deletePoi();
					}

					@Override
					protected final void onPostExecute(final Void result) {
						super.onPostExecute(result);
						// Listeners are told of the deletion even when deletePoi caught an
						// exception, since that method always returns null.
						if (!isActivityGone()) {

							if (getParentFragment() instanceof AddPlaceListener) {
								((AddPlaceListener) getParentFragment())
										.onPlaceDeleted();
							} else if (getActivity() instanceof AddPlaceListener) {
								((AddPlaceListener) getActivity())
										.onPlaceDeleted();
							}
							dismiss();
						}
					}

					private Void deletePoi() {
						try {
							// The database rows are deleted first. The cached picture files are
							// removed only if a file with the place's picture name exists.
							getDaoService().deletePoiData(editedPlace, getDaoService());
							if (ImageFileCache
									.fileExists(
											editedPlace.picture,
											getActivity()
													.getApplicationContext()))
								ImageFileCache
										.deleteBothVariants(
												editedPlace.picture,
												getActivity()
														.getApplicationContext());
						} catch (Exception e) {
							AppUtils.reportException(e, false);
						}
						return null;
					}
				}.execute();
			} else if (v.getId() == R.id.locateOnMapBtn) {

				// Reachable only in edit mode, because the locate button is shown only there. The
				// bounding box is loaded off the UI thread.
				new AsyncTask<Void, Void, BoundingBox>() {

					@Override
					protected final BoundingBox doInBackground(
							final Void... params) {
						return loadBoundingBox();

					}

					@Override
					protected final void onPostExecute(
							final BoundingBox boundingBox) {
						super.onPostExecute(boundingBox);
						if (!isActivityGone()) {
							// The box centre fills the coordinates only while one of them still
							// holds -500, so a stored location is never replaced. A place loaded
							// at (59.9, 10.7) opens the map there, not at the centre.
							if (boundingBox != null
									&& (latitude == -500 || longitude == -500)) {
								org.mapsforge.a.a.a_2 center = boundingBox.getCenter();
								if (center != null) {
									latitude = center.getLatitude();
									longitude = center.getLongitude();
								}
							}
							// With the initial -3, the check -3 < -1 holds and the box's maxZoom
							// is used. A zoom returned from the map (for example 14) is kept.
							if (boundingBox != null && zoom < -1)
								zoom = boundingBox.maxZoom;
							AppNavigator
									.openLocateOnMapFromFragment(
											LocationSource.MODIFY_A_PLACE,
											latitude, longitude, zoom,
											AddPlaceFragment.this,
											-1);
						}
					}

					private BoundingBox loadBoundingBox() {
						BoundingBox b = null;
						try {
							b = BoundingBox.current(getDaoService());

						} catch (Exception e) {
							AppUtils.reportException(e, false);
							b = null;

						}

						return b;
					}

				}.execute();

			} else if (v.getId() == R.id.addAPictureIVN
					|| v.getId() == R.id.addAPictureBtn) {

				// The image picker opens only when storage permission is granted; that check is
				// inside AppNavigator.
				AppNavigator.pickImageIfStorageGranted(AddPlaceFragment.this,
						getActivity().getApplicationContext());

			} else if (v.getId() == R.id.backBtn) {
				dismiss();
			} else if (v.getId() == R.id.addAPoiBtn) {
				final String name = nameField.getText().toString();
				// This field's container is hidden in onViewCreated, but its text is still read in
				// create mode and stored on the place.
				final EditTextMtrip userEmailField = (EditTextMtrip) getView()
						.findViewById(R.id.userEmailETM);
				if (editMode) {
					// Editing requires a non-empty name and a location. The location counts as
					// missing only when both coordinates are -500.
					if (name == null
							|| (name != null && name.length() <= 0)
							|| (latitude == -500 && longitude == -500)) {

						((BaseMtripActivity) getActivity())
								.showMissingInfo(R.string.Please_set_at_least_the_name_and_location_of_the_place__);
						return;

					}

					// When storage is not available, nothing is saved and the dialog stays open.
					if (((BaseMtripActivity) getActivity())
							.ensureStorageAvailable()) {

						new AsyncTask<Boolean, Void, Integer>() {

							@Override
							protected final Integer doInBackground(
									final Boolean... params) {
								return savePoi(params);
							}

							@Override
							protected final void onPostExecute(
									final Integer result) {
								super.onPostExecute(result);
								if (!isActivityGone()) {
									// A positive result is the saved place id. Anything else sends
									// the activity's back handling instead of a callback.
									if (result != null && result > 0) {
										if (getParentFragment() instanceof AddPlaceListener) {
											((AddPlaceListener) getParentFragment())
													.onPlaceSaved(result);
										} else if (getActivity() instanceof AddPlaceListener) {
											((AddPlaceListener) getActivity())
													.onPlaceSaved(result);
										}
										((BaseMtripActivity) getActivity())
												.postMessage(93);
										dismiss();
									} else {

										((BaseMtripActivity) getActivity())
												.handleBackButton();
									}
								}
							}

							private Integer savePoi(final Boolean... params) {
								try {
									final int result = saveEditedPlace(name,
											params[0]);
									// saveEditedPlace returns -1 only when Poi.savePlace succeeded
									// and -100 in every other case. So the id is looked up only
									// after a real save, and -1 is returned otherwise.
									if (result != -100)
										return Poi.findPoiIdByLocalId(getDaoService(),
												editedPlace.localId);

									return -1;
								} catch (Exception e) {
									AppUtils.reportException(e, false);
								}
								return -1;
							}

							@Override
							protected final void onPreExecute() {

								super.onPreExecute();
								((BaseMtripActivity) getActivity())
										.sendEmptyMessage(93);
							}

						}.execute(shareSwitch.isChecked());
					}

				} else {
					// Create mode requires only a name. The location can still be chosen on the
					// map below.
					final String email = userEmailField.getText().toString();
					if (name == null
							|| (name != null && name.length() <= 0)) {
						((BaseMtripActivity) getActivity()).showAlert(
								R.string.Please_set_at_least_the_name__,
								R.string.Missing_informations);
						return;

					}

					if (((BaseMtripActivity) getActivity())
							.ensureStorageAvailable()) {
						// Each new place gets a fresh random local id, which also links its
						// picture record. The hidden user email field's text goes into fax.
						final Poi poi = new Poi();

						poi.localId = CommonUtils.randomUuid();
						poi.fax = email;
						// Subject and category come from the arguments written by show.
						int id_subject = getArguments().getInt(
								"SUBJECT_ID_MTRIP_1");
						poi.subjectId = id_subject;

						int id_category = getArguments().getInt(
								"current_category_key");
						poi.categoryId = id_category;
						poi.setLatitude(latitude);
						poi.setLongitude(longitude);
						poi.name = name;

						poi.street = addressField.getText().toString();
						poi.phone = phoneField.getText().toString();
						poi.email = emailField.getText().toString();
						poi.description = descriptionField.getText().toString();
						// The share switch is stored inverted: switched on means not private.
						poi.isPrivate = !shareSwitch.isChecked();
						poi.favorite = true;

						// Without usable coordinates, the place is not saved here; it is handed to
						// the map screen together with the picture path.
						if (!MapUtils.isValidCoordinate(latitude, longitude)) {
							// No usable location yet: let the user pick it on the map.
							final String pictureUrl = AppUtils
									.getPathFromUri(pictureUri, getActivity());
							final Intent intent = new Intent(getActivity(),
									LocateOnMapActivity.class);
							final Bundle bundle = new Bundle();
							bundle.putDouble("center_latitude_key", latitude);
							bundle.putDouble("center_longitude_key", longitude);
							bundle.putInt("com.velbevik.osm.views.zoom", zoom);
							bundle.putString("MODE_KEY",
									LocationSource.ADD_A_PLACE.toString());
							bundle.putString("MESSAGE_KEY_OF_SEARCH",
									addressField.getText().toString());
							// The unsaved place travels through the shared selection holder, not
							// the bundle. onDestroy clears it, and the map screen's result arrives
							// as request 923 in onActivityResult.
							SelectionHolder.getInstance().poiForSaving = poi;
							bundle.putString("URL_PICTURE", pictureUrl);
							intent.putExtras(bundle);
							startActivityForResult(intent, 923);
						} else {
							// The location is already valid, so the place is saved directly in the
							// background.
							new AsyncTask<Void, Void, Integer>() {

								// Written by saveNewPlace on the worker thread and read in
								// onPostExecute. It stays 0 unless the id lookup found the place.
								private int savedId;

								@Override
								protected final Integer doInBackground(
										final Void... params) {
									return saveNewPlace();
								}

								@Override
								protected final void onPostExecute(
										final Integer result) {

									if (!isActivityGone()) {
										((BaseMtripActivity) getActivity())
												.postMessage(95);
										// saveNewPlace returns 0 after its try block, even when
										// savePlace reported failure, and -1 only on an exception.
										// On -1 the dialog stays open without a toast.
										switch (result) {
										case 0:
											GuideUtils
													.showShortToastById(
															getActivity(),
															R.string.New_place_has_been_created);
											if (getParentFragment() instanceof AddPlaceListener) {
												((AddPlaceListener) getParentFragment())
														.onPlaceSaved(savedId);
											} else if (getActivity() instanceof AddPlaceListener) {
												((AddPlaceListener) getActivity())
														.onPlaceSaved(savedId);
											}
											dismiss();
											break;
										case 1:
											DateSelectionDialog
													.showForPoi(
															getChildFragmentManager(),
															savedId);
											break;
										default:
											break;
										}
									}
								}

								// The picture is copied before the place is saved, so poi.picture
								// already names the cached file when the place is written.
								private Integer saveNewPlace() {

									try {
										if (poi != null) {
											final Context ct = getActivity()
													.getApplicationContext();

											final String pictureUrl = AppUtils
													.getPathFromUri(pictureUri,
															getActivity());
											MtripDao dao = getDaoService();
											if (!CommonUtils
													.isBlank(pictureUrl)) {
												final Uri uri = AppUtils
														.toContentUri(
																ct,
																new File(
																		pictureUrl));
												if (uri != null) {
													// The cached copy gets a random name with the local_
													// prefix, for example local_<uuid>.jpg, so repeated
													// picks never collide.
													final String generatedName = "local_"
															+ UUID.randomUUID()
																	.toString()
															+ ".jpg";

													File f = new File(pictureUrl);

													Picture pic = new Picture();
													pic.poiLocalId = poi.localId;
													pic.imageFileName = generatedName;
													pic.hidden = true;
													pic.position = Picture
															.nextPosition(dao,
																	generatedName);
													pic.setTimeFromLocal(f
															.lastModified());
													pic.updateLocationFromDevice();

													// The place refers to the picture only if the copy
													// into the cache succeeded. Otherwise it is saved
													// without one.
													if (ImageFileCache
															.saveFromUri(uri,
																	pic, ct,
																	false, dao,
																	false)) {
														poi.picture = generatedName;

													}
												}
											}

											if (Poi.savePlace(
													poi,
													true,
													((BaseMtripActivity) getActivity()),
													true, dao)) {

												String poiName = poi.name;
												// The id is looked up by name only for new places
												// whose subject id is 900000. Trip periods are then
												// processed for that id.
												if (!AppState.getInstance().editing
														&& poi.subjectId == 900000) {
													savedId = Poi.findPoiIdByName(
															dao, poiName);
													if (savedId > 0) {
														Trip.getMainTrip(dao);
														Poi.processPeriodsWithView(
																savedId,
																(BaseMtripActivity) getActivity(),
																dao);
													}
												}

											}
										}
									} catch (Exception e) {

										// The exception is not reported here. The -1 only stops
										// the dialog from closing.
										return -1;
									}
									return 0;
								}

								@Override
								protected final void onPreExecute() {
									((BaseMtripActivity) getActivity())
											.sendEmptyMessage(95);
								}

							}.execute();
						}
					}
				}
			}
			return;

		}

	};

	/**
	 * Opens the dialog, first dismissing any open instance with the same class tag so only one
	 * exists. It sets the shared editing flag before onCreate reads it, so any positive idPoi
	 * opens edit mode (5 edits, 0 or -1 creates).
	 */
	public static void show(final FragmentManager fragmentManager,
			final int idCat, final int subjectId, final int idResTitle,
			final int idPoi) {
		final String tag = AddPlaceFragment.class.toString();
		dismissByTag(fragmentManager, tag);
		AddPlaceFragment dialogFragment = new AddPlaceFragment();
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle bundle = new Bundle();
		bundle.putInt("current_category_key", idCat);
		bundle.putInt("SUBJECT_ID_MTRIP_1", subjectId);
		bundle.putInt("ID_POI_KEY", idPoi);
		bundle.putInt("com.velbevik.osm.views.tile", idResTitle);
		AppState.getInstance().editing = idPoi > 0 ? true : false;
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, tag);
	}

	/**
	 * Clears the place waiting in the selection holder and stops the auto-managed Google client.
	 * It also drops view and listener references, which showPicture checks for null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SelectionHolder.getInstance().poiForSaving = null;
		if (apiClient != null) {
			apiClient.stopAutoManage(getActivity());
			apiClient = null;
		}

		placeAdapter = null;
		nameField = null;
		phoneField = null;
		emailField = null;
		addressField = null;
		placeAdapter = null;
		descriptionField = null;
		pictureView = null;
		addPictureButton = null;
		clickListener = null;
		shareSwitch = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once. Later changes to the shared flag do not switch the mode of a dialog that
		// already exists.
		editMode = appState.editing;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Create POI");
	}

	/**
	 * Only results returned with RESULT_OK are handled; cancelled pickers leave the picture and
	 * location unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			try {
				switch (requestCode) {
				// The photo file's path is read from preferences under C_IMAGE_FILE_NAME_, not
				// from the result intent.
				case 84:

					Uri imageUri = AppUtils.toContentUri(getActivity()
							.getApplicationContext(),
							new File(((BaseMtripActivity) getActivity())
									.getPrefs().getString(
											"C_IMAGE_FILE_NAME_")));
					loadPicture(imageUri);
					break;
				// These results carry the picked image's URI as the intent data. Without data,
				// nothing is loaded.
				case 81:
				case 83:
					if (data != null)
						loadPicture(data.getData());
					break;

				// The map screen returns its chosen centre and zoom. In create mode the listener
				// gets the ID_POI_KEY argument and the dialog closes. In edit mode the new
				// coordinates are kept for the next save.
				case 923:
					try {
						if (data != null) {
							final Bundle bundle = data
									.getBundleExtra("LOCATION_BUNDLE_KEY");
							if (bundle != null) {
								latitude = bundle
										.getDouble("center_latitude_key");
								longitude = bundle
										.getDouble("center_longitude_key");
								zoom = bundle.getInt("com.velbevik.osm.views.zoom");
							}
						}
						if (!editMode) {
							Bundle bundle = getArguments();
							if (getParentFragment() instanceof AddPlaceListener) {
								((AddPlaceListener) getParentFragment())
										.onPlaceSaved(bundle != null ? bundle
												.getInt("ID_POI_KEY")
												: -1);
							} else if (getActivity() instanceof AddPlaceListener) {
								((AddPlaceListener) getActivity())
										.onPlaceSaved(bundle != null ? bundle
												.getInt("ID_POI_KEY")
												: -1);
							}
							dismiss();
						}
						return;
					} catch (Exception e) {
						AppUtils.reportException(e, false);
						// Any failure while handling a result sends the user to the guide
						// activity.
						AppNavigator.startGuideActivity(getActivity());
						return;
					}
				}
			} catch (Exception e) {
				AppUtils.reportException(e, false);
				AppNavigator.startGuideActivity(getActivity());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_a_poi_dialog, container,
				false);
		return view;
	}

	/**
	 * Wires all views to the shared click listener and builds the Google client and suggestion
	 * adapter. Delete and locate stay hidden unless edit mode shows them.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			view.findViewById(R.id.backBtn).setOnClickListener(clickListener);

			final View deleteBtn = view.findViewById(R.id.deleteBtn);
			deleteBtn.setVisibility(View.GONE);
			final Button addedPoiBtn = (Button) view
					.findViewById(R.id.addAPoiBtn);
			addedPoiBtn.setText(R.string.Save);
			view.findViewById(R.id.shareWithOtherTravellerstTV);
			shareSwitch = (SwitchButton) view
					.findViewById(R.id.shareWithOtherTravellersSBtn);
			pictureView = (ImageView) view.findViewById(R.id.addAPictureIVN);
			addPictureButton = view.findViewById(R.id.addAPictureBtn);
			view.findViewById(R.id.userEmailLL).setVisibility(View.GONE);
			nameField = (EditTextAutoCompleteTVMtrip) view
					.findViewById(R.id.nameETAC);
			nameField.setOnItemClickListener(itemClickListener);

			// GoogleApiClient for the Places Geo Data API, tied to the
			// activity lifecycle through auto-manage.
			apiClient = new GoogleApiClient.Builder(getActivity()
					.getApplicationContext())

					.enableAutoManage(getActivity(), 0, this)
					.addApi(Places.GEO_DATA_API).build();

			// Adapter that fetches name suggestions from the Places Geo Data
			// API.
			placeAdapter = new PlaceAutocompleteAdapter(getActivity()
					.getApplicationContext(), apiClient,
					new AutocompleteFilter.Builder()
							.setTypeFilter(1009)
							.build());
			// Suggestions come from the adapter built with type filter 1009, and a tap is handled
			// by itemClickListener.
			nameField.setAdapter(placeAdapter);

			pictureView.setOnClickListener(clickListener);

			addPictureButton.setOnClickListener(clickListener);

			final View locateBtn = view.findViewById(R.id.locateOnMapBtn);
			locateBtn.setVisibility(View.GONE);

			addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
			phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
			emailField = (EditTextMtrip) view.findViewById(R.id.emailETM);
			descriptionField = (EditTextMtrip) view
					.findViewById(R.id.descriptionETM);
			addedPoiBtn.setOnClickListener(clickListener);
			final Bundle args = getArguments();

			// Edit mode relabels the save button and shows locate-on-map. It then loads the stored
			// place before filling any field.
			if (editMode) {
				addedPoiBtn.setText(R.string.Done);

				locateBtn.setVisibility(View.VISIBLE);
				locateBtn.setOnClickListener(clickListener);
				new AsyncTask<Void, Void, Poi>() {

					@Override
					protected final Poi doInBackground(final Void... params) {
						return loadEditedPoi();
					}

					@Override
					protected final void onPostExecute(final Poi result) {
						super.onPostExecute(result);
						editedPlace = result;
						if (editedPlace != null) {
							shareSwitch.setChecked(!editedPlace.isPrivate);
							if (ImageFileCache
									.fileExists(
											editedPlace.picture,
											getActivity()
													.getApplicationContext()))
								postPicture(ImageFileCache
										.loadThumbnail(
												editedPlace.picture,
												getActivity()
														.getApplicationContext()));

							nameField.setText(editedPlace.name);
							// The stored coordinates replace the -500 markers, so the edit-mode
							// save check passes unless the place had none.
							latitude = editedPlace.getLatitude();
							longitude = editedPlace.getLongitude();
							addressField.setText(editedPlace.street);
							phoneField.setText(editedPlace.phone);
							emailField.setText(editedPlace.email);
							descriptionField.setText(editedPlace.description);

							// Delete is offered only once the place has loaded, so deletePoi never
							// runs without editedPlace.
							deleteBtn.setVisibility(View.VISIBLE);
							deleteBtn.setOnClickListener(clickListener);
						}
					}

					private Poi loadEditedPoi() {
						try {
							return Poi.loadPoi(args
									.getInt("ID_POI_KEY"), getDaoService());
						} catch (Exception e) {
							AppUtils.reportException(e, false);
							return null;
						}
					}
				}.execute();
			} else {

				// In create mode sharing starts switched on when the title argument is -1 or the
				// Public_Place string id. Any other title starts it off.
				shareSwitch
						.setChecked(args.getInt("com.velbevik.osm.views.tile") == -1
								|| args.getInt("com.velbevik.osm.views.tile") == R.string.Public_Place);
			}
		} catch (Exception e) {
			AppUtils.reportException(e, false);
			AppNavigator.startGuideActivity(getActivity());
		}
	}

	/**
	 * Shows a picked image. pictureReady stays false from this point until the decode succeeds, so
	 * a save started meanwhile skips the picture.
	 */
	private void loadPicture(Uri imageUri) {
		this.pictureReady = false;
		pictureUri = imageUri;
		new AsyncTask<Uri, Void, Bitmap>() {
			@Override
			protected final Bitmap doInBackground(final Uri... params) {
				return loadBitmapFromUri(params);
			}

			@Override
			protected final void onPostExecute(final Bitmap result) {
				if (!isActivityGone()) {
					((BaseMtripActivity) getActivity())
							.postMessage(93);
					if (result != null) {
						postPicture(result);
						pictureReady = true;
					} else {
						pictureReady = false;
					}

				}
			}

			/**
			 * Decodes the picked picture.
			 */
			private Bitmap loadBitmapFromUri(final Uri... uri) {
				try {
					// Waits 1.5 seconds before decoding.
					Thread.sleep(1500);
					return AppUtils.decodeUriBitmap(uri[0], getActivity()
							.getApplicationContext());
				} catch (Exception e) {
					// Any failure, including an interrupted sleep, yields null, which leaves
					// pictureReady false.
					return null;
				}
			}

			@Override
			protected final void onPreExecute() {

				// No message is sent once the activity is gone; the task still runs.
				if (isActivityGone()) {
					return;
				}
				((BaseMtripActivity) getActivity())
						.sendEmptyMessage(93);
			}

		}.execute(imageUri);
	}

	@Override
	public final void onDatesSelected(final int startDialogId, final int day,
			final int month) {
		// Syncs the trip for the chosen date in the background and then opens the trip or map.
		UiHelper.syncTripInBackground(((BaseMtripActivity) getActivity()),
				startDialogId, day, month);
		AppNavigator.openTripOrMap(((BaseMtripActivity) getActivity()), true);

	}

	@Override
	public final void onPhotoSourceSelected(final int index) {
		// Index 0 takes a camera photo and index 1 opens the gallery. Any other index does
		// nothing.
		if (index == 0) {
			AppNavigator.takeCameraPhotoFromFragment(this);

		} else if (index == 1) {
			AppNavigator.requestGalleryFromFragment(this);
		}
	}

	/**
	 * Builds an updated place from editedPlace and the form. It returns -1 when Poi.savePlace
	 * succeeds and -100 when there is no loaded place or the save fails.
	 */
	private int saveEditedPlace(final String name, final boolean shared) {
		if (editedPlace != null) {
			final Poi poi = new Poi(editedPlace);

			final Bundle arguments = getArguments();

			poi.subjectId = (arguments.getInt("SUBJECT_ID_MTRIP_1"));

			poi.categoryId = (arguments.getInt("current_category_key"));

			poi.setLatitude(latitude);
			poi.setLongitude(longitude);
			poi.name = (name);

			poi.street = (addressField.getText().toString());
			poi.phone = (phoneField.getText().toString());
			poi.email = (emailField.getText().toString());
			poi.description = (descriptionField.getText().toString());

			poi.alreadySuggested = (false);
			poi.favorite = true;
			// The poiId is set to -1 on the copy before saving.
			poi.poiId = (-1);
			// The picture is touched only when a new one was picked and its URI resolves to a file
			// path.
			if (pictureUri != null) {
				final String pictureUrl = AppUtils.getPathFromUri(pictureUri,
						getActivity());
				if (pictureUrl != null) {
					final File f = new File(pictureUrl);
					// editedPlace is already known to be non-null here. In edit mode this branch
					// runs whenever the decode finished; otherwise only the pictureReady case
					// below does anything.
					if (editMode && this.pictureReady && this.editedPlace != null) {
						// The place counts as replacing a picture when the old place has a
						// non-empty picture name.
						final boolean replacing = this.editedPlace.picture != null
								&& this.editedPlace.picture.length() > 0;
						final String imageName = "local_"
								+ CommonUtils.randomUuid()
								+ ".jpg";
						poi.picture = imageName;

						Picture pic = new Picture();
						pic.poiShareId = editedPlace.shareId;
						pic.poiLocalId = editedPlace.localId;
						pic.imageFileName = imageName;
						pic.hidden = true;
						pic.position = 0;

						pic.setTimeFromLocal(f.lastModified());
						pic.updateLocationFromDevice();

						// The last argument is true only when replacing is true and a file with
						// the new random name already exists.
						ImageFileCache
								.saveFromUri(
										pictureUri,
										pic,
										getActivity().getApplicationContext(),
										false,
										null,
										replacing
												&& ImageFileCache
														.fileExists(pic.imageFileName,
																getActivity()
																		.getApplicationContext()));

					} else {
						// Without a decoded picture, no name is generated and poi.picture keeps
						// the value copied from editedPlace.
						final String generatedName = (pictureReady) ? "local_"
								+ UUID.randomUUID().toString() + ".jpg" : null;
						if (pictureReady) {

							Picture pic = new Picture();

							pic.imageFileName = generatedName;
							pic.hidden = true;
							pic.position = Picture.nextPosition(getDaoService(), generatedName);
							pic.setTimeFromLocal(f.lastModified());
							pic.updateLocationFromDevice();

							if (ImageFileCache.saveFromUri(pictureUri, pic,
									getActivity().getApplicationContext(), false, null,
									true))
								poi.picture = generatedName;
						}
					}
				}
			}

			// As in create mode, a shared place is saved as not private.
			poi.isPrivate = !shared;
			if (Poi.savePlace(poi, false, ((BaseMtripActivity) getActivity()),
					true, getDaoService()))
				return -1;

		}

		return -100;
	}

	/**
	 * Hands the bitmap and this fragment to a BitmapRunnable that runs on the activity's UI
	 * thread, so background tasks can call this.
	 */
	private void postPicture(final Bitmap bitmap) {
		getActivity().runOnUiThread(new BitmapRunnable(this, bitmap));
	}

	/**
	 * Shows the given picture in place of the add-picture button, or the
	 * button again when there is no picture.
	 */
	void showPicture(final Bitmap bitmap) {
		// The views are null after onDestroy, so a late post after closing changes nothing.
		if (addPictureButton != null && pictureView != null) {
			if (bitmap != null) {
				pictureView.setVisibility(View.VISIBLE);
				addPictureButton.setVisibility(View.GONE);
				pictureView.setBackground(new BitmapDrawable(getResources(),
						bitmap));
				return;
			}
			pictureView.setVisibility(View.GONE);
			addPictureButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Connection failures reported through auto-management are not acted on. Suggestions and place
	 * lookups then return no data.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

}
