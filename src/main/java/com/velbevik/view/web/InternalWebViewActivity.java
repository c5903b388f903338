package com.velbevik.view.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.pager.ListPager;
import com.velbevik.view.fragment.travel.CopyTravelInfoDialog;

public class InternalWebViewActivity extends BaseWebViewActivity {

    private PictureNavigator pictureNavigator;

    /**
     * Assigned at construction so super.initViews gets it from createWebViewClient. Links go
     * through these checks instead of handleUrl, so tel: and mailto get no special handling here.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!CommonUtils.isBlank(url))
                if ("luxe://notification/close".equalsIgnoreCase(url)) {
                    finish();
                    return true;
                } else if (url.startsWith("luxe://renew/guide_code/")) {
                    String code = url.replace("luxe://renew/guide_code/", "");
                    if (!CommonUtils.isBlank(code)) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    // With an empty code the link is consumed but the screen stays open.
                    return true;
                } else if (url.endsWith(".pdf")) {
                    GuideLauncher.openPdf(InternalWebViewActivity.this, url);
                    return true;
                }

            // Every other link is loaded in this WebView, and returning true stops the WebView
            // from loading it a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isFinishing())
                return;

            // Resets the pager after each page, as on the booking screen.
            if (pictureNavigator != null)
                pictureNavigator.setItems(null, -1);

            Intent intent = getIntent();

            if (intent != null) {
                String javascript = intent.getStringExtra("webview_javascript_key");

                if (!CommonUtils.isBlank(javascript)) {
                    webView.loadUrl(javascript);
                }
            }
            postMessage(95);
        }
    };


    // ======
    // EVENTS
    // ======

    @Override
    public final void goBackOrClose() {
        finish();
    }

    void onOpenInWebViewClicked() {
        // Uses the same browser call as onOpenInBrowserClicked.
        AppNavigator.openUrlInBrowser(getIntent().getStringExtra("url_web_view_key"), this);
    }

    void shareUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the raw URL extra as plain text through a chooser.
        intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("url_web_view_key"));
        ShareHelper.startChooser(this, intent);
    }

    void showCopyTravelInfo() {
        CopyTravelInfoDialog.show(getSupportFragmentManager(), getIntent().getIntExtra("TRANSPORT_ID", -1));
    }

    void onOpenInBrowserClicked() {
        AppNavigator.openUrlInBrowser(getIntent().getStringExtra("url_web_view_key"), this);
    }

    // =======
    // METHODS
    // =======

    @Override
    protected void onDestroy() {
        pictureNavigator = null;

        if (webViewClient != null)
            webViewClient = null;

        super.onDestroy();
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        RelativeLayout previousHolder = (RelativeLayout) findViewById(R.id.previousPictureRL);
        RelativeLayout nextHolder = (RelativeLayout) findViewById(R.id.nextPictureRL);
        pictureNavigator = new PictureNavigator(previousHolder, nextHolder);

        findViewById(R.id.openInWebViewBtn).setOnClickListener(new InternalOpenInWebViewClickListener(this));

        View shareBtn = findViewById(R.id.shareBtn);
        boolean allowShare = getIntent().getBooleanExtra("HAS_SHARE_FEATURE", false);
        if (allowShare) {
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(new InternalShareClickListener(this));
        } else
            shareBtn.setVisibility(View.GONE);

        View copyTravel = findViewById(R.id.copyTravelInfoBtn);
        if (getIntent().getBooleanExtra("SHOW_CP_T_C", false)) {
            copyTravel.setVisibility(View.VISIBLE);
            copyTravel.setOnClickListener(new InternalCopyTravelInfoClickListener(this));
        } else
            copyTravel.setVisibility(View.GONE);

        // Message 95 is sent at setup only for URL-loaded pages; onPageFinished posts it after
        // each page in all cases.
        if (getIntent().getBooleanExtra("is_load_web_view_key", false))
            sendEmptyMessage(95);

        // With sharing on, the browser button is removed. Otherwise ALL_EXT_B, true by default,
        // wires it, and false makes it invisible while it still keeps its layout space.
        if (allowShare)
            findViewById(R.id.openInBrowserBtn).setVisibility(View.GONE);
        else if (getIntent().getBooleanExtra("ALL_EXT_B", true))
            findViewById(R.id.openInBrowserBtn).setOnClickListener(new InternalOpenInBrowserClickListener(this));
        else
            findViewById(R.id.openInBrowserBtn).setVisibility(View.INVISIBLE);

        // Hides both the share toolbar and the top bar for a bare page.
        if (getIntent().getBooleanExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false)) {
            findViewById(R.id.shareToolBarRL).setVisibility(View.GONE);
            findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        return webViewClient;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.internal_web_view_activity;
    }

    private final class PictureNavigator extends ListPager<String> {

        /**
         * The inherited pager arrows are repurposed for WebView back/forward history.
         */
        public PictureNavigator(View previousContainer, View nextContainer) {
            super(previousContainer, nextContainer, (byte) 0);

            // Both initial states come from the WebView history; the false argument is ignored by
            // the overrides.
            setNextEnabled(nextView, false);
            setPreviousEnabled(previousView, false);
        }

        @Override
        public final void onMovedPrevious() {
            // The single-item pager calls this for the next arrow and onMovedNext for the previous
            // one, as on the booking screen.
            if (webView == null) // activity is destroyed
                return;

            if (webView.canGoForward())
                webView.goForward();
        }

        @Override
        public final void onMovedNext() {
            if (webView == null) // activity is destroyed
                return;

            // Paired with onMovedPrevious going forward, so each arrow matches the state set
            // below.
            if (webView.canGoBack())
                webView.goBack();
        }

        @Override
        public final void setNextEnabled(View next, boolean disabledValue) {
            if (webView == null) // activity is destroyed
                return;

            boolean canGoForward = webView.canGoForward();

            if (canGoForward) {
                if (next instanceof ViewGroup) {
                    View v = next.findViewById(R.id.nextPictureIV);
                    v.setEnabled(true);
                } else
                    next.setEnabled(true);
            } else {
                if (next instanceof ViewGroup) {
                    // In this branch the image is looked up in the whole activity rather than in
                    // the container.
                    View v = InternalWebViewActivity.this.findViewById(R.id.nextPictureIV);
                    v.setEnabled(false);
                } else
                    next.setEnabled(false);
            }

            // The container itself always ends up matching canGoForward.
            next.setEnabled(canGoForward);
        }

        @Override
        public final void setPreviousEnabled(View previous, boolean disabledValue) {
            if (webView == null) // activity is destroyed
                return;

            boolean canGoBack = webView.canGoBack();

            if (canGoBack) {
                if (previous instanceof ViewGroup) {
                    View v = previous.findViewById(R.id.previousPictureIV);
                    v.setEnabled(true);
                } else
                    previous.setEnabled(true);
            } else {
                if (previous instanceof ViewGroup) {
                    View v = previous.findViewById(R.id.previousPictureIV);
                    v.setEnabled(false);
                } else
                    previous.setEnabled(false);
            }

            // The container itself always ends up matching canGoBack.
            previous.setEnabled(canGoBack);
        }
    }

}
