/*
 * Shows a booking page whose back button simply closes the screen and whose previous/next arrows
 * step through the WebView's history. It replaces the base WebView client with one that resets the
 * pager and runs the intent's script after each page, then posts message 95. initViews extends the
 * base setup with notification cancelling, email sharing and an optional copy-travel-info button.
 * Through LabelSource it supplies keys built from the class and app name, and no titles.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.LabelSource;
import com.velbevik.view.component.pager.ListPager;
import com.velbevik.view.fragment.travel.CopyTravelInfoDialog;

/**
 * Booking page viewer. Its previous/next buttons drive the WebView's back/forward history instead
 * of a picture list.
 */
public class BookingActivity extends BaseWebViewActivity implements LabelSource {

    private PictureNavigator pictureNavigator;

    /**
     * Created with the instance, so it already exists when super.initViews calls
     * createWebViewClient. It never reads clearHistoryOnFinish, so setCurrentUrl's clearHistory
     * flag has no effect on this screen.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isFinishing()) return;

            // Resets the pager's items after each page; the arrow states come from the WebView
            // history in the overrides below.
            if (pictureNavigator != null) pictureNavigator.setItems(null, -1);
            if (webView != null) {
                Intent intent = getIntent();

                if (intent != null) {
                    String javascript = intent.getStringExtra("webview_javascript_key");

                    if (!CommonUtils.isBlank(javascript)) {
                        webView.loadUrl(javascript);
                    }
                }
            }
            postMessage(95);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    };

    // ======
    // EVENTS
    // ======

    @Override
    public final void goBackOrClose() {
        // Back always closes, without walking history and without the base file deletion.
        finish();
    }

    void shareByEmail() {
        // Shares the URL extra built into share text with a single space as the second argument.
        ShareHelper.shareByEmail(this, WebHelper.buildShareText(getIntent().getStringExtra("url_web_view_key"), " "));
    }

    void showCopyTravelInfo() {
        // -1 is passed on when no transport id was supplied.
        CopyTravelInfoDialog.show(getSupportFragmentManager(), getIntent().getIntExtra("TRANSPORT_ID", -1));
    }

    // =======
    // METHODS
    // =======

    @Override
    protected void onDestroy() {
        // Dropped before super destroys the WebView; the pager methods already return early once
        // webView is null.
        pictureNavigator = null;

        if (webViewClient != null)
            webViewClient = null;

        super.onDestroy();
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.guide_booking_web_view_activity;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Runs first so the layout and WebView exist before the views below are looked up.
        super.initViews(savedInstanceState);
        Intent myIntent = getIntent();
        // -1 means no notification id was passed; otherwise that notification is cancelled on
        // opening.
        if (myIntent != null && myIntent.getIntExtra("NOTIFICATION_ID", -1) != -1)
            NotificationHelper.cancelNotification(getApplicationContext(), myIntent.getIntExtra("NOTIFICATION_ID", -1));

        findViewById(R.id.shareEmailBtn).setOnClickListener(new BookingShareEmailClickListener(this));

        RelativeLayout previousHolder = (RelativeLayout) findViewById(R.id.previousPictureRL);
        RelativeLayout nextHolder = (RelativeLayout) findViewById(R.id.nextPictureRL);

        pictureNavigator = new PictureNavigator(previousHolder, nextHolder);

        View copyTravel = findViewById(R.id.copyTravelInfoBtn);
        if (getIntent().getBooleanExtra("SHOW_CP_T_C", false)) {
            copyTravel.setVisibility(View.VISIBLE);
            copyTravel.setOnClickListener(new BookingCopyTravelInfoClickListener(this));
        } else
            copyTravel.setVisibility(View.GONE);

        // Mirrors the postMessage(95) sent after each finished page, so the same handling also
        // runs once at setup.
        sendEmptyMessage(95);
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        return webViewClient;
    }

    // ========
    // CONTENTS
    // ========

    @Override
    public final String subtitle() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        // Builds e.g. "KY_CURRENT_SUBJECT_com.velbevik.view.web.BookingActivity_" followed by the
        // app name, after getInstance is called with the application context.
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public final String description() {
        String name = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        // Same pattern as subtitle with the CURRENT_POSITION_POI_ prefix.
        return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public final String title() {
        return null;
    }

    @Override
    public final String shortTitle() {
        return null;
    }

    /**
     * Reuses the list pager's arrows, but the enabled states and moves come from the WebView's
     * history rather than from list items.
     */
    private final class PictureNavigator extends ListPager<String> {

        public PictureNavigator(View previousContainer, View nextContainer) {
            super(previousContainer, nextContainer, (byte) 0);
            // Both calls read the WebView history, which super.initViews has created before this
            // constructor runs.
            setNextEnabled(nextView, false);
            setPreviousEnabled(previousView, false);
        }

        @Override
        public final void onMovedPrevious() {
            if (webView == null) { // activity is destroyed
                return;
            }

            if (webView.canGoForward()) {
                // The previous callback moves forward in history, matching setNextEnabled, which
                // follows canGoForward.
                webView.goForward();
            }
        }

        @Override
        public final void onMovedNext() {
            if (webView == null) { // activity is destroyed
                return;
            }

            if (webView.canGoBack()) {
                // The next callback moves back in history, matching setPreviousEnabled, which
                // follows canGoBack.
                webView.goBack();
            }

        }

        @Override
        public final void setNextEnabled(View next, boolean disabledValue) {
            if (webView == null) { // activity is destroyed
                return;
            }

            boolean canGoForward = webView.canGoForward();

            if (canGoForward) {
                // A container's inner arrow image is toggled as well as the container itself.
                if (next instanceof ViewGroup) {
                    View v = next.findViewById(R.id.nextPictureIV);
                    v.setEnabled(true);
                } else {
                    next.setEnabled(true);
                }
            } else if (next instanceof ViewGroup) {
                View v = next.findViewById(R.id.nextPictureIV);
                v.setEnabled(false);
            } else {
                next.setEnabled(false);
            }

            // The container ends up in the same state as the image, whichever branch ran.
            next.setEnabled(canGoForward);
        }

        @Override
        public final void setPreviousEnabled(View previous, boolean disabledValue) {
            if (webView == null) { // activity is destroyed
                return;
            }

            boolean canGoBack = webView.canGoBack();

            if (canGoBack) {
                if (previous instanceof ViewGroup) {
                    View v = previous.findViewById(R.id.previousPictureIV);
                    v.setEnabled(true);
                } else {
                    previous.setEnabled(true);
                }
            } else if (previous instanceof ViewGroup) {
                View v = previous.findViewById(R.id.previousPictureIV);
                v.setEnabled(false);
            } else {
                previous.setEnabled(false);
            }

            // As with the next arrow, the container always follows canGoBack.
            previous.setEnabled(canGoBack);
        }
    }

}
