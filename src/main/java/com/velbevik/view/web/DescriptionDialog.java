/*
 * Shows a POI description as HTML in the shared full-screen web dialog, then reveals a see-more
 * button only when a locally stored page exists for the current language and POI. showDescription
 * packs the HTML and the POI id into WebViewDialog arguments. onViewCreated hides the bottom bar,
 * reads the id back, checks storage on a background task and binds SeeMoreClickListener to the
 * file URL. loadContent wraps Arabic-language HTML for right-to-left display before handing it to
 * the base class.
 */
package com.velbevik.view.web;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.io.File;
import java.util.Locale;

public class DescriptionDialog extends WebViewDialog
{
  public static void showDescription(FragmentManager fragmentManager, String data, String title, int poiId)
  {
    // The tag is the same on every call and is passed to dismissByTag before show.
    String tag = DescriptionDialog.class.toString() + "-" + 1;
    DialogResultHelper.dismissByTag(fragmentManager, tag);

    DescriptionDialog descriptionDialog = new DescriptionDialog();
    descriptionDialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
    // Sets HTML mode: there is no URL and isLoad is false. The picture header is on, -18 keeps the
    // default white background, and forceNewDialog is false, so the history arrows stay in use.
    Bundle args = WebViewDialog.buildArguments(-1, null, false, data, title, true, -18, null, false, -1, true, false, false, null);
    args.putInt("ID_POI_KEY", poiId);
    descriptionDialog.setArguments(args);
    descriptionDialog.show(fragmentManager, tag);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Analytics.logActivityView("Description");
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    final View bottomBar = view.findViewById(R.id.bottomBarRL);
    try
    {
      bottomBar.setVisibility(View.GONE);
      final int poiId = getArguments().getInt("ID_POI_KEY", -1);
      // An id of zero or below cannot name a stored page, so the bottom bar stays hidden.
      if (poiId <= 0)
        return;
      final String language = ((BaseMtripActivity)getActivity()).getPrefs().locale.getLanguage();
      new AsyncTask()
      {
        @Override
        protected final Object doInBackground(Object[] params)
        {
          return resolveLocalPageUrl();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
          String url = (String) result;
          // The task can finish after the dialog has gone away, so the bar is touched only while
          // the activity is alive and a non-blank URL came back.
          if ((!DescriptionDialog.this.isActivityGone()) && (bottomBar != null) && !CommonUtils.isBlank(url))
          {
            bottomBar.setVisibility(View.VISIBLE);
            view.findViewById(R.id.seeMoreDetailBtn).setOnClickListener(new SeeMoreClickListener(DescriptionDialog.this, url));
          }
        }

        // Returns the file URL of the locally stored page for this POI, or null if it does not exist.
        private String resolveLocalPageUrl()
        {
          try
          {
            // Example: language "EN" and POI 42 give the file name "en_42" inside the wiki
            // directory.
            String fileName = language.toLowerCase(Locale.getDefault()) + "_" + poiId;
            File localFile = new File(StoragePaths.getInstance(DescriptionDialog.this.getActivity().getApplicationContext()).getWikiPath() + "/" + fileName);
            if (localFile.exists())
            {
              String baseUrl = "file://" + StoragePaths.getInstance(DescriptionDialog.this.getActivity().getApplicationContext()).getWikiPath() + "/";
              // The whole URL, directory included, is lower-cased before it is returned.
              return (baseUrl + fileName).toLowerCase(Locale.getDefault());
            }
          }
          catch (Exception e)
          {
            AppUtils.handleException(e, false);
          }

          return null;
        }
      }
              .execute(new Void[0]);
    } catch (Exception e) {
      bottomBar.setVisibility(View.GONE);
    }
  }

  @Override
  protected final int getLayoutId()
  {
    return R.layout.web_view_description_activity;
  }

  @Override
  protected final void loadContent(String htmlDatas, String urlForWebView, Boolean isLoadWebView)
  {
    String language = ((BaseMtripActivity)getActivity()).getPrefs().locale.getLanguage();
    // For the language code "ar" with non-null HTML, the content is wrapped in a right-to-left
    // paragraph. Otherwise it passes through unchanged.
    super.loadContent(language != null && language.equalsIgnoreCase("ar") & htmlDatas != null
            ? "<p style=\"direction: rtl;\">" + htmlDatas + "</p>" : htmlDatas, urlForWebView, isLoadWebView);
  }
}
