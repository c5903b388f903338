/*
 * Shows a URL or built HTML in a WebView inside a full-screen dialog, with optional title, share,
 * copy-travel-info, close and back-forward controls. The static show methods pack every option
 * into the arguments Bundle through buildArguments. onViewCreated reads those keys back, creates
 * the WebView in code, attaches the page and chrome clients, starts loadContent and only then adds
 * the view to its container. Links tapped after the first page finishes go to AppUtils.handleUrl,
 * and windows the page opens are shown in a second WebView stacked over the first. onDestroy
 * destroys both WebViews and clears the fields, so later callbacks check for null or a gone
 * activity.
 */
package com.velbevik.view.web;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.pager.ListPager;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.util.HashMap;

/**
 * Full-screen dialog that shows a URL or HTML content in a WebView.
 */
public class WebViewDialog extends LocationFragment {
	/**
	 * Created in onViewCreated and destroyed and cleared in onDestroy. The async callbacks and
	 * NavigationButtons test it for null.
	 */
	protected WebView webView;
    /**
     * Progress view that is visible only in URL mode until onPageFinished hides it.
     */
    protected View loadingView;
    /**
     * Created only when the layout has both arrow views, so it can stay null.
     */
    NavigationButtons navButtons;
	/**
	 * FrameLayout that holds the main WebView and, stacked above it, any pop-up WebView.
	 */
	FrameLayout webContainer;
	/**
	 * Window the page opened through onCreateWindow; it is null when no pop-up is open.
	 */
	WebView popupWebView;
	/**
	 * When true, the next finished page clears the back-forward history and resets this flag.
	 */
	boolean clearHistoryPending = false;

	/**
	 * Shows the web view that loads the given URL.
	 */
	public static void showWebView(FragmentManager fragmentManager, int id, String urlForWebView, boolean forceNewDialog, boolean hasShareFeature) {
		// Uses URL mode with no HTML, title or picture header, and passes -18 so the default white
		// background is kept.
		showWebViewWithOptions(fragmentManager, id, urlForWebView, true, null, null, false, -18, forceNewDialog, hasShareFeature);
	}

	public static WebViewDialog showWebViewWithOptions(FragmentManager fragmentManager, int id, String urlForWebView, boolean isLoad, String data, String title, 
	        boolean isShowPicture, int backgroundColor, boolean forceNewDialog, boolean hasShareFeature) {
	    // Passes no script, no copy-travel-info button, transport id -1, both bars kept and no
	    // extra headers.
	    return showWebViewFull(fragmentManager, id, urlForWebView, isLoad, data, title, 
                isShowPicture, backgroundColor, null, false, -1, forceNewDialog, hasShareFeature, false, null);
    }
	
	public static WebViewDialog showWebViewFull(FragmentManager fragmentManager, int id, String urlForWebView, 
			boolean isLoad, String data, String title, boolean isShowPicture, int backgroundColor, String javascriptToRunOnLoad,
				boolean showCopyTravelInfo, int transportId, boolean forceNewDialog, boolean hasShareFeature, boolean removeTopAndBottomBar, HashMap<String, String> extraHeaderMap) {
		// The tag is the class name plus the id, and any dialog under that tag is dismissed first.
		// Links opened with id plus one get a different tag and open on top.
		String tag = WebViewDialog.class.toString() + id;
		DialogResultHelper.dismissByTag(fragmentManager, tag);
		WebViewDialog webviewDialog = new WebViewDialog();
		webviewDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		webviewDialog.setArguments(buildArguments(id, urlForWebView, isLoad, data, title, isShowPicture, backgroundColor, javascriptToRunOnLoad, 
				showCopyTravelInfo, transportId, forceNewDialog, hasShareFeature, removeTopAndBottomBar, extraHeaderMap));
		webviewDialog.show(fragmentManager, tag);
		return webviewDialog;
	}

