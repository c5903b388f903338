/*
 * Positive-button handler that submits the coupon code only when the device is online and the
 * entered text is not blank. It passes the text to the static notifyResultWith on
 * CouponDialogFragment and then dismisses the fragment.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.CommonUtils;

final class CouponOkListener implements android.content.DialogInterface.OnClickListener {
    
    private final CouponDialogFragment fragment;
    
    private final EditText input;
    
    public CouponOkListener(final CouponDialogFragment fragment, final EditText input) {
        this.fragment = fragment;
        this.input = input;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The host activity must be a BaseMtripActivity, or the cast throws. The network check
        // runs first, so the blank test is skipped when offline. If either test fails, this
        // handler does not dismiss the fragment.
        if (((BaseMtripActivity)this.fragment.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet) && !CommonUtils.isBlank(this.input.getText().toString())) {
            CouponDialogFragment.notifyResultWith(this.fragment, this.input.getText().toString());
            this.fragment.dismiss();
        }
    }
}
