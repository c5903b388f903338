/*
 * Full-screen dialog that parses the JSON array passed as "mess" into flight objects and one label
 * per flight, shown in a plain list. The two lists are filled in step, so a row position indexes
 * both. A tap closes this dialog and opens SearchFlightResultDialog with that flight's JSON on the
 * same FragmentManager.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The flights a search found when more than one matches: carrier, number and route of each. A tap
 * shows that flight's result dialog, with the same parent, which adds it.
 */
public class FlightListFragment extends DialogResultHelper {

    /** Told by the flight result tasks once a flight was created or updated from a result. */
    public interface FlightPickerListener {
        /**
         * Takes no arguments; FlightSearchFragment implements it to tell its activity and close
         * the search.
         */
        void onPickerCancelled();
    }

    public static void showFlights(FragmentManager fm, String flightsJson) {
        // Any list already shown under this tag is closed first.
        DialogResultHelper.dismissByTag(fm, FlightListFragment.class.toString());
        FlightListFragment dialog = new FlightListFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // The whole array is passed as one string in the arguments, so it survives recreation and
        // is parsed again in onViewCreated.
        args.putString("mess", flightsJson);
        dialog.setArguments(args);
        dialog.show(fm, FlightListFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ArrayList<JSONObject> flights = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        // A parse failure is logged; flights read before the bad element stay listed and the rest
        // are dropped, and a null or invalid string gives an empty list.
        try {
            JSONArray array = new JSONArray(getArguments().getString("mess"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject flight = array.getJSONObject(i);
                flights.add(flight);
                labels.add(label(flight));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        ListView list = (ListView) view.findViewById(R.id.flightsLV);
        list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The manager is taken before dismiss, so the result dialog opens on the same
                // manager while this one is removed; a detached fragment gets null and opens
                // nothing.
                FragmentManager fm = getFragmentManager();
                dismiss();
                if (fm != null) {
                    SearchFlightResultDialog.showFlightDialog(fm, flights.get(position).toString(), false);
                }
            }
        });
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** "AF 1234  CDG → TIP  10:05" from the search result's carrier, number, airports and time. */
    private static String label(JSONObject flight) {
        // optJSONObject gives null for a missing key, so each missing part is skipped; optString
        // gives an empty string, so a flight with only "1234" is labelled "1234".
        JSONObject carrier = flight.optJSONObject("carrier");
        JSONObject departure = flight.optJSONObject("departureAirport");
        JSONObject arrival = flight.optJSONObject("arrivalAirport");
        StringBuilder sb = new StringBuilder();
        if (carrier != null) {
            sb.append(carrier.optString("iata")).append(' ');
        }
        sb.append(flight.optString("flightNumber"));
        // The route is added only when both airports are present.
        if (departure != null && arrival != null) {
            sb.append("  ").append(departure.optString("iata")).append(" \u2192 ").append(arrival.optString("iata"));
        }
        String time = flight.optString("departureTime");
        // An empty departure time adds nothing to the label.
        if (time.length() > 0) {
            sb.append("  ").append(time);
        }
        return sb.toString();
    }
}