	protected static Bundle buildArguments(int id, String urlForWebView, boolean isLoad, String data, String title, 
		boolean isShowPicture, int backgroundColor, String javascriptToRunOnLoad, boolean showCopyTravelInfo, int transportId, 
		boolean forceNewDialog, boolean hasShareFeature, boolean removeTopAndBottomBar, HashMap<String, String> extraHeaderMap) {

		// Every key written here is read back under the same string in onViewCreated, loadContent
		// or a listener. Renaming only one side silently makes the reader fall back to its
		// default.
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("data_web_view_key", data);
		args.putString("url_web_view_key", urlForWebView);
		args.putBoolean("is_load_web_view_key", isLoad);
		args.putString("title_key", title);
		args.putBoolean("show_best_app_new", isShowPicture);
		args.putInt("KW_VIEW_BKG", backgroundColor);
		args.putString("webview_javascript_key", javascriptToRunOnLoad);
		args.putBoolean("SHOW_CP_T_C", showCopyTravelInfo);
		args.putInt("TRANSPORT_ID", transportId);
		args.putBoolean("url_web_force_new_dialog_for_new_url_key", forceNewDialog);
		args.putBoolean("HAS_SHARE_FEATURE", hasShareFeature);
		args.putBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", removeTopAndBottomBar);
		// The header map travels as a Serializable and is cast back to HashMap in loadContent;
		// null means no extra headers.
		args.putSerializable("WEB_VIEW_EXTRA_HEADER", extraHeaderMap);

		return args;
	}

	@Override
	public final boolean isReceiverEnabled() {
		return false;
	}

	@Override
	public void onDestroy() {
		// The WebViews are destroyed explicitly. The fields are then nulled, so late callbacks
		// from async tasks or the pager see null and return.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView = null;
		}
		if (this.popupWebView != null) {
			this.popupWebView.destroy();
			this.popupWebView = null;
		}
		if (this.webContainer != null) {
			this.webContainer.removeAllViews();
			this.webContainer = null;
		}
		this.loadingView = null;
		if (this.navButtons != null) {
			this.navButtons.release();
		}
		this.navButtons = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Subclasses swap the layout through getLayoutId. Any layout must contain webviewLL, which
		// onViewCreated casts to FrameLayout.
		return inflater.inflate(getLayoutId(), container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	    this.loadingView = view.findViewById(R.id.loadingViewProgress);
		View previousButton = view.findViewById(R.id.previousPictureIV);
		View nextButton = view.findViewById(R.id.nextPictureIV);
		// The pager exists only when the layout provides both arrows.
		if ((nextButton != null) && (previousButton != null)) {
			this.navButtons = new NavigationButtons(previousButton, nextButton);
		}

		final Bundle args = this.getArguments();
        if (args.getBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false)) {
        	View topbar = view.findViewById(R.id.top_bar_layout);
        	if (topbar != null) {
				topbar.setVisibility(View.GONE);
			}
		}

		final String title = args.getString("title_key");
		// A blank title keeps the layout's own text.
		if (!CommonUtils.isBlank(title)) {
			TextView tv = (TextView) view.findViewById(R.id.titleTV);
			if (tv != null) {
				tv.setText(title);
			}
		}

        final boolean isLoadWebView = args.getBoolean("is_load_web_view_key", false);
        if(loadingView != null) {
	        loadingView.setVisibility(isLoadWebView ? View.VISIBLE : View.GONE);
        }

        final String urlForWebView = args.getString("url_web_view_key");

		if (navButtons != null) {
			// The arrows show only when forceNewDialog is false; an absent key counts as true and
			// hides them.
			navButtons.setButtonsVisibility(args.getBoolean("url_web_force_new_dialog_for_new_url_key", true) ? View.GONE : View.VISIBLE);
		}

		View shareButton = view.findViewById(R.id.shareBtn);
		if (shareButton != null) {
			// Sharing requires URL mode because the shared text is urlForWebView, which
			// DescriptionDialog leaves null.
			boolean hasShareFeature = isLoadWebView && args.getBoolean("HAS_SHARE_FEATURE", false);
			
            if(hasShareFeature) {
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(new ShareClickListener(WebViewDialog.this, urlForWebView));
			} else {
				shareButton.setVisibility(View.GONE);
			}
		}

		// -18 is the value the show methods pass to mean no custom background.
		final int keepWebViewBackgroundId = args.getInt("KW_VIEW_BKG", -18);
		final String htmlDatas = args.getString("data_web_view_key");

