/*
 * Click handler that opens CurrencyListFragment in the edit fragment's child fragment manager. It
 * passes the current currency id, or -1 while the expense or its currency is unset.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

/*
 * shows the list of available currencies
 * */
final class CurrencyClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public CurrencyClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        CurrencyListFragment.show(fragment.getChildFragmentManager(), fragment.expense != null && fragment.expense.currency != null ? fragment.expense.currency.id : -1);
    }
}
