/*
 * Holds one text field and, when run, gives it the focus and asks the input method service to show
 * the soft keyboard implicitly, skipping the keyboard when the service is unavailable.
 */
package com.velbevik.tools;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Posted by UiHelper.focusEditText: gives the field the focus and opens the soft keyboard on it.
 */
final class ShowKeyboardRunnable implements Runnable {

	private final EditText editText;

	ShowKeyboardRunnable(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void run() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
