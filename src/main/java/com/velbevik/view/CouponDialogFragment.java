/*
 * Builds and shows the coupon-entry dialog and wires up its helper listeners. The entry point is
 * showCouponDialog, which replaces any dialog under the same tag and shows a new fragment. That
 * fragment's buildDialog inflates an input layout, attaches the OK and Cancel handlers, and
 * registers focus and show listeners on the created dialog. On dismissal it toggles the soft
 * keyboard before the superclass handles the dismissal.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;

public class CouponDialogFragment extends AlertDialogFragment
{
    public static void showCouponDialog(FragmentManager fm) {
        // The tag is the class's toString. The same string is used here and in show, so a dialog
        // shown by an earlier call can be found by it.
        dismissByTag(fm, CouponDialogFragment.class.toString());
        CouponDialogFragment af = new CouponDialogFragment();
        Bundle args = new Bundle();
        args.putInt("facebook-session", 470139);
        af.setArguments(args);
        af.show(fm, CouponDialogFragment.class.toString());
    }

    @Override // com.velbevik.view.fragment.dialog.AlertDialogFragment
    protected final android.support.v7.app.AlertDialog buildDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_itinerary_name, null);
        EditText input = (EditText) view.findViewById(R.id.textET);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        builder.setPositiveButton(R.string.OK, new CouponOkListener(this, input));
        builder.setNegativeButton(android.R.string.cancel, new CouponCancelListener(this));
        builder.setView(view);
        builder.setTitle(R.string.Enter_your_coupon_code);
        android.support.v7.app.AlertDialog mDialog = builder.setMessage(getArguments().getString("KY_TEXT")).create();
        // The focus and show listeners take the created dialog instance, so they can only be
        // attached after create.
        input.setOnFocusChangeListener(new CouponFocusListener(mDialog));
        mDialog.setOnShowListener(new CouponShowListener(this, mDialog, input));
        return mDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        // Any exception is swallowed so that super.onDismiss still runs, for example a
        // NullPointerException from getActivity once the fragment is detached.
        try {
            ((InputMethodManager) getActivity().getApplicationContext().getSystemService("input_method")).toggleSoftInput(1, 0);
        } catch (Exception e) {
        }
        super.onDismiss(dialog);
    }

    public static interface CouponCallback {
        void onCouponApplied();
    }
}
