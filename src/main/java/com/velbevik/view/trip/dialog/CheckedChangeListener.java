/*
 * Shows the switch-place dialog's closed marker when the place is unavailable on the calendar's
 * selected date for the newly checked period, and hides it otherwise.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;
import android.widget.RadioGroup;

import com.velbevik.types.PlaceCategory;

final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

    private final SwitchPoiDialog dialog;

    public CheckedChangeListener(SwitchPoiDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is a period type id, because SwitchPoiDialog sets each radio button's id to
        // one.
        dialog.closedButton.setVisibility(!dialog.poi.isAvailableAt(dialog.calendar.getSelectedDate(), dialog.getDaoService(), PlaceCategory.fromId(checkedId)) ? View.VISIBLE
                : View.GONE);

    }

}
