/*
 * Click listener that closes the held ExpenseListFragment by calling its dismiss method on every
 * click.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {


    private final ExpenseListFragment dialog;
    public DismissClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
