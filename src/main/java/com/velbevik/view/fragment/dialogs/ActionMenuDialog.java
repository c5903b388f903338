/*
 * Builds an action menu dialog whose items depend on two flags kept in its argument bundle.
 * showDialog first calls dismissByTag with the same tag that show uses, stores the check-in and
 * camera flags, then shows the new instance. loadItems later reads those flags back through
 * getArguments and returns the item list to the AsyncListDialogFragment base.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuDialog extends AsyncListDialogFragment {
    /**
     * Returns the result code from this dialog
     *
     * @return The result code
     */
    @Override
    protected final int getResultCode() {
        return 1044;
    }

    public static void showDialog(FragmentManager fm, boolean checkin, boolean isCamera, Context context) {
        dismissByTag(fm, ActionMenuDialog.class.toString());

        ActionMenuDialog dialog = new ActionMenuDialog();

        Bundle args = new Bundle();
        args.putBoolean("withCheckin", checkin);
        // The camera entry needs both the caller's flag and a device camera: isCamera true on a
        // device where hasCamera returns false stores false.
        args.putBoolean("withCamera", isCamera && AppUtils.hasCamera(context));
        dialog.setArguments(args);
        dialog.show(fm, ActionMenuDialog.class.toString());
    }

    /**
     * Loads the menu items to display in the dialog
     *
     * @return The menu items
     */
    @Override
    protected final List<MarkerInfo> loadItems() {
        // The order is fixed: optional camera item, optional check-in item, then note and import
        // always, so the list holds two to four items. For example, checkin true and withCamera
        // false gives Check In, Write a note, Import a picture; a null argument bundle gives only
        // the last two.
        ArrayList<MarkerInfo> models = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null && args.getBoolean("withCamera", false)) {
            models.add(new MarkerInfo("!", getString(R.string.Take_a_picture), 12111114));
        }
        if (args != null && args.getBoolean("withCheckin", false)) {
            models.add(new MarkerInfo("M", getString(R.string.Check_In), 12111111));
        }
        models.add(new MarkerInfo("\"", getString(R.string.Write_a_note), 12111112));
        models.add(new MarkerInfo("!", getString(R.string.Import_a_picture), 12111113));
        return models;
    }
}
