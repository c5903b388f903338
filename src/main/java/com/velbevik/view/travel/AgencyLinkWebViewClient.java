/*
 * Decides, for each link the agency description's WebView is about to load, whether the app
 * handles it. The decision rests only on the URL string, with PDFs handed to GuideLauncher and
 * other URLs to a confirmation dialog, and it returns true whenever the app took the link over.
 */
package com.velbevik.view.travel;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * Intercepts links in the agency description: PDFs open in the guide's viewer, other links ask for
 * confirmation first.
 */
final class AgencyLinkWebViewClient extends WebViewClient {

	final GuideYourAgencyActivity activity;
	
	AgencyLinkWebViewClient(GuideYourAgencyActivity act){
		super();
		activity = act;
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
		  // The test is a plain suffix match on the whole URL, so "a.pdf?x=1" does not count as a
		  // PDF and goes to the confirmation branch instead.
		  if ((url != null) && url.endsWith(".pdf")) {
		      GuideLauncher.openPdf(activity, url);
		      // True stops the WebView from loading the PDF itself.
		      return true;
		  } else if ((url != null) && (Uri.parse(url) != null)) {
		      BaseMainMtripActivity baseActivity = activity;
		      // The dialog is shown and true is returned, so the WebView does not load the link
		      // in place as well.
		      AppNavigator.showOkDialog(baseActivity
				        .getSupportFragmentManager()
				                , baseActivity.getString(R.string.Cancel)
				                , baseActivity.getString(R.string.OK)
				                , baseActivity.getString(R.string.Link_will_be_opened_in_STRING__, "Browser")
				                , R.string.Link_will_be_opened_in_STRING__, url);
		      return true;
		  }
		} catch (Exception e) {
		  AppUtils.reportError(e, false);
		}

		// Reached for a null URL or after an exception, and false lets the WebView load the URL in
		// place.
		return false;
	    }
}
