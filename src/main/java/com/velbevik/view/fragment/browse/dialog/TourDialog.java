/*
 * Shows a two-entry list dialog, Load and Save, through AsyncListDialogFragment, which takes its
 * rows from loadItems and its result code from getResultCode, here 899. showTourDialog first
 * dismisses any dialog already shown under this class's tag, then shows a new one with an empty
 * argument bundle.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.Arrays;
import java.util.List;

public class TourDialog extends AsyncListDialogFragment {
    public static void showTourDialog(FragmentManager fragmentManager) {
        dismissByTag(fragmentManager, TourDialog.class.toString());
        TourDialog dialog = new TourDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, TourDialog.class.toString());
    }

    @Override
    protected final List<MarkerInfo> loadItems() {
        return Arrays.asList(
                new MarkerInfo("\u00ca", this.getString(R.string.Load), 12111111),
                new MarkerInfo("\u00c1", this.getString(R.string.Save), 12111112));
    }

    @Override
    protected final int getResultCode() {
        return 899;
    }
}
