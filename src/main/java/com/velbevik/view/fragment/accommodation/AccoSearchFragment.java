/*
 * Edits a trip accommodation: create a new one, or edit or delete an existing one. The city field
 * autocompletes through Google Places. Picking a prediction fetches the place, fills the address
 * and phone, and stores its LatLng as the field's tag. onActivityCreated loads the main voyage's
 * dates, plus the POI's details when a POI id argument is given, in the background. It then
 * prefills the form and shows the delete button. updateSearchState reveals the extra fields and
 * turns on the host's validation once a name, a location and a start date exist. AccoSaveTask
 * reads and locks the package-private views to save, and the delete button's task removes the
 * accommodation on the server and then locally.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.VoyageQueries;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.flight.FlightActionView;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AccoSearchFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener,
                                                                     DatePickerFragment.OnDateChosenListener,
                                                                     GoogleApiClient.OnConnectionFailedListener {

  /**
   * Fields without private are read and toggled by AccoSaveTask in the same package.
   */
  View rootView;
  EditTextAutoCompleteTVMtrip cityField;
  EditTextMtrip addressField;
  EditTextMtrip bookingField;
  EditTextMtrip phoneField;
  EditTextMtrip roomTypeField;
  EditTextMtrip commentField;
  private WaitingButton deleteButton;
  /**
   * This child fragment is found by id in onViewCreated. Start and end times below 2 mean unset.
   */
  TowDateFragment dateFragment;
  private View additionalInfoLayout;
  private PlaceAutocompleteAdapter placeAdapter;

  /**
   * The activity auto-manages this client from onActivityCreated, and onDestroy stops that.
   */
  protected GoogleApiClient apiClient;

  /**
   * Created in onActivityCreated. AccoSaveTask uses it to reverse-geocode the chosen location.
   */
  Geocoder geocoder;

  /**
   * Handles the lookup started by itemClickListener and releases the buffer on both the failure
   * and the success path.
   */
  private ResultCallback<PlaceBuffer> placeCallback = new ResultCallback<PlaceBuffer>() {

    @Override
    public void onResult(@NonNull PlaceBuffer places) {

      if (!places.getStatus().isSuccess()) {
        places.release();
        return;
      }

      // Only the first place in the buffer is read.
      final Place place = places.get(0);

      // An empty address or phone leaves the existing field text as it is rather than clearing it.
      CharSequence address = place.getAddress();

      if (!AppUtils.isEmpty(address)) {

        addressField.setText(address.toString());
      }

      CharSequence phone = place.getPhoneNumber();

      if (!AppUtils.isEmpty(phone)) {

        phoneField.setText(phone.toString());
      }

      // The LatLng tag marks the city as resolved. Both updateSearchState and AccoSaveTask depend
      // on it.
      cityField.setTag(place.getLatLng());

      updateSearchState();

      places.release();
    }
  };

  /**
   * The city field uses this listener, so picking a prediction resolves it by place id, and
   * placeCallback receives the result asynchronously.
   */
  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

      final PlaceAutocompleteAdapter.PlaceAutocomplete item = placeAdapter.getPrediction(position);

      final String placeId = item.getPlaceId();

      PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(apiClient, placeId);

      placeResult.setResultCallback(placeCallback);
    }
  };

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {

    return inflater.inflate(R.layout.search_acco_fragment, container, false);
  }

  @Override
  public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    additionalInfoLayout = view.findViewById(R.id.additionalAccoInfoLL);

    dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);

    addressField = view.findViewById(R.id.addressETM);

    phoneField = view.findViewById(R.id.phoneETM);

    bookingField = view.findViewById(R.id.reservationETM);

    roomTypeField = view.findViewById(R.id.typeOfRoomETM);

    commentField = view.findViewById(R.id.commentETM);

    cityField = view.findViewById(R.id.depCityET);

    rootView = view.findViewById(R.id.myCoordinatorLayout);

    cityField.setOnItemClickListener(itemClickListener);

    // Clearing the city also drops its location and empties the detail fields. The dates are kept.
    this.cityField.setCleanBtnOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(final View v) {

        AccoSearchFragment.this.cityField.setTag(null);
        AccoSearchFragment.this.addressField.clearText();
        AccoSearchFragment.this.phoneField.clearText();
        AccoSearchFragment.this.bookingField.clearText();
        AccoSearchFragment.this.roomTypeField.clearText();
        AccoSearchFragment.this.commentField.clearText();

        AccoSearchFragment.this.updateSearchState();
      }
    });

    // Typing never sets the tag; only empty text clears it. Edited text therefore keeps the
    // earlier location until the field is cleared or a new place is picked.
    this.cityField.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChangeListener() {

      @Override
      public final void onTextChanged2(final Editable s) {

        if (AppUtils.isEmpty(s)) {
          AccoSearchFragment.this.cityField.setTag(null);
        }

        AccoSearchFragment.this.updateSearchState();
      }
    });

    // The button stays hidden until the initial load finds an existing POI.
    this.deleteButton = view.findViewById(R.id.waitingDeleteBtn);

    this.deleteButton.setVisibility(View.GONE);

    this.deleteButton.setWaitingTask(new WaitingButton.WaitingTask<Boolean>() {

      @Override
      public final Boolean compute() {

        return tryLinkPoi();
      }

      // Returns TRUE only when the mapped accommodation was deleted on the server and then
      // locally. A zero POI id, a missing relation map, a refused request or any exception gives
      // FALSE.
      private Boolean tryLinkPoi() {

        try {

          final int poiId = AccoSearchFragment.this.getArguments().getInt("ID_POI_KEY");

          if (poiId > 0) {

            final Context context = AccoSearchFragment.this.getActivity().getApplicationContext();

            final String poiIdRelationJSONString = ((BaseMtripActivity) AccoSearchFragment.this.getActivity()).getPrefs().getString("HACK_ACCO_ID_RELATION_POI_" + AppSession.getInstance(context).getAppName() + "_" + AppSession.getLegacyCategoryId(
              context));

            if (!CommonUtils.isBlank(poiIdRelationJSONString)) {

              final JSONObject poiIdRelation = new JSONObject(poiIdRelationJSONString);

              // The remote accommodation id comes from the same preference map AccoSaveTask uses.
              // optInt yields 0 when the POI has no entry.
              final int mappedAccoId = poiIdRelation.optInt("" + AccoSearchFragment.this.getDatabase().getRemoteId(poiId, "zpoi"));

              AccoSearchFragment.this.getDatabase();

              // The local POI is removed only after the server accepts the delete, so a failed
              // or refused request leaves local data intact.
              final ApiResult<String> deleted = AccommodationApi.deleteAccommodation(context, mappedAccoId);
              if (deleted != null && deleted.isSuccess()) {

                AccoSearchFragment.this.getDatabase().deletePoiData(new Poi(poiId), AccoSearchFragment.this.getDatabase());

                // The voyage is refreshed only after the local POI is gone, so the refresh
                // reflects the deletion.
                VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) AccoSearchFragment.this.getActivity());

                return Boolean.TRUE;
              }
            }
          }
        } catch (final Exception e) {

          AppUtils.logException(e, false);
        }

        return Boolean.FALSE;
      }

      @Override
      public final boolean isSuccess(final Boolean deleted) {

        // With no activity, the result is dropped without any message.
        if (AccoSearchFragment.this.isActivityUnavailable()) {

          return false;

        } else if (!deleted.booleanValue()) {

          AppNavigator.showErrorDialogOnly((BaseMtripActivity) AccoSearchFragment.this.getActivity(),
                                           AccoSearchFragment.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));

        } else {

          GuideUtils.showShortToast(AccoSearchFragment.this.getActivity(), AccoSearchFragment.this.getString(R.string.The_accommodation_has_been_deleted));

          // The lookup order matches AccoSaveTask: the listener is looked for in the activity
          // first, while the dialog-closing step checks the parent fragment first.
          if (AccoSearchFragment.this.getActivity() instanceof AccoActionListener) {
            ((AccoActionListener) AccoSearchFragment.this.getActivity()).onAccoDeleted();
          } else if (AccoSearchFragment.this.getParentFragment() instanceof AccoActionListener) {
            ((AccoActionListener) AccoSearchFragment.this.getParentFragment()).onAccoDeleted();
          }

          if (AccoSearchFragment.this.getParentFragment() instanceof FlightActionView) {

            ((FlightActionView) AccoSearchFragment.this.getParentFragment()).dismissDialog();

          } else if (AccoSearchFragment.this.getActivity() instanceof FlightActionView) {

            ((FlightActionView) AccoSearchFragment.this.getActivity()).dismissDialog();
          }
        }

        return deleted.booleanValue();
      }

      // No precondition is checked and no field is locked during a delete.
      @Override
      public final boolean shouldRun() {

        return true;
      }

      @Override
      public final void onStart() {

      }});

    // Visibility is updated here only when the fragment is shown. The background load started in
    // onActivityCreated calls updateSearchState again when it finishes.
    if (getUserVisibleHint()) {

      updateSearchState();
    }
  }

  /**
   * The extra info is shown only with non-blank city text, a location tag and, if the date
   * fragment exists, a start time of at least 2. For example, a typed name without a picked
   * prediction keeps it hidden because the tag is null.
   */
  private void updateSearchState() {

    // a start time below 2 means that no date has been picked yet
    if (!CommonUtils.isBlank(this.cityField.getText().toString()) && this.cityField.getTag() != null && (this.dateFragment == null || this.dateFragment.getStartTime() >= 2L)) {

      setAdditionalInfoVisible(true);

    } else {

      setAdditionalInfoVisible(false);
    }
  }

  /**
   * INVISIBLE keeps the layout's space. The same flag turns validation on or off in a
   * FlightActionView host, checking the parent fragment first.
   */
  private void setAdditionalInfoVisible(final boolean visible) {

    this.additionalInfoLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    if (this.getParentFragment() instanceof FlightActionView) {

      ((FlightActionView) this.getParentFragment()).setValidationEnabled(visible);

    } else if (this.getActivity() instanceof FlightActionView) {

      ((FlightActionView) this.getActivity()).setValidationEnabled(visible);
    }
  }

  @Override
  public void onActivityCreated(@Nullable final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    Analytics.logActivityView("Search accomodation");

    this.geocoder = new Geocoder(this.getActivity(), Locale.getDefault());

    // enableAutoManage ties the client's connection to the activity's lifecycle and sends
    // connection failures to onConnectionFailed, which ignores them.
    this.apiClient = new GoogleApiClient.Builder(this.getActivity().getApplicationContext())
            .enableAutoManage(this.getActivity(), 0 , this)
            .addApi(Places.GEO_DATA_API).build();

    final AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setTypeFilter(59).build();

    // The adapter asks for predictions through apiClient, narrowed by typeFilter.
    this.placeAdapter = new PlaceAutocompleteAdapter(this.getActivity().getApplicationContext(), this.apiClient, typeFilter);

    this.cityField.setAdapter(this.placeAdapter);

    // This lets a FlightActionView host re-check its validation now that this fragment's views are
    // ready.
    if (this.getParentFragment() instanceof FlightActionView) {

      ((FlightActionView) this.getParentFragment()).refreshValidation();

    } else if (this.getActivity() instanceof FlightActionView) {

      ((FlightActionView) this.getActivity()).refreshValidation();
    }

    // The database reads run off the main thread. result[0] holds the voyage's dates, and
    // result[1] holds the POI when a POI id was given.
    new AsyncTask<Void, Void, Object[]>() {

      @Override
      protected Object[] doInBackground(final Void... params) {

        return loadInitialData();
      }

      @Override
      protected void onPostExecute(final Object[] result) {

        super.onPostExecute(result);

        // The fragment may have lost its activity during the load, so it stops before touching any
        // view.
        if (AccoSearchFragment.this.isActivityUnavailable()) {

          return;
        }

        if (result != null && result.length > 0) {

          if (result.length > 0) {

            // Two dates are expected and are used as the start and end of the date fragment.
            final Date[] dates = (Date[]) result[0];

            if (dates != null) {

              AccoSearchFragment.this.dateFragment.setDates(dates[0].getTime(), dates[1].getTime(), true, AccoSearchFragment.this.getActivity().getApplicationContext());
            }
          }

          if (result.length > 1) {

            final Poi poi = (Poi) result[1];

            if (poi != null) {

              AccoSearchFragment.this.addressField.setText(poi.address);
              AccoSearchFragment.this.phoneField.setText(poi.phone);
              AccoSearchFragment.this.bookingField.setText(poi.reservationCode);
              AccoSearchFragment.this.cityField.setText(poi.name);
              // The location tag is restored from the POI, so an edited entry counts as resolved
              // without a new autocomplete pick.
              AccoSearchFragment.this.cityField.setTag(poi.h());
              AccoSearchFragment.this.roomTypeField.setText(poi.roomType);
              AccoSearchFragment.this.commentField.setText(poi.info);

              // Delete is offered only for an existing POI.
              AccoSearchFragment.this.deleteButton.setVisibility(View.VISIBLE);
            }
          }
        }

        // This runs even when loading failed, so visibility and host validation match the current
        // fields.
        AccoSearchFragment.this.updateSearchState();
      }

      private Object[] loadInitialData() {

        try {

          final int poiId = AccoSearchFragment.this.getArguments().getInt("ID_POI_KEY");

          final MtripDao database = AccoSearchFragment.this.getDatabase();

          if (poiId > 0) {

            return new Object[]{VoyageQueries.loadMainVoyage(database).dates, Poi.loadVisitDetails(poiId, AccoSearchFragment.this.getArguments().getBoolean("takeFirstCurrentDayNumber"), database)};

          } else {

            return new Object[]{VoyageQueries.loadMainVoyage(database).dates};
          }

        } catch (final Exception e) {

          AppUtils.logException(e, false);

          // A null result makes onPostExecute skip prefilling.
          return null;
        }
      }
    }.execute();
  }

  @Override
  public final void onDateChosen(final long timestamp, final boolean arrival) {

    this.updateSearchState();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Once the activity is gone, the views may no longer be usable, so nothing is updated.
    if (this.isActivityUnavailable()) {

      return;
    }

    this.updateSearchState();
  }

  /**
   * A public entry point for hosts to re-check visibility and validation.
   */
  public final void refresh() {

    this.updateSearchState();
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    this.placeAdapter = null;

    this.rootView = null;

    if (this.apiClient != null) {

      // stopAutoManage needs the activity, so it runs before the client reference is dropped.
      this.apiClient.stopAutoManage(getActivity());

      this.apiClient = null;
    }

    // The views are nulled so that none are held past onDestroy. This is why templateMethod
    // null-checks each one.
    this.addressField = null;

    this.phoneField = null;

    this.bookingField = null;

    this.roomTypeField = null;

    this.commentField = null;

    this.geocoder = null;

    this.additionalInfoLayout = null;

    this.deleteButton = null;

    this.dateFragment = null;

    this.cityField = null;

    this.placeCallback = null;
  }

  /**
   * The host activity or the parent fragment implements this, and the activity is checked first.
   * Each callback fires only after a successful save or delete.
   */
  public interface AccoActionListener {

    void onAccoAdded();
    void onAccoUpdated();
    void onAccoDeleted();
  }
}