        FragmentActivity activity = this.getActivity();
        // The WebView is built in code rather than inflated. It is added to webContainer after
        // loading has started.
        this.webView = new WebView(activity);
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.webView.setWebViewClient(new WebViewClient() {
            // Stays false until the first onPageFinished, so redirects and loads before that point
            // stay inside this WebView.
            private boolean isFirstPageLoaded = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bundle args = WebViewDialog.this.getArguments();
				if (args != null) {
					String urlForWebView = args.getString("url_web_view_key");
					if (!url.equalsIgnoreCase(urlForWebView)) {
						if (isFirstPageLoaded) {
							if (AppUtils.handleUrl(url, (BaseMtripActivity) WebViewDialog.this.getActivity(), args.getInt("id") + 1,
								args.getBoolean("url_web_force_new_dialog_for_new_url_key", true))) {
								return true;
							}
						}
					}
				}
                // False lets the WebView load the URL itself.
                return false;
            }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// On API 24 and up, redirects always stay in this WebView. Other requests fall to
				// the default, which forwards to the String overload above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
					return false;
				} else {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}
			@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The WebView can outlive its activity briefly, so nothing is touched once the
                // activity is gone.
                if (WebViewDialog.this.isActivityGone()) {
                    return;
                }

                if (WebViewDialog.this.clearHistoryPending) {
                    WebViewDialog.this.clearHistoryPending = false;
                    view.clearHistory();
                }

                final Bundle args = WebViewDialog.this.getArguments();
                if (args != null) {
                    // The stored script is passed to loadUrl after every finished page, not only
                    // the first.
                    String js = args.getString("webview_javascript_key");
                    if (!CommonUtils.isBlank(js)) {
                        WebViewDialog.this.webView.loadUrl(js);
                    }
                }

