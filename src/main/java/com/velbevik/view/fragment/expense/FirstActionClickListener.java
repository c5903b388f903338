/*
 * Click listener that holds an ExpenseListFragment and calls its showSortDialog each time the view
 * is clicked.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class FirstActionClickListener implements View.OnClickListener {


    private final ExpenseListFragment dialog;
    public FirstActionClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.showSortDialog();
    }

}
