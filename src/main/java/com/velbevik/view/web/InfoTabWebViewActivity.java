/*
 * Shows a web page in an info tab whose back action steps through the WebView history and, when
 * none is left, deletes a URL-loaded file as closeAndCleanup does and opens the exploration map
 * instead of finishing.
 */
package com.velbevik.view.web;

import android.app.Activity;
import android.content.Intent;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;

import java.io.File;

public class InfoTabWebViewActivity extends BaseWebViewActivity {

	// ========
	// CONTENTS
	// ========
	@Override
	protected final int getLayoutResId() {
		return R.layout.info_tab_web_view_activity;
	}
	
	@Override
	public final void goBackOrClose() {
		// Unlike the base method there is no about:blank check here.
		if (webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				String url = intent.getStringExtra("url_web_view_key");
				if (intent.getBooleanExtra("is_load_web_view_key", false)) {
					File file = new File(url);
					file.delete();
				}
			}
			AppNavigator.openExplorationMap((Activity) this);
		}
	}
}
