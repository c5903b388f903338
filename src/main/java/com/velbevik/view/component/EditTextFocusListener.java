/*
 * Focus listener bound to one EditTextMtrip. It forwards only the new focus flag to
 * EditTextMtrip's static handler; the view whose focus changed is not passed on.
 */
package com.velbevik.view.component;

import android.view.View;

/**
 * Focus of an EditTextMtrip's field: shows or hides the clean button (see
 * EditTextMtrip.onTextFieldFocusChange).
 */
final class EditTextFocusListener implements View.OnFocusChangeListener {

    private final EditTextMtrip editText;

    EditTextFocusListener(EditTextMtrip editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditTextMtrip.onTextFieldFocusChange(editText, hasFocus);
    }
}
