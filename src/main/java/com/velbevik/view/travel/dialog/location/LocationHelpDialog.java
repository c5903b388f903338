/*
 * Opened through the static open method, the dialog builds a plain AlertDialog with a title, a
 * message and one button. The fragment manager owns the dialog once it is shown.
 */
package com.velbevik.view.travel.dialog.location;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.SafeDialogFragment;

/**
 * Help shown when the ship-location map finds no position: it tells the user the position could
 * not be found and to check the location (GPS) settings. One OK button closes it.
 */
public class LocationHelpDialog extends SafeDialogFragment {

    public static void open(FragmentManager fm) {
        // The tag is the class's toString, so every opening uses the same tag. Nothing here
        // dismisses an earlier copy first.
        new LocationHelpDialog().show(fm, LocationHelpDialog.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built with the hosting activity and the app's alert style. A null positive listener
        // means OK only dismisses the dialog.
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.We_are_unable_to_find_your_location)
                .setMessage(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
