/*
 * Chooses what the back button closes by checking, in order, the fragment's own dialog, then a
 * parent fragment that is a dialog, then the activity, and stops at the first that applies.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velbevik.view.BaseMtripActivity;

/**
 * Back button of the review screens: closes the dialog the screen is (or sits in), otherwise goes
 * back in the activity.
 */
final class BackClickListener implements View.OnClickListener {
    private final Fragment fragment;

    BackClickListener(final Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        // getDialog() is null when a DialogFragment is shown embedded rather than as a dialog, so
        // that case falls through to the parent check instead of dismissing.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            ((DialogFragment) fragment).dismiss();
            return;
        }
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        final FragmentActivity activity = fragment.getActivity();
        // A BaseMtripActivity handles back its own way and any other activity is finished. A
        // fragment no longer attached to an activity leaves the tap without effect.
        if (activity instanceof BaseMtripActivity) {
            ((BaseMtripActivity) activity).handleBackButton();
        } else if (activity != null) {
            activity.finish();
        }
    }
}
