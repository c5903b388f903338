/*
 * Shows a rating prompt with rate now, remind later and don't ask again buttons. Each button is
 * handled by its own listener class, which records the choice in AppSettings and dismisses this
 * dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;

public class RateAppDialog extends LocationFragment {

    public static void showDialog(FragmentManager fm) {
        // Any earlier instance found by tag is removed in its own transaction before the new
        // dialog is shown; the commit also runs when nothing was removed.
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag(RateAppDialog.class.toString());
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.commit();

        // create a new DialogFragment instance
        final RateAppDialog dialog = new RateAppDialog();
        // display the dialog
        dialog.show(fm, RateAppDialog.class.toString());
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }
    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_mtrip_guide_activity, container);
        // Each listener keeps this dialog so it can reach the host activity and dismiss the
        // dialog.
        v.findViewById(R.id.yesRateItBtn).setOnClickListener(new RateYesClickListener(this));
        v.findViewById(R.id.remindMeLaterBtn).setOnClickListener(new RateLaterClickListener(this));
        v.findViewById(R.id.dontAskAgainBtn).setOnClickListener(new RateNeverClickListener(this));
        return v;
    }
}
