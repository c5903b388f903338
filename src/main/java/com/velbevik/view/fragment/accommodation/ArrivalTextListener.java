/*
 * Relays each text change of the arrival EditTextAutoCompleteTVMtrip, through its onTextChanged2
 * callback, to the form's onArrivalTextChanged, passing the Editable unchanged.
 */
package com.velbevik.view.fragment.accommodation;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

/**
 * Hands typing in the arrival field to the form.
 */
final class ArrivalTextListener implements EditTextAutoCompleteTVMtrip.OnTextChangeListener {

    private final TransportFormFragment fragment;

    ArrivalTextListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged2(Editable s) {
        fragment.onArrivalTextChanged(s);
    }
}