                isFirstPageLoaded = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                
                // Runs only while the arrows are in use, that is when forceNewDialog is false.
                // Missing arguments or a missing key skip it.
                if ((navButtons != null) && (args != null) && (!args.getBoolean("url_web_force_new_dialog_for_new_url_key", true))) {
                    navButtons.setItems(null, -1);
                }
            }
        });
        
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The pop-up uses the application context and its own client, so its links follow
                // the rules in FacebookWebViewClient rather than the main ones.
                WebViewDialog.this.popupWebView = new WebView(WebViewDialog.this.getActivity().getApplicationContext());
                WebViewDialog.this.popupWebView.setVerticalScrollBarEnabled(false);
                WebViewDialog.this.popupWebView.setHorizontalScrollBarEnabled(false);
                WebViewDialog.this.popupWebView.setWebViewClient(new FacebookWebViewClient());
                WebViewDialog.this.popupWebView.getSettings().setJavaScriptEnabled(true);
                WebViewDialog.this.popupWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Added last, so the FrameLayout draws it over the main WebView.
                WebViewDialog.this.webContainer.addView(WebViewDialog.this.popupWebView);
                // The new WebView goes back through the transport in the message, and sending the
                // message completes window creation. Returning true tells WebView that a window
                // was made.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(WebViewDialog.this.popupWebView);
                resultMsg.sendToTarget();
                return true;
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // False leaves console messages to the default handling.
                return false;
            }
            
            @Override
            public void onCloseWindow(WebView view) {
                // Removing the view and clearing the field lets a later onCreateWindow start
                // fresh.
                if (WebViewDialog.this.popupWebView != null) {
                    WebViewDialog.this.popupWebView.setVisibility(View.GONE);
                    WebViewDialog.this.webContainer.removeView(WebViewDialog.this.popupWebView);
                    WebViewDialog.this.popupWebView = null;
                }
            }
        });
        WebHelper.configureWebView(this.webView);
        
        loadContent(htmlDatas, urlForWebView, isLoadWebView);

		// Callbacks from the load run later on the main thread, so the container is set before any
		// of them can use it.
		this.webContainer = (FrameLayout) getView().findViewById(R.id.webviewLL);

		// Example: passing Color.BLACK paints both the container and the WebView black. Passing
		// -18 gives a white WebView with its background resource cleared.
		if (keepWebViewBackgroundId != -18) {
			this.webContainer.setBackgroundColor(keepWebViewBackgroundId);
			this.webView.setBackgroundColor(keepWebViewBackgroundId);
		} else {
			this.webView.setBackgroundColor(Color.WHITE);
			this.webView.setBackgroundResource(0);
		}

		this.webContainer.addView(this.webView);

		View closePubBtn = getView().findViewById(R.id.closePub);
		if (closePubBtn != null) {
			// buildArguments never writes "is_pub", so this button stays hidden unless a caller
			// adds that key to the arguments itself.
			if (getArguments() != null && getArguments().getBoolean("is_pub")) {
				closePubBtn.setVisibility(View.VISIBLE);
			} else {
				closePubBtn.setVisibility(View.GONE);
			}
		}

		View backBtn = getView().findViewById(R.id.backBtnLL);
		if (backBtn != null) {
			backBtn.setOnClickListener(new DismissClickListener(WebViewDialog.this));
		}

		View copyBtn = getView().findViewById(R.id.copyTravelInfoBtn);
		if (copyBtn != null) {
			// When the button is shown, its listener reads TRANSPORT_ID, which is -1 unless a
			// caller set it.
			boolean showCopyTravelInfo = getArguments().getBoolean("SHOW_CP_T_C", false);
			
			if(showCopyTravelInfo) {
				copyBtn.setVisibility(View.VISIBLE);
				copyBtn.setOnClickListener(new CopyInfoClickListener(WebViewDialog.this));
			} else {
				copyBtn.setVisibility(View.GONE);
			}
		}
	}

	protected void loadContent(final String htmlDatas, final String urlForWebView, Boolean isLoadWebView) {
        // URL mode loads at once, adding the extra headers when the arguments carry them. HTML
        // mode builds the page on a background task.
        if (isLoadWebView) {
            Bundle bundle = getArguments();
            final HashMap<String, String> extraHeader = bundle != null ? (HashMap<String, String>) bundle.getSerializable("WEB_VIEW_EXTRA_HEADER") : null;
            if (extraHeader != null) {
                this.webView.loadUrl(urlForWebView, extraHeader);
            } else {
                this.webView.loadUrl(urlForWebView);
            }
        } else {
            new AsyncTask() {
				@Override
				protected final Object doInBackground(Object[] params) {
					return buildHtml();
				}

                private String buildHtml() {
                    try {
                        Context appContext = getActivity().getApplicationContext();
                        boolean show_best_app = getArguments().getBoolean("show_best_app_new", true);
                        String picture = "";
                        
                        if(show_best_app) {
                            try {
                                picture = Picture.getHeaderCopyrightOwner(getDaoService());
                            } catch (Exception e) {
                                AppUtils.handleException(e, false);
                                picture = "";
                            }
                        }
                        
                        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                        return WebHelper.buildHtmlPage(appContext, htmlDatas, picture, activity, show_best_app);
                    } catch (Exception e) {
                        AppUtils.handleException(e, false);
                        return null;
                    }
                }
                
                @Override
                protected final void onPostExecute(Object result) {
                    final String html = (String) result;
                    super.onPostExecute(html);
                    // The task can finish after onDestroy has nulled webView or the activity has
                    // gone, so both are checked before loading.
                    if(!isActivityGone() && (WebViewDialog.this.webView != null)) {
                        // urlForWebView serves as the base URL, so relative links in the HTML
                        // resolve against it; it can be null.
                        WebViewDialog.this.webView.loadDataWithBaseURL(urlForWebView, html, "text/html", "utf-8", null);
                    }
                }
            }.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
    
    protected int getLayoutId() {
        return R.layout.web_view_dialog;
    }
    
    private final class NavigationButtons extends ListPager<String> {
        public NavigationButtons(View previousButton,View  nextButton) {
            // At this point webView is still null, because onViewCreated creates the pager first.
            // Both setters therefore return early, and the arrows are disabled directly below.
            super(previousButton, nextButton, (byte) 0);
            setNextEnabled(this.nextView, false);
            setPreviousEnabled(this.previousView, false);
            if ((this.nextView != null) && (this.previousView != null)) {
               this.nextView.setEnabled(false);
               this.previousView.setEnabled(false);
            }
        }

        /**
         * Shows or hides both arrows (a View visibility constant).
         */
        final void setButtonsVisibility(int visibility) {
            if (this.previousView != null) {
                this.previousView.setVisibility(visibility);
            }
            if (this.nextView != null) {
                this.nextView.setVisibility(visibility);
            }
        }

        @Override
        public final void onMovedPrevious() {
            // The pager may still call in after onDestroy has cleared webView.
            if (WebViewDialog.this.webView == null) {
                return;
            }
            if (WebViewDialog.this.webView.canGoForward()) {
                WebViewDialog.this.webView.goForward();
            }
        }

        @Override
        public final void onMovedNext() {
            if (WebViewDialog.this.webView == null) {
                return;
            }
            if (WebViewDialog.this.webView.canGoBack()) {
                WebViewDialog.this.webView.goBack();
            }
        }

        @Override
        public final void setNextEnabled(View view, boolean enabled) {
            if (WebViewDialog.this.webView == null) {
                return;
            }
            boolean canGoForward = WebViewDialog.this.webView.canGoForward();
            if (canGoForward) {
               if (view instanceof ViewGroup) {
                  ViewGroup vg = (ViewGroup) view;
                  vg.findViewById(R.id.nextPictureIV).setEnabled(true);
               } else {
                  view.setEnabled(true);
               }
            } else {
               if (view instanceof ViewGroup) {
                  ViewGroup vg = (ViewGroup) view;
                  vg.findViewById(R.id.nextPictureIV).setEnabled(false);
               } else {
                  view.setEnabled(false);
               }
            }
            enabled = canGoForward;
            view.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(View view, boolean enabled) {
            if (WebViewDialog.this.webView == null) {
                return;
            }
            boolean canGoBack = WebViewDialog.this.webView.canGoBack();
            if (canGoBack) {
               if (view instanceof ViewGroup) {
                  ViewGroup vg = (ViewGroup) view;
                  vg.findViewById(R.id.previousPictureIV).setEnabled(true);
               } else {
                  view.setEnabled(true);
               }
            } else {
               if (view instanceof ViewGroup) {
                  ViewGroup vg = (ViewGroup) view;
                  vg.findViewById(R.id.previousPictureIV).setEnabled(false);
               } else {
                  view.setEnabled(false);
               }
            }
            enabled = canGoBack;
            view.setEnabled(enabled);
        }

        @Override
        public final void setPosition(int position) {
            // Positions are not tracked; the call only forwards to setItems with no items.
            super.setItems(null, position);
        }
    }

    /**
     * Location results are ignored.
     */
    @Override
	public final void onLocationResult(int mode, int requestCode, Location location) {
	}

	/**
	 * Client for pop-up windows. It keeps pages on the host tested below inside the pop-up, hands
	 * other links to the app, and removes the pop-up once an OAuth dialog page finishes.
	 */
	private final class FacebookWebViewClient extends WebViewClient {
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
            // A null or blank host skips this test.
            if(!CommonUtils.isBlank(host) && (host.equals("m.facebook.com") || host.equals("m.facebook.com"))) {
				return false;
			}

			Bundle args = WebViewDialog.this.getArguments();
            // Other links go to the app handler with id plus one and forceNewDialog true. A true
            // result means the handler took the URL, so the pop-up does not load it.
            if (AppUtils.handleUrl(url, (BaseMtripActivity) WebViewDialog.this.getActivity(), args.getInt("id") + 1, true)) {
                return true;
            } else {
                return false;
            }
        }
        
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String host = Uri.parse(url).getHost();
            // When a page on a host containing the checked word finishes with "dialog/oauth" in
            // its URL, the pop-up is removed and the main WebView is visible again.
            if(!CommonUtils.isBlank(host) && !CommonUtils.isBlank(url) && host.contains("facebook") && url.contains("dialog/oauth") && (WebViewDialog.this.popupWebView != null)) {
                WebViewDialog.this.popupWebView.setVisibility(View.GONE);
                WebViewDialog.this.webContainer.removeView(WebViewDialog.this.popupWebView);
                WebViewDialog.this.popupWebView = null;
            }
        }
        
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL error is neither accepted nor cancelled here.
        }
    }
}
