/*
 * Opens the stored page URL in a nested web dialog under the description's child fragment manager,
 * using the description's id plus one.
 */
package com.velbevik.view.web;

import android.view.View;

final class SeeMoreClickListener implements View.OnClickListener {
	private final DescriptionDialog dialog;
	private final String link;

	public SeeMoreClickListener(DescriptionDialog dialog, String link) {
		this.dialog = dialog;
		this.link = link;
	}

	public final void onClick(View view) {
		WebViewDialog.showWebView(dialog.getChildFragmentManager(),
				(1 + dialog.getArguments().getInt("id")),
				link, true, false);
	}
}
