/*
 * Shows a small dialog with mail and Facebook buttons for sharing the journal. Each button gets a
 * listener that holds this dialog, performs the share through the host activity and then dismisses
 * the dialog. The location hooks inherited from LocationFragment are overridden with an empty
 * result handler and a disabled receiver.
 */
package com.velbevik.view.fragment.dialogs;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

public class JournalShareLinkDialog extends LocationFragment {

    @Override
    public final void onLocationResult(int request, int result, Location location) {
    }

    /**
     * Returning false reports the location receiver as disabled; together with the empty
     * onLocationResult above, this dialog makes no use of location data.
     */
    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    public static void showDialog(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, JournalShareLinkDialog.class.toString());
        JournalShareLinkDialog dialog = new JournalShareLinkDialog();
        dialog.show(fm, JournalShareLinkDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide_trip_journal_share_journal_link_dialog, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each listener keeps a reference to this dialog so it can reach the host activity and DAO
        // helpers and dismiss the dialog once the share starts.
        view.findViewById(R.id.shareByMailBtn).setOnClickListener(new JournalShareMailListener(this));
        view.findViewById(R.id.shareByFacebookBtn).setOnClickListener(new JournalShareFacebookListener(this));
    }
}
