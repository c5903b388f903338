/*
 * Opens a yes/no confirmation for deleting a visit from the trip when the delete row of
 * SwitchPoiDialog is tapped; the deletion itself happens in SwitchPoiDialog.onAccepted.
 */
package com.velbevik.view.trip.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;

final class DeleteClickListener implements View.OnClickListener {

    private final SwitchPoiDialog dialog;

    private final FragmentManager fragmentManager;

    public DeleteClickListener(SwitchPoiDialog dialog, FragmentManager fragmentManager) {
        this.dialog = dialog;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        // The question's string resource id also serves as the request code, and onAccepted tests
        // that value before deleting. fragmentManager is the dialog's child fragment manager.
        AppNavigator.showOkDialog(fragmentManager, dialog.getString(R.string.YES), dialog.getString(R.string.NO),
                dialog.getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), R.string.Do_you_want_to_delete_this_visit_from_your_trip__, null);
    }

}
