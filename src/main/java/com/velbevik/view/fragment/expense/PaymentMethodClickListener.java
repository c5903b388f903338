/*
 * Click handler that opens the SelectionDialog for payment methods, passing
 * R.id.changePaymentMethod and the current payment mode id, or -1 while it is unset.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

import com.lybianspider.guide.libya.R;

final class PaymentMethodClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public PaymentMethodClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SelectionDialog.showSelection(fragment.getChildFragmentManager(), R.id.changePaymentMethod, fragment.expense != null && fragment.expense.paymentMode != null ? fragment.expense.paymentMode.id : -1);
    }
}
