/*
 * Declares a no-argument confirm callback; ExpenseDialog implements it to arm its save button.
 */
package com.velbevik.view.fragment.expense;

/**
 * A single confirmation callback with no arguments.
 */
public interface FormFilledCallback {

    void onConfirm();
}
