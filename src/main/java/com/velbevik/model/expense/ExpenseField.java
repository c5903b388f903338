/*
 * Maps each expense field the UI offers to its string resource id, and finds the constant for a
 * resource id by a linear search over values().
 */
package com.velbevik.model.expense;

import com.lybianspider.guide.libya.R;

public enum ExpenseField {
    DATE(R.string.Date), PAYMENT_METHOD(R.string.Payment_method), CURRENCY(R.string.Currency), TYPE(R.string.Type);

    public final int resourceId;

    ExpenseField(int resId) {
        resourceId = resId;
    }

    //Returns DATE if @resId isn't valid resource id.
    public static ExpenseField fromResourceId(int resId) {
        for (ExpenseField buff : values()) {
            if (buff.resourceId == resId) {
                return buff;
            }
        }
        return DATE;
    }
}
