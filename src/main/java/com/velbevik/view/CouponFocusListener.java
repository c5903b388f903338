/*
 * Forces the dialog's soft keyboard to stay visible whenever the coupon field's focus changes.
 * Gaining and losing focus are treated alike, since hasFocus is not checked.
 */
package com.velbevik.view;

import android.view.View;
import android.view.WindowManager;

final class CouponFocusListener implements android.view.View.OnFocusChangeListener
{
    private final android.support.v7.app.AlertDialog dialog;
    
    public CouponFocusListener(final android.support.v7.app.AlertDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        try {
            // Exceptions, such as one from a null window, are ignored so that a focus change never
            // crashes.
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        catch (Exception ex) {}
    }
}
