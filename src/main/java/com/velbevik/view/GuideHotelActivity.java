/*
 * Shows guide articles as HTML pages in a WebView that is built in code and added to a container,
 * and keeps a stack of visited article ids whose root entry is -1. startBackgroundServices builds
 * the views, pushes -1 and loads the root article. Article links tapped in the page push their id
 * and call loadArticle. handleBackButton pops the stack and reloads the new top. Once the stack is
 * empty it uses WebView history or closes the activity.
 */
package com.velbevik.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Article;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.web.WebHelper;

import java.io.File;
import java.util.LinkedList;

public class GuideHotelActivity extends BaseMtripActivity {

	protected WebView webView;
	private TextView titleView;
	private LinearLayout webViewContainer;
	View topNavigationBar;
	View toolbar;
	/**
	 * Ids of the articles opened, oldest first; the last element is the article on screen and -1
	 * stands for the root page.
	 */
	LinkedList<Integer> backStack = new LinkedList<Integer>();

	@Override
	public void handleBackButton() {

		boolean proceed = true;

		if (backStack.isEmpty()) {

			finish();

		} else {

			// pop top
			backStack.removeLast();

			// Example: [-1, 12, 40] pops to [-1, 12], so article 12 is reloaded under the top bar;
			// [-1, 12] pops to [-1], so the root page is reloaded with the toolbar shown.
			int articleId = backStack.isEmpty() ? -1 : backStack.getLast();

			// Any remaining entry, including the root entry -1, is reloaded here; an empty stack
			// falls through to WebView history or finish.
			if (!backStack.isEmpty()) {

				// show top navigation bar and hide footer
				if (articleId == -1) {

					toolbar.setVisibility(View.VISIBLE);
					topNavigationBar.setVisibility(View.GONE);

				} else {
					topNavigationBar.setVisibility(View.VISIBLE);
					toolbar.setVisibility(View.GONE);
				}

				MtripDao dao = MtripDao.getInstance(getApplicationContext());
				loadArticle(Article.loadArticleTitleAndText(dao, articleId));

				// Clearing proceed skips the WebView history step and finish below once an article
				// has been reloaded.
				proceed = false;
			}
		}

		if (proceed) {
			if (webView.isFocused() && webView.canGoBack()) {

				webView.goBack();

			} else {

				Intent i = this.getIntent();
				if (i != null) {

					String data = i.getStringExtra("url_web_view_key");
					boolean loadWebView = i.getBooleanExtra(
							"is_load_web_view_key", false);

					// When the caller flagged a web view file, the file at the path in the url
					// extra is deleted before closing.
					if (loadWebView) {
						File f = new File(data);
						f.delete();
					}
				}
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (webViewContainer != null) {
			webViewContainer.removeAllViews();
			webViewContainer = null;
		}
		getIntent().removeExtra("data_web_view_key");

		toolbar = null;

		if (backStack != null) {
			backStack.clear();
			backStack = null;
		}

		titleView = null;

		super.onDestroy();
	}

	protected final void loadArticle(final String[] article) {
		if (article != null) {

			final MtripDao dao = MtripDao.getInstance(getApplicationContext());

			final String pictureId = Picture.getHeaderCopyrightOwner(dao);

			final String link = WebHelper.buildHtmlPage(getApplicationContext(),
					article[1], pictureId, this, true);

			article[1] = link;
			titleView.setText(article[0]);
			webView.loadDataWithBaseURL(null, article[1], "text/html",
					"utf-8", null);
		}
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {

		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.guide_hotel_activity);

		topNavigationBar = findViewById(R.id.topNavigationBarLL);

		titleView = (TextView) findViewById(R.id.titleTV);

		final Intent intent = getIntent();

		backStack.addLast(-1);

		topNavigationBar.setVisibility(View.GONE);

		// -18 is the default when no KW_VIEW_BKG extra is given, and the container setup below
		// treats it as no colour supplied.
		final int color = intent.getIntExtra("KW_VIEW_BKG", -18);

		final String title = intent.getStringExtra("title_key");

		if (title != null) {
			((TextView) findViewById(R.id.titleTV)).setText(title);
		}

		// setup web view
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// Links are tried in order: PDF files, article links, mailto links, then
					// anything else in a web dialog. Each handled case returns true, so the
					// WebView never navigates itself.
					if (url != null && url.endsWith(".pdf")) {
						GuideLauncher.openPdf(GuideHotelActivity.this, url);
						return true;
					} else if (url.startsWith("articles://")) {

						Integer articleId = Integer.valueOf(url.substring(11,
								url.length()));

						// Ids of zero or less are consumed without pushing or loading anything.
						if (articleId > 0) {

							toolbar.setVisibility(View.GONE);
							topNavigationBar.setVisibility(View.VISIBLE);

							backStack.addLast(articleId);

							loadArticle(Article.loadArticleTitleAndText(MtripDao.getInstance(getApplicationContext()), articleId));
						}

						return true;

					} else if (url != null && url.contains("mailto")) {

						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));

						return true;
					}
					else {

						AppNavigator.showWebDialogSimple(getSupportFragmentManager(), "", url, false);
						return true;
					}
				} catch (Exception e) {
					// Failures are logged with the URL, and returning false lets the WebView load
					// the URL itself.
					AppUtils.logExceptionWithData(e, false, url);
				}

				return false;
			}
		});
		WebHelper.configureWebView(webView);
		loadArticle(Article.loadArticleTitleAndText(MtripDao.getInstance(getApplicationContext()), -1));

		webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);
		if (color != -18) {
			webViewContainer.setBackgroundColor(color);
			webView.setBackgroundColor(color);
		} else {
			webView.setBackgroundColor(Color.WHITE);
			webView.setBackgroundResource(0);
		}

		webViewContainer.addView(webView);
		
		toolbar = findViewById(R.id.toolbarFragment);
	}
}
