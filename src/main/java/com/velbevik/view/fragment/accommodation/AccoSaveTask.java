/*
 * Saves the accommodation form of AccoSearchFragment to the server as a WaitingButton task.
 * shouldRun checks the city name, the dates and the network. onStart locks the form fields.
 * compute builds the accommodation JSON and posts a new entry or updates an existing one.
 * isSuccess reports the outcome to an AccoActionListener host, closes a FlightActionView dialog
 * and unlocks the fields again. The task reads and changes the fragment's package-private views,
 * arguments, database and geocoder directly, and a null result from compute stands for every
 * failed save.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.location.Address;
import android.support.design.widget.Snackbar;

import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.api.AccommodationApi;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightActionView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccoSaveTask implements WaitingButton.WaitingTask<ApiResult<String>> {

  /**
   * onStart and shouldRun use these views without null checks, while the finally block in
   * templateMethod tolerates views that onDestroy has cleared.
   */
  final AccoSearchFragment fragment;

  AccoSaveTask(final AccoSearchFragment accoSearchFragment) {

    this.fragment = accoSearchFragment;
  }

  @Override
  public final boolean isSuccess(final ApiResult<String> createdAccommodation) {

    return templateMethod(createdAccommodation);
  }

  private boolean templateMethod(final ApiResult<String> createdAccommodation) {

    // This returns before the try, so the finally block never runs here and the fields locked by
    // onStart stay disabled.
    if (this.fragment.isActivityUnavailable()) {

      return false;
    }

    try {

      // A null result covers two cases: an error caught in submitAccommodation, and a POI edit
      // with no mapped accommodation id. Both end in the same connection error dialog.
      if (createdAccommodation == null || !createdAccommodation.isSuccess()) {

        AppNavigator.showErrorDialogOnly((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));

        return false;

      } else {

        // A positive POI id (or an accommodation handed over by its detail) means an edit, so the
        // listener gets onAccoUpdated instead of onAccoAdded.
        if (this.fragment.getArguments().getInt("ID_POI_KEY") > 0 || this.fragment.getArguments().getString("KY_DATA") != null) {

          // The host activity is checked before the parent fragment. If neither implements
          // AccoActionListener, no callback fires.
          if (this.fragment.getActivity() instanceof AccoSearchFragment.AccoActionListener) {
            ((AccoSearchFragment.AccoActionListener) this.fragment.getActivity()).onAccoUpdated();
          } else if (this.fragment.getParentFragment() instanceof AccoSearchFragment.AccoActionListener) {
            ((AccoSearchFragment.AccoActionListener) this.fragment.getParentFragment()).onAccoUpdated();
          }

        } else {

          if (this.fragment.getActivity() instanceof AccoSearchFragment.AccoActionListener) {
            ((AccoSearchFragment.AccoActionListener) this.fragment.getActivity()).onAccoAdded();
          } else if (this.fragment.getParentFragment() instanceof AccoSearchFragment.AccoActionListener) {
            ((AccoSearchFragment.AccoActionListener) this.fragment.getParentFragment()).onAccoAdded();
          }
        }


        // Here the parent fragment is checked before the activity, which is the opposite order
        // from the listener lookup above.
        if (this.fragment.getParentFragment() instanceof FlightActionView) {

          ((FlightActionView) this.fragment.getParentFragment()).dismissDialog();

        } else if (this.fragment.getActivity() instanceof FlightActionView) {

          ((FlightActionView) this.fragment.getActivity()).dismissDialog();
        }

        return false;
      }

    } catch (final Exception e) {

      // Any exception thrown by the listener or dialog calls lands here and shows the same error
      // as a failed request.
      AppNavigator.showErrorDialogOnly((BaseMtripActivity) this.fragment.getActivity(),
                                       this.fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));

      AppUtils.logException(e, false);

      return false;

    } finally {

      // This undoes onStart's locking on every path past the activity check.
      if (this.fragment.dateFragment != null) {

        this.fragment.dateFragment.setLayoutsEnabled(true);
      }

      if (this.fragment.bookingField != null) {
        this.fragment.bookingField.setEnabled(true);
      }

      if (this.fragment.addressField != null) {
        this.fragment.addressField.setEnabled(true);
      }

      if (this.fragment.phoneField != null) {
        this.fragment.phoneField.setEnabled(true);
      }

      if (this.fragment.bookingField != null) {
        this.fragment.bookingField.setEnabled(true);
      }

      if (this.fragment.roomTypeField != null) {
        this.fragment.roomTypeField.setEnabled(true);
      }

      if (this.fragment.commentField != null) {
        this.fragment.commentField.setEnabled(true);
      }

      if (this.fragment.cityField != null) {
        this.fragment.cityField.setEnabled(true);
      }
    }
  }

  @Override
  public final ApiResult<String> compute() {

    return submitAccommodation();
  }

  @Override
  public final boolean shouldRun() {

    // The checks run in order and stop at the first failure, each with its own snackbar: city
    // text, start date, date order, then network.
    if (CommonUtils.isBlank(this.fragment.cityField.getText().toString())) {

      Snackbar.make(this.fragment.rootView, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();

      return false;
    }

    final long start = this.fragment.dateFragment.getStartTime();
    final long stop = this.fragment.dateFragment.getEndTime();

    // A time below 2 counts as not picked, so a start of 0 or 1 fails here.
    if (start < 2L) {

      Snackbar.make(this.fragment.rootView, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();

      return false;
    }

    // The order check needs a set end time, so a start with an end of 0 or 1 passes.
    if (stop > 2L && new Date(start).after(new Date(stop))) {

      Snackbar.make(this.fragment.rootView, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();

      return false;
    }

    // The activity's network check decides the last gate. Its return value decides whether compute
    // runs.
    return ((BaseMtripActivity) this.fragment.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
  }

  @Override
  public final void onStart() {

    // Every editable field is locked while the request is pending. templateMethod's finally block
    // unlocks them.
    this.fragment.dateFragment.setLayoutsEnabled(false);

    this.fragment.addressField.setEnabled(false);

    this.fragment.phoneField.setEnabled(false);

    this.fragment.bookingField.setEnabled(false);

    this.fragment.roomTypeField.setEnabled(false);

    this.fragment.commentField.setEnabled(false);

    this.fragment.cityField.setEnabled(false);
  }

  private ApiResult<String> submitAccommodation() {

    try {

      final JSONObject accoJson = new JSONObject();

      // The name is the city field's text, which is either the chosen autocomplete text or the POI
      // name loaded for an edit.
      accoJson.put("name", this.fragment.cityField.getText().toString());

      accoJson.put("address", this.fragment.addressField.getText().toString());

      accoJson.put("active_for_every_traveler", false);

      // The start and end are epoch milliseconds. They are formatted as local calendar days, so
      // the time of day is dropped.
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

      accoJson.put("from_date", format.format(this.fragment.dateFragment.getStartTime()));

      // The end date is optional, so "to_date" is only sent once one is set.
      if (this.fragment.dateFragment.getEndTime() > 2L) {

        // The end time passes the same above-2 test as shouldRun, so an end of 0 or 1 sends only
        // from_date.
        accoJson.put("to_date", format.format(this.fragment.dateFragment.getEndTime()));
      }

      accoJson.put("phone", this.fragment.phoneField.getText().toString());

      // The place callback or the POI load sets this tag. Without it, neither a location nor a
      // city is sent.
      final LatLng cityLocation = (LatLng) this.fragment.cityField.getTag();

      if (cityLocation != null) {

        final JSONObject locationJson = new JSONObject();

        locationJson.put("latitude", cityLocation.latitude);

        locationJson.put("longitude", cityLocation.longitude);

        accoJson.put("location", locationJson);

        // Only one reverse-geocoding result is asked for. An IO failure here falls to the catch
        // and aborts the whole save with null.
        final List<Address> results = this.fragment.geocoder.getFromLocation(cityLocation.latitude, cityLocation.longitude, 1);

        if (results != null && results.size() > 0) {

          final Address result = results.get(0);

          String city = result.getLocality();

          String state = result.getAdminArea();

          String postcode = result.getPostalCode();

          // The city falls back from locality to admin area to postal code. For example, a blank
          // locality with an admin area sends the admin area. If all three are blank, no city key
          // is sent.
          if (!CommonUtils.isBlank(city)) {

            accoJson.put("city", city);

          } else if (!CommonUtils.isBlank(state)) {

            accoJson.put("city", state);

          } else if (!CommonUtils.isBlank(postcode)) {

            accoJson.put("city", postcode);
          }
        }
      }

      final String booking = this.fragment.bookingField.getText().toString();

      accoJson.put("booking_number", booking);

      final String type = this.fragment.roomTypeField.getText().toString();

      accoJson.put("type_of_room", type);

      final String comment = this.fragment.commentField.getText().toString();

      accoJson.put("info", comment);

      // Booking, room type and comment go both at top level and into a single traveler entry. When
      // all three are blank, the array holds one empty object instead.
      final JSONArray travelersArray = new JSONArray();

      if (CommonUtils.isBlank(booking) && CommonUtils.isBlank(type) && CommonUtils.isBlank(comment)) {

        travelersArray.put(new JSONObject());

      } else {

        final JSONObject glider = new JSONObject();

        glider.put("booking_number", booking);

        glider.put("type_of_room", type);

        glider.put("info", comment);

        travelersArray.put(glider);
      }

      accoJson.put("travelers_details", travelersArray);

      final MtripDao databasePlus = this.fragment.getDatabase();

      final int poiId = this.fragment.getArguments().getInt("ID_POI_KEY");

      final Context context = this.fragment.getActivity().getApplicationContext();

      ApiResult<String> createdAccommodation;
      // Handed-over accommodation JSON takes priority over a POI id. With neither, a new
      // accommodation is posted.
      final String edited = this.fragment.getArguments().getString("KY_DATA");

      if (edited != null) {

        // optInt gives 0 when the handed-over JSON has no id.
        createdAccommodation = AccommodationApi.updateAccommodation(context, accoJson, new JSONObject(edited).optInt("id"));

      } else if (poiId > 0) {

        // The preference key joins the app name and the legacy category id. Its JSON value maps
        // the POI's remote id from zpoi to an accommodation id.
        final String poiIdRelationJSONString = ((BaseMtripActivity) this.fragment.getActivity()).getPrefs().getString("HACK_ACCO_ID_RELATION_POI_" + AppSession.getInstance(
          context).getAppName() + "_" + AppSession.getLegacyCategoryId(context));

        if (!CommonUtils.isBlank(poiIdRelationJSONString)) {

          final JSONObject poiIdRelation = new JSONObject(poiIdRelationJSONString);

          final int mappedAccoId = poiIdRelation.optInt("" + this.fragment.getDatabase().getRemoteId(poiId, "zpoi"));

          // A missing map or an unmapped POI (optInt gives 0) leaves the result null without any
          // request, and isSuccess then shows the error dialog.
          if (mappedAccoId > 0) {

            createdAccommodation = AccommodationApi.updateAccommodation(context, accoJson, mappedAccoId);

          } else {

            createdAccommodation = null;
          }
        } else {

          createdAccommodation = null;
        }
      } else {

        createdAccommodation = AccommodationApi.postAccommodation(context, accoJson);
      }

      // The voyage refresh runs after every branch, including the null ones, before the result is
      // returned.
      VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) this.fragment.getActivity());

      return createdAccommodation;

    } catch (Throwable t) {

      // Catching Throwable rather than Exception means every failure reaches isSuccess as null.
      AppUtils.logException(t, true);

      return null;
    }
  }
}
