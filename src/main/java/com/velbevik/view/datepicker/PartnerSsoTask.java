/*
 * Opens a partner single sign-on page for a menu item. onPreExecute shows a waiting dialog, and
 * doInBackground reads "username" and "url" from the item's deep link and asks PartnerSso for a
 * JSON answer. onPostExecute shows the resulting link in a web dialog and then dismisses the
 * waiting dialog. The background step always returns a link, because every failure path falls back
 * to a fixed portal address.
 */
package com.velbevik.view.datepicker;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.PartnerSso;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

import java.util.HashMap;

import org.json.JSONObject;

final class PartnerSsoTask extends AsyncTask {
    final BaseMtripActivity activity;

    final VoyageMenuItem item;

    PartnerSsoTask(BaseMtripActivity activity, VoyageMenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return fetchPartnerSsoLink();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String link = (String) result;
        super.onPostExecute(link);
        if (activity != null && !activity.isFinishing()) {
            try {
                Analytics.logActivityView("Partner-sso");
                AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                        "", link, false);
            } finally {
                WaitingDialog.dismiss(activity.getSupportFragmentManager());
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Without a network the waiting dialog is not shown, but the task is not cancelled: the
        // background step still runs and onPostExecute still opens a link.
        if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        int size = 95;
        WaitingDialog.show(activity.getSupportFragmentManager(), size);
    }

    private String fetchPartnerSsoLink() {
        try {
            HashMap<String, String> params = AppUtils.parseDeepLinkParams(item.url);
            ApiResult result = PartnerSso.buildSsoRequest(activity.getApplicationContext(),
                    params.get("username"), params.get("url"));
            // A null result, or a missing or empty "sso_link", falls through to the portal address
            // plus the deep link's url parameter; for example url=help gives the portal address
            // followed by "help".
            if (result != null) {
                String ssoLink = new JSONObject((String) result.body).optString("sso_link");
                if (!CommonUtils.isEmpty(ssoLink)) {
                    return ssoLink;
                }
            }
            return "https://www.partner-portal.example/" + params.get("url");
        } catch (Exception e) {
            AppUtils.reportException(e, false);
            return "https://www.partner-portal.example/";
        }
    }
}
