/*
 * Confirmation dialog for deleting the itinerary. open dismisses any copy already shown and packs
 * the request code, button labels, message and title into the arguments for AlertDialogFragment.
 * buildDialog keeps the superclass dialog and only recolours one of its buttons when it appears.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;

public class ResetTripDialogFragment extends AlertDialogFragment {

    public static void open(final FragmentManager fm, final Context context) {
        dismissByTag(fm, ResetTripDialogFragment.class.toString());

        final ResetTripDialogFragment fragment = new ResetTripDialogFragment();
        final Bundle arguments = new Bundle();
        // This 1047 must equal the code tested in TripSettingActivity.onResult2, or the reset task
        // there never runs.
        arguments.putInt("facebook-session", 1047);
        arguments.putString("KEY_BTN_NEGATIVE", context.getString(R.string.Cancel));
        arguments.putString("KEY_BTN_POSITIVE", context.getString(R.string.Delete));
        // No data string is attached, unlike PoiDialogFragment's delete confirmation, which passes
        // the visit id.
        arguments.putString("KY_DATA", null);
        arguments.putString("KY_TEXT",
                context.getString(R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip));
        arguments.putString("title_key", context.getString(R.string.Delete_itinerary));
        fragment.setArguments(arguments);
        fragment.show(fm, ResetTripDialogFragment.class.toString());
    }

    @Override
    protected final AlertDialog buildDialog() {
        final AlertDialog dialog = super.buildDialog();
        // The dialog's buttons are available only once it is shown, so the colour is set in the
        // show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                // colour the positive button red
                dialog.getButton(-1).setTextColor(
                        AppUtils.getColorStateList(ResetTripDialogFragment.this.getContext(), R.drawable._txt_icon_red_color));
            }
        });
        return dialog;
    }
}
