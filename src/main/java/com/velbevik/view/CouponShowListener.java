/*
 * Runs once the coupon dialog appears. It styles the buttons through the fragment, then ties the
 * OK button's enabled state to whether the input holds any text.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.velbevik.tools.AppUtils;

final class CouponShowListener implements DialogInterface.OnShowListener {
	private final CouponDialogFragment fragment;
	private final android.support.v7.app.AlertDialog dialog;
	private final EditText input;

	public CouponShowListener(final CouponDialogFragment fragment,
			final android.support.v7.app.AlertDialog dialog, final EditText input) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.input = input;
	}

	@Override
	public final void onShow(final DialogInterface d) {
		this.fragment.styleButtons(this.dialog);
		// The positive button is looked up only after the dialog is shown and may still be null,
		// hence the null check inside the watcher.
		final Button button = this.dialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		this.input.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(final Editable editable) {
				if (button != null) {
					// Only afterTextChanged acts. Deleting the last character disables the button,
					// and typing any character enables it again.
					button.setEnabled(!AppUtils.isEmpty(editable));
				}
			}

			@Override
			public final void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s,
					final int start, final int before, final int count) {
			}
		});
	}
}
