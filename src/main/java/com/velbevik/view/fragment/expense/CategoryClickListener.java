/*
 * Click handler that opens the category SelectionDialog in the edit fragment's child fragment
 * manager. It passes R.id.changeExpenseCategory, which comes back to onOptionSelected, and the
 * current category id, or -1 while the expense or its category is unset.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

import com.lybianspider.guide.libya.R;

/*
 * show the list of available categories for expenses
 * */
final class CategoryClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public CategoryClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SelectionDialog.showSelection(fragment.getChildFragmentManager(), R.id.changeExpenseCategory, fragment.expense != null && fragment.expense.category != null ? fragment.expense.category.id : -1);
    }
}
