/*
 * Builds the share menu as a list dialog. loadItems supplies three fixed rows and getResultCode
 * supplies the code the selection is reported under. show and show4 put the menu up on the
 * fragment manager they are given.
 */
package com.velbevik.view.album;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Share menu of a full-screen picture: postcard (12111111), email (12111112) or Facebook
 * (12111113). The chosen id goes under result code 1046 to the parent fragment, or else to the
 * activity, through ListDialogFragment.ItemSelectionListener.
 */
public class ShareOptionsDialog extends AsyncListDialogFragment {

    @Override
    protected final int getResultCode() {
        return 1046;
    }

    /**
     * Shows the menu from an activity (album screens).
     */
    public static void show(FragmentManager fm) {
        // Dismissing by the same tag first keeps at most one instance of this menu showing.
        dismissByTag(fm, ShareOptionsDialog.class.toString());
        ShareOptionsDialog dialog = new ShareOptionsDialog();
        // An empty argument bundle is attached so getArguments never returns null for this dialog.
        dialog.setArguments(new Bundle());
        dialog.show(fm, ShareOptionsDialog.class.toString());
    }

    /**
     * Shows the menu from a fragment's child manager (picture pagers); the fragment gets the result.
     */
    public static void show4(FragmentManager childFm) {
        // Identical to show; the only difference is the manager the caller passes in.
        show(childFm);
    }

    @Override
    protected final List<MarkerInfo> loadItems() {
        ArrayList<MarkerInfo> models = new ArrayList<>();
        // Row order here is the menu order. Each row carries an icon glyph, a translated label and
        // the id sent back on selection.
        models.add(new MarkerInfo("!", getString(R.string.Postcard), 12111111));
        models.add(new MarkerInfo("\"", getString(R.string.Email), 12111112));
        models.add(new MarkerInfo("M", getString(R.string.Facebook), 12111113));
        return models;
    }
}
