/*
 * Title-less dialog shell that hosts a ShareLinkContentFragment as a child. showDialog stores a
 * facebook-session value of -111 in the arguments, and onViewCreated forwards that same bundle to
 * the child when it adds the child to fragment_container.
 */
package com.velbevik.view.fragment.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class ShareTripLinkDialog extends DialogResultHelper {

    public static void showDialog(FragmentManager fm) {
        dismissByTag(fm, ShareTripLinkDialog.class.toString());

        ShareTripLinkDialog dialog = new ShareTripLinkDialog();
        // The style is set before show, so the dialog window is created without a title; theme 0
        // keeps the default theme for that style.
        dialog.setStyle(STYLE_NO_TITLE, 0);

        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        dialog.setArguments(args);
        dialog.show(fm, ShareTripLinkDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_trip_link_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After a configuration change the child fragment manager restores the earlier
        // ShareLinkContentFragment itself, so adding a new one here would put two in the
        // container.
        if (savedInstanceState != null) return;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        ShareLinkContentFragment fragment = new ShareLinkContentFragment();
        // The child receives this dialog's argument bundle, so keys set in showDialog, such as
        // facebook-session, are visible to it.
        fragment.setArguments(getArguments());

        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }
}
