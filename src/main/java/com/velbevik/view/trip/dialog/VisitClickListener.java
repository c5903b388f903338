/*
 * Saves the tapped period radio button as the visit's new period type, then calls onVisitUpdated
 * on the host through Callback2, asking the parent fragment first and the activity otherwise.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

import com.velbevik.model.Trip;

final class VisitClickListener implements View.OnClickListener {

    private final SwitchPoiDialog dialog;

    public VisitClickListener(SwitchPoiDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // v.getId() is the period type id that SwitchPoiDialog gave the button.
        Trip.updateVisitPeriodType(dialog.periodIndex, v.getId(), dialog.getDaoService());
        if (dialog.getParentFragment() instanceof SwitchPoiDialog.Callback2) {
            ((SwitchPoiDialog.Callback2) dialog.getParentFragment()).onVisitUpdated();
        } else if (dialog.getActivity() instanceof SwitchPoiDialog.Callback2) {
            ((SwitchPoiDialog.Callback2) dialog.getActivity()).onVisitUpdated();
        }
    }

}
