/*
 * Stand-in for the Answers add-to-cart event (item id); log only.
 */
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    public AddToCartEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    @Override
    String name() {
        return "addToCart";
    }
}
