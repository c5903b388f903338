/*
 * Click handler that opens the single-date picker through AppNavigator in the edit fragment's
 * child fragment manager, starting from the date shown in the fragment's date view.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

import com.velbevik.AppNavigator;

final class DateClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public DateClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) { // open date picker
        Object timeTag = fragment.dateView.getTag();
        // The tag is the epoch-millisecond Long stored by onDateChosen; -1 means no date has been
        // set yet.
        long date = timeTag != null ? (long) timeTag : -1;
        AppNavigator.showDateRangeWithBounds(fragment.getChildFragmentManager(), false, date, true, -1, -1);
    }
}
