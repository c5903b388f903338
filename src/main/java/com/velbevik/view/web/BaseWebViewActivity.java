/*
 * Hosts a WebView that either loads a URL from the launching intent or shows HTML assembled in the
 * background from an intent payload. initViews builds the layout, optional ad banner and title,
 * then creates the WebView programmatically, configures it, starts loading and attaches it to the
 * container. Subclasses change behavior by overriding getLayoutResId, initViews,
 * createWebViewClient and goBackOrClose. Back navigation, link routing and page-finished hooks all
 * read the same launching intent. onDestroy releases the WebView and nulls it, and the
 * asynchronous and callback paths check for that before touching it.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.util.HashMap;

public abstract class BaseWebViewActivity extends BaseMtripActivity {

    protected WebView webView;
    private LinearLayout webViewContainer;
    /**
     * Read and reset by the client's onPageFinished, so a history clear requested through
     * setCurrentUrl applies to the next finished page only.
     */
    private boolean clearHistoryOnFinish = false;

    // ======
    // EVENTS
    // ======

    @Override
    public void handleBackButton() {
        goBackOrClose();
    }

    public void goBackOrClose() {
        try {
            // Walks back only when the WebView has focus, has history and is not on about:blank;
            // otherwise the activity closes.
            if (webView.isFocused() && webView.canGoBack() && !"about:blank".equalsIgnoreCase(webView.getUrl())) {
                webView.goBack();

                // The copy reflects where goBack left the history, used to tell whether the user
                // is now on its first entry.
                WebBackForwardList forwardList = webView.copyBackForwardList();

                // back at the first entry of the history
                if (forwardList.getSize() > 0 && forwardList.getCurrentIndex() <= 0) {
                    Intent intent = getIntent();

                    // On the first entry the activity is rebuilt when the content came from HTML
                    // data (not from a URL) or when that first entry is about:blank.
                    if ((intent != null && !intent.getBooleanExtra("is_load_web_view_key", false))
                            || "about:blank".equalsIgnoreCase(forwardList.getItemAtIndex(0).getUrl()))
                        recreateActivity();
                }
            } else {
                closeAndCleanup();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
            closeAndCleanup();
        }
    }

    protected void closeAndCleanup() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url_web_view_key");
            // When the page was loaded from the URL extra, that same string is used as a file path
            // and the file is deleted before finishing.
            if (intent.getBooleanExtra("is_load_web_view_key", false)) {
                File file = new File(url);
                file.delete();
            }
        }
        finish();
    }

    // called by the close button of the optional banner
    void onClosePubClicked() {
        // With KY_AUTO_CLOSE the ad screen just closes; otherwise it goes on to the guide screen.
        if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
            finish();
            return;
        }
        AppNavigator.startGuideActivity((Context) this);
    }

    // called once the optional banner delay has elapsed
    void onPubTimeout() {
        // The delayed call can arrive after the user already left, so nothing is done while
        // finishing.
        if (!isFinishing()) {
            if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
                finish();
                return;
            }
            AppNavigator.startGuideActivity((Context) this);
        }
    }

    // =======
    // METHODS
    // =======

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Nulling the field lets the background HTML task and navigation callbacks detect that
            // the activity is gone.
            webView.destroy();
            webView = null;
        }
        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
            webViewContainer = null;
        }
        // Drops the HTML payload from the intent once the screen is destroyed.
        getIntent().removeExtra("data_web_view_key");

        super.onDestroy();
    }

    protected int getLayoutResId() {
        return R.layout.web_view_activity;
    }

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
        getClass().getName();
        new EmptyHolder();
        // The layout has to be set before any findViewById below, and getLayoutResId lets each
        // subclass pick its own layout.
        setContentView(getLayoutResId());

        final Intent intent = getIntent();

        // INIT TOP BAR
        boolean showOptionalBanner = intent.getBooleanExtra("show_best_app", false);
        View closePub = findViewById(R.id.closePub);

        // In ad mode the normal top bar is hidden, the close control is shown, and the ad counter
        // preference is reset to 0.
        if (showOptionalBanner) {
			Analytics.logActivityView("ads");
			// reset the ad counter
            prefs.setInt("KEY_PUB_COUNT", 0);
			
            findViewById(R.id.topNavigationBarLL).setVisibility(View.GONE);
            if (closePub != null) {
                closePub.setVisibility(View.VISIBLE);
                closePub.setOnClickListener(new ClosePubClickListener(this));
            }
        } else {
            if (closePub != null) {
				Analytics.logActivityView("Web");
                closePub.setVisibility(View.GONE);
			}
        }
		
        String title = intent.getStringExtra("title_key");

        if (!CommonUtils.isBlank(title)) {
            View titleView = findViewById(R.id.titleTV);
            if (titleView != null)
                ((TextView) titleView).setText(title);
        }

        // INIT WEB VIEW
        getClass().getName();
        new EmptyHolder();
        final Intent intentW = getIntent();
        boolean loadFromUrl = intentW.getBooleanExtra("is_load_web_view_key", false);
        // -18 marks that no background color was passed; it is compared against again below.
        int viewBackgroundColor = intentW.getIntExtra("KW_VIEW_BKG", -18);
        String htmlData = intentW.getStringExtra("data_web_view_key");
        final String url = intentW.getStringExtra("url_web_view_key");

        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Subclasses supply their own client here, which is why their client fields must already
        // be set when initViews runs.
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        WebHelper.configureWebView(webView);

        // LOAD WEB VIEW
        if (loadFromUrl) {
            Intent intent1 = getIntent();

            @SuppressWarnings("unchecked")
            HashMap<String, String> extraHeaders = (intent1 != null) ? (HashMap<String, String>) intent1.getSerializableExtra("WEB_VIEW_EXTRA_HEADER") : null;

            if (extraHeaders != null)
                webView.loadUrl(url, extraHeaders);
            else
                webView.loadUrl(url);
        } else {
            // The HTML page is assembled off the main thread and handed to the WebView once ready.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    return buildPageHtml();
                }

                @Override
                protected void onPostExecute(String html) {
                    super.onPostExecute(html);
                    // The activity may have finished or been destroyed while the page was being
                    // built.
                    if (!isFinishing() && webView != null) {
                        // The URL extra serves as the base URL, so relative links in the generated
                        // HTML resolve against it.
                        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
                    }
                }

                private String buildPageHtml() {
                    try {
                        Context applicationContext = getApplicationContext();

						Intent intent1 = getIntent();
                        boolean showOptionalBanner = intent1.getBooleanExtra("show_best_app_new", true);

                        String headerCopyrightOwner = "";
                        if (showOptionalBanner) {
                            try {
                                MtripDao dao = MtripDao.getInstance(getApplicationContext());
                                headerCopyrightOwner = Picture.getHeaderCopyrightOwner(dao);
                            } catch (Exception ex) {
                                AppUtils.logException(ex, false);
                                headerCopyrightOwner = "";
                            }
                        }

                        return WebHelper.buildHtmlPage(applicationContext, htmlData, headerCopyrightOwner, BaseWebViewActivity.this, showOptionalBanner);
                    } catch (Exception ex) {
                        AppUtils.logException(ex, false);
                        // On any build failure null is returned and passed on to
                        // loadDataWithBaseURL.
                        return null;
                    }
                }
            }.execute();
        }

        webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);

        if (viewBackgroundColor != -18) {
            webViewContainer.setBackgroundColor(viewBackgroundColor);
            webView.setBackgroundColor(viewBackgroundColor);
        } else {
            // Without a color extra the WebView is white and its background resource is cleared.
            webView.setBackgroundColor(Color.WHITE);
            webView.setBackgroundResource(0);
        }

        // Added only after loading has started, so the view is attached once fully configured.
        webViewContainer.addView(webView);

        // Resets clearHistoryOnFinish to false without reloading; the load was already started
        // above.
        setCurrentUrl(url, false, false);
		
		if (showOptionalBanner){
			Handler handler = new Handler();
			// After 10000 ms the ad screen's timeout runnable is posted on the main thread.
			handler.postDelayed(new AutoClosePubRunnable(this), 10000L);
		}		
    }

    /**
     * Sets up the page being shown: with clearHistory the WebView forgets its back history once
     * the page has finished loading; with reload the page is loaded again.
     */
    protected final void setCurrentUrl(String url, boolean clearHistory, boolean reload) {
        clearHistoryOnFinish = clearHistory;
        // A reload needs a live WebView and a non-blank URL; otherwise only the history flag is
        // stored.
        if (reload && webView != null && !CommonUtils.isBlank(url)) {
            webView.loadUrl(url);
        }
    }

    protected WebViewClient createWebViewClient() {
        WebViewClient wvcClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (isFinishing()) return;

                if (clearHistoryOnFinish) {
                    clearHistoryOnFinish = false;
                    // Clearing here, once loading has finished, leaves the newly loaded page as
                    // the start of the history.
                    view.clearHistory();
                }

                if (webView != null) {
                    Intent intent = getIntent();

                    if (intent != null) {
                        String javascript = intent.getStringExtra("webview_javascript_key");

                        if (!CommonUtils.isBlank(javascript)) {
                            // The script extra is passed to loadUrl after every finished page,
                            // including later navigations.
                            webView.loadUrl(javascript);
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
        };

        return wvcClient;
    }

    protected final boolean handleUrl(WebView view, String url) {
        boolean success = false;
        try {
            // Checks run in order, so a URL ending in .pdf is opened as a PDF even if it also
            // starts with tel:.
            if (url != null && url.endsWith(".pdf")) {

                GuideLauncher.openPdf(this, url);
                success = true;
            } else if ((url != null) && url.startsWith("tel:")) {
                AppUtils.dialNumber(getApplicationContext(), url);
                success = true;
            } else if ((url != null) && url.contains("mailto")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(emailIntent);
                success = true;
            } else {
                // The booking screen keeps navigation in its own WebView so its history arrows
                // work; every other screen opens the link in a new internal web view.
                if (BaseWebViewActivity.this instanceof BookingActivity) {
                    view.loadUrl(url);
                } else {
                    AppNavigator.openInternalWebView(this, false, "", url);
                }
                success = true;
            }
        } catch (Exception ex) {
            AppUtils.logExceptionWithMessage(ex, true, " Can't launch " + url);
        }

        return success;
    }

}
