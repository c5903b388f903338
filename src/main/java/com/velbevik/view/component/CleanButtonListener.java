/*
 * Click listener bound to one EditTextMtrip. It forwards the click, together with the clicked
 * view, to EditTextMtrip's static handler.
 */
package com.velbevik.view.component;

import android.view.View;

/**
 * Clean button of an EditTextMtrip: clears the field (see EditTextMtrip.onCleanButtonClick).
 */
final class CleanButtonListener implements View.OnClickListener {

    private final EditTextMtrip editText;

    CleanButtonListener(EditTextMtrip editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        EditTextMtrip.onCleanButtonClick(editText, v);
    }
}
