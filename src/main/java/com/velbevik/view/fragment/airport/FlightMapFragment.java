/*
 * Wraps the gate map in a full-screen dialog. show builds an argument Bundle and displays the
 * dialog under its class-name tag, onCreateView supplies an empty full-size container, and
 * onViewCreated places map.locate.FlightMapFragment in it with a copy of those arguments. The
 * dialog itself only carries the arguments through to the child.
 */
package com.velbevik.view.fragment.airport;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.SafeDialogFragment;

/**
 * The in-app airport map of a flight (travel/FlightDetailFragment opens it once the airport guide
 * is selected): a full-screen dialog holding the gate map, map.locate.FlightMapFragment, which
 * reads the airport, gate, terminal, side and previous flight from the arguments given here.
 */
public class FlightMapFragment extends SafeDialogFragment {

    /**
     * Opens the map for the airport iata; an instance already shown is dismissed first. gate is
     * the gate to show (the estimated one when known), flightId the previous flight whose arrival
     * gate is shown too.
     */
    public static void show(FragmentManager fm, String iata, String status, String estimatedGate, String departureTime,
            String gate, String terminal, boolean arrivalAirport, int flightId) {
        // Dismissing by the same tag that show uses below keeps only one map dialog on screen, so
        // a second call replaces the first.
        DialogResultHelper.dismissByTag(fm, FlightMapFragment.class.toString());
        FlightMapFragment dialog = new FlightMapFragment();
        // The full-screen theme is set before show so the dialog is built with it.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("iata", iata);
        args.putString("status", status);
        args.putString("estimated_departureGate", estimatedGate);
        args.putString("departure_time", departureTime);
        args.putString("gate", gate);
        args.putString("terminal", terminal);
        args.putBoolean("is_arrival", arrivalAirport);
        args.putInt("previous_flight_id", flightId);
        dialog.setArguments(args);
        dialog.show(fm, FlightMapFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        // The container gets the fixed id R.id.fragment_container because onViewCreated both looks
        // up the child and adds it by that id.
        content.setId(R.id.fragment_container);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child is restored with the dialog's state, so it is added only on first creation.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            com.velbevik.view.fragment.map.locate.FlightMapFragment map =
                    new com.velbevik.view.fragment.map.locate.FlightMapFragment();
            // The child gets a new top-level Bundle holding the same entries, so it does not share
            // this dialog's arguments object.
            map.setArguments(new Bundle(getArguments()));
            // commit schedules the add, which runs after onViewCreated returns.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, map).commit();
        }
    }
}
