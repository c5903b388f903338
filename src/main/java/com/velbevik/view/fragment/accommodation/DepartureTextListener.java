/*
 * Relays each text change of the departure EditTextAutoCompleteTVMtrip, through its onTextChanged2
 * callback, to the form's onDepartureTextChanged, passing the Editable unchanged.
 */
package com.velbevik.view.fragment.accommodation;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

/**
 * Hands typing in the departure field to the form.
 */
final class DepartureTextListener implements EditTextAutoCompleteTVMtrip.OnTextChangeListener {

    private final TransportFormFragment fragment;

    DepartureTextListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged2(Editable s) {
        fragment.onDepartureTextChanged(s);
    }
}
