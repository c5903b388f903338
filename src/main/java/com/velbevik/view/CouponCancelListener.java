/*
 * Negative-button handler for the coupon dialog. It calls the static notifyAccepted on
 * CouponDialogFragment with its fragment, then dismisses that fragment, and ignores which button
 * fired.
 */
package com.velbevik.view;

import android.content.DialogInterface;

final class CouponCancelListener implements android.content.DialogInterface.OnClickListener
{
    
    private final CouponDialogFragment fragment;
    
    public CouponCancelListener(final CouponDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        CouponDialogFragment.notifyAccepted(this.fragment);
        this.fragment.dismiss();
    }
}
