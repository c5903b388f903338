/*
 * Swipe-to-refresh callback that forwards each refresh gesture to the held ExpenseListFragment by
 * calling its onDone method.
 */
package com.velbevik.view.fragment.expense;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {


    private final ExpenseListFragment dialog;
    public RefreshListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onRefresh() {
        dialog.onDone();
    }
}
