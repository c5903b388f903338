/*
 * Shows the current user's agency on a GroupInfo loaded off the main thread: the name, an address
 * joined from its parts, a logo, one row per contact channel and an HTML description in a WebView
 * created only when needed. Each contact row is hidden when its field is blank, and otherwise gets
 * a click listener holding this activity and the agency. The static helpers take that pair to
 * dial, mail or open pages; the call, website, twPage and fbPage helpers catch exceptions and
 * report them through AppUtils.reportError rather than letting them escape. onDestroy destroys the
 * WebView and empties its container.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.ArticleDescription;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.web.WebHelper;
import com.velbevik.view.web.WebViewDialog;

import java.io.File;

public class GuideYourAgencyActivity extends BaseMtripActivity {

    /**
     * Stays null unless the agency has a non-blank description, so onDestroy checks it before
     * destroying it.
     */
    protected WebView webView;
    private LinearLayout webViewContainer;

    @Override
    public final void handleBackButton() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is destroyed explicitly and its container emptied so the view hierarchy no
        // longer holds it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
            webViewContainer = null;
        }
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
      super.startBackgroundServices(savedInstanceState);

      setContentView(R.layout.guide_your_agency_activity);
      Analytics.logActivityView("Message-agency");

      View infoButton = findViewById(R.id.infoIB);
      infoButton.setOnClickListener(new AgencyClickListener(this));

      new AsyncTask<Void, Object, GroupInfo>() {
          @Override
          protected GroupInfo doInBackground(Void... params) {
              return fetchAgency();
          }

          @Override
          protected void onPostExecute(GroupInfo agency) {
              super.onPostExecute(agency);

              // A missing agency, or a failed load, leaves the layout as inflated.
              if (agency == null || isFinishing()) return;

              Context applicationContext = getApplicationContext();
              ((TextView) findViewById(R.id.titleTV)).setText(agency.name);

              // Parts are joined in the order address1, address2, city, country, zip, skipping
              // blanks; for example, "Main St", a blank address2 and "Oslo" give "Main St, Oslo".
              String address = joinNonEmpty(agency.address1, "");
              address = joinNonEmpty(agency.address2, address);
              address = joinNonEmpty(agency.city, address);
              address = joinNonEmpty(agency.country, address);
              address = joinNonEmpty(agency.zip, address);

              ImageView logoIMView = (ImageView) findViewById(R.id.hearderLogoIV);
              // The logo takes half the screen width, with integer division.
              logoIMView.getLayoutParams().width = AppSettings.getInstance(applicationContext).screenWidth / 2;
              ((TextView) findViewById(R.id.addressTV)).setText(address);
              String graphicsPath = StoragePaths.getInstance(applicationContext).getGraphicsPath();
              String logoFile     = graphicsPath + "/" + agency.getLogoFileName();

              // The logo is hidden only when neither a local file under the graphics path nor a
              // pictureBig URL exists; otherwise ImageLoader receives both the file name and the
              // URL.
              if (!new File(logoFile).exists() && CommonUtils.isBlank(agency.pictureBig)) {
                  logoIMView.setVisibility(View.GONE);
              } else {
                  ImageLoader.loadImageForPath(agency.getLogoFileName(), agency.pictureBig,
                          logoIMView, StoragePaths.getInstance(applicationContext).getGraphicsPath());
                  if (CommonUtils.isBlank(agency.pictureBig)) logoIMView.setVisibility(View.GONE);
              }

              // Each contact row follows the same rule: a blank field hides the row, and a
              // non-blank one attaches a listener built with this activity and the agency.
              if (CommonUtils.isBlank(agency.phone)) {
                  findViewById(R.id.phoneITV).setVisibility(View.GONE);
              } else {
                  findViewById(R.id.phoneITV).setOnClickListener(new AgencyEditClickListener(GuideYourAgencyActivity.this, agency));
              }

              if (CommonUtils.isBlank(agency.email)) {
                  findViewById(R.id.mailITV).setVisibility(View.GONE);
              } else {
                  findViewById(R.id.mailITV).setOnClickListener(new AgencyDeleteClickListener(GuideYourAgencyActivity.this, agency));
              }

              if (CommonUtils.isBlank(agency.website)) {
                  findViewById(R.id.websiteITV).setVisibility(View.GONE);
              } else {
                  findViewById(R.id.websiteITV).setOnClickListener(new AgencyCallClickListener(GuideYourAgencyActivity.this, agency));
              }

              if (CommonUtils.isBlank(agency.twPage)) {
                  findViewById(R.id.twitterITV).setVisibility(View.GONE);
              } else {
                  findViewById(R.id.twitterITV).setOnClickListener(new AgencyMailClickListener(GuideYourAgencyActivity.this, agency));
              }

              if (CommonUtils.isBlank(agency.fbPage)) {
                  findViewById(R.id.facebookITV).setVisibility(View.GONE);
              } else {
                  findViewById(R.id.facebookITV).setOnClickListener(new AgencyWebClickListener(GuideYourAgencyActivity.this, agency));
              }

              if (CommonUtils.isBlank(agency.description)) {
                  findViewById(R.id.groupInfoLL).setVisibility(View.GONE);
              } else {
                  // The WebView is created here on demand and stored in fields so that onDestroy
                  // can release it.
                  webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);
                  webView = new WebView(GuideYourAgencyActivity.this);
                  WebHelper.configureWebView(webView);
                  webView.setWebViewClient(new AgencyLinkWebViewClient(GuideYourAgencyActivity.this));
                  // Upper-case <BR> tags are lower-cased before the page is built; links are
                  // routed through AgencyLinkWebViewClient.
                  webView.loadDataWithBaseURL(null, WebHelper.buildHtmlPage(applicationContext
                                  , agency.description.replaceAll("<BR>", "<br>")
                                  , "", GuideYourAgencyActivity.this, false)
                          , "text/html", "UTF-8", "about:blank");
                  webViewContainer.addView(webView);

              }

          }

          // Returns null when no agency is found for the current user or the lookup throws; the
          // exception is reported, and onPostExecute then does nothing.
          private GroupInfo fetchAgency() {
              GroupInfo groupInfo = null;
              try {
                  MtripDao mtripDao = MtripDao.getInstance(getApplicationContext());
                  groupInfo = GroupInfo.loadForCurrentUser(mtripDao);
              } catch (Exception e) {
                  AppUtils.reportError(e, false);
              }

              return groupInfo;
          }
      }.execute();
    }

    /**
     * Appends part to joined with ", " when both are non-blank; a blank part returns joined unchanged.
     */
    private static String joinNonEmpty(String part, String joined){
        // Example: joinNonEmpty("Oslo", "Main St") gives "Main St, Oslo", while a blank joined
        // value gives just "Oslo".
        String cur = joined;
        if (!CommonUtils.isBlank(part)) {
            if (!CommonUtils.isBlank(cur)){
                cur += ", ";
            }
            cur += part;
        }

        return cur;
    }

    /**
     * The article text is looked up with category 6 on the calling thread, and a file URL under
     * the data path's "files" folder is passed along with it.
     */
    static void showAbout(GuideYourAgencyActivity activity) {
        Context applicationContext = activity.getApplicationContext();
        AppNavigator.showWebDialogNoCancel(activity.getSupportFragmentManager(),
                ArticleDescription.findTextByCategory(MtripDao.getInstance(activity.getApplicationContext()), 6),
                activity.getString(R.string.About),
                "file://" + StoragePaths.getInstance(applicationContext).getDataPath() + "/files", -1, true);
    }

    /**
     * Example: "+47 (0) 22 33" has "(" at 4 and ")" at 6; the end becomes 7, "(0)" is removed, and
     * removing spaces gives "tel:+472233".
     */
    static void callAgency(GuideYourAgencyActivity activity, GroupInfo agency) {
        try {
            String phone = agency.phone;
            if (phone == null) {
                return;
            }
            // drop a part written in parentheses
            int indexOf = phone.indexOf("(");
            int lastIndexOf = phone.lastIndexOf(")");
            // When ")" comes before "(", subSequence gets an end below its start and throws, which
            // the catch below reports, so no call is opened.
            if (indexOf != -1 && lastIndexOf != -1) {
                lastIndexOf++;
                // String.replace removes every occurrence of that bracketed text, not just the
                // first.
                phone = phone.replace(phone.subSequence(indexOf, lastIndexOf), "");
            }
            AppUtils.openUri(activity.getApplicationContext(), "tel:" + phone.replace(" ", ""));
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    static void mailAgency(GuideYourAgencyActivity activity, GroupInfo agency) {
        AppUtils.openLink("mailto: " + agency.email, activity, -1, true);
    }

    static void openWebsite(GuideYourAgencyActivity activity, GroupInfo agency) {
        try {
            // Null or empty websites are ignored; any exception from parsing or showing the dialog
            // is reported rather than rethrown.
            if (agency.website != null && agency.website.length() > 0) {
                if (Uri.parse(agency.website) != null) {
                    WebViewDialog.showWebView(activity.getSupportFragmentManager(), -1, agency.website, false, true);
                }
            }
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    static void openTwitter(GuideYourAgencyActivity activity, GroupInfo agency) {
        try {
            // A blank twPage ends the method without opening anything.
            if (CommonUtils.isBlank(agency.twPage)) {
                return;
            }
            if (Uri.parse(agency.twPage) != null) {
                AppNavigator.openUrlInBrowser(agency.twPage, activity);
            }
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    static void openFacebook(GuideYourAgencyActivity activity, GroupInfo agency) {
        try {
            // Null or empty fbPage values are ignored; any failure while opening the browser is
            // reported and swallowed.
            if (agency.fbPage != null && agency.fbPage.length() > 0) {
                if (Uri.parse(agency.fbPage) != null) {
                    AppNavigator.openUrlInBrowser(agency.fbPage, activity);
                }
            }
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

}
