/*
 * Hides the soft keyboard whenever the registration dialog's country spinner is touched, using the
 * spinner's window token, and returns false so the spinner still handles the touch and opens its
 * list.
 */
package com.velbevik.view.fragment.login2;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppUtils;

/**
 * Spinner touch listener class to close the keyboard.
 */
final class SpinnerTouchListener implements View.OnTouchListener {
    private final RegisterGuideDialog dialog;

    public SpinnerTouchListener(RegisterGuideDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppUtils.hideKeyboard(dialog.getActivity(), dialog.spinner.getWindowToken());
        return false;
    }
}
