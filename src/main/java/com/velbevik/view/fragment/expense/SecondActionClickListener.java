/*
 * Click listener that holds an ExpenseListFragment and calls its showAddExpense method each time
 * the view is clicked.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class SecondActionClickListener implements View.OnClickListener {


    private final ExpenseListFragment dialog;
    public SecondActionClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.showAddExpense();
    }

}
