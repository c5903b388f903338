/*
 * Opens a partner sign-on page for the current user without any menu parameters. The background
 * step appends the user's getText token to a fixed endpoint and reads "sso_link" from the JSON
 * body. The UI step shows the link in a web dialog and removes the waiting dialog from
 * onPreExecute. Every failure ends at the fixed login address, so a link is always shown.
 */
package com.velbevik.view.datepicker;

import android.content.Context;
import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

import org.json.JSONObject;

final class PartnerStiTask extends AsyncTask {
    final BaseMtripActivity activity;

    PartnerStiTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchPartnerStiLink();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String link = (String) result;
        super.onPostExecute(link);
        if (activity != null && !activity.isFinishing()) {
            try {
                Analytics.logActivityView("Partner-sti");
                AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                        "", link, false);
            } finally {
                // finally ensures the waiting dialog is dismissed even when showing the web dialog
                // throws.
                WaitingDialog.dismiss(activity.getSupportFragmentManager());
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Skipping the waiting dialog here does not stop the task; the link is still fetched and
        // shown.
        if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        int size = 95;
        WaitingDialog.show(activity.getSupportFragmentManager(), size);
    }

    private String fetchPartnerStiLink() {
        try {
            Context ctx = activity.getApplicationContext();
            String token = AppSettings.getInstance(ctx).getUser(ctx).getText(ctx);
            String url = "https://short.travelapp.example/partner_sso?token=" + token;
            // A null result, a non-JSON body or a missing user throws inside this try, is
            // reported, and ends at the login address below.
            ApiResult result = HttpRequests.fetchString(url, null, ctx);
            String ssoLink = new JSONObject((String) result.body).optString("sso_link");
            // An empty "sso_link" also ends at the fixed login address.
            if (!CommonUtils.isEmpty(ssoLink)) {
                return ssoLink;
            }
        } catch (Exception e) {
            AppUtils.reportException(e, false);
        }
        return "https://my.partner-portal.example/login";
    }
}
