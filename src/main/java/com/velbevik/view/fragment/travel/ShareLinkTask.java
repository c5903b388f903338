/*
 * Builds the web link for one ancillary service in the background and opens it in a WebViewDialog
 * on the fragment's child manager. loadShareLink fills the placeholder tokens in ancillary.url
 * with the passenger, airport, airline, flight number and date. It then passes the result, the
 * current currency name and the default language to GuideUtils.buildUrl. On any exception it
 * returns the unfilled ancillary URL instead.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.web.WebViewDialog;

final class ShareLinkTask extends AsyncTask {
    final FlightDetailFragment fragment;
    final Context context;
    final Ancillary ancillary;
    final String passengerName;
    final String departureIata;
    final String airline;
    final String flightNumber;
    final String departureDate;

    ShareLinkTask(final FlightDetailFragment f, final Context ctx, final Ancillary a, final String pn, final String di, final String al, final String fn, final String dd) {
        fragment = f;
        context = ctx;
        ancillary = a;
        passengerName = pn;
        departureIata = di;
        airline = al;
        flightNumber = fn;
        departureDate = dd;
    }

    @Override
    protected final Object doInBackground(final Object... args) {
        return loadShareLink();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final String link = (String) result;
        super.onPostExecute(link);
        // The dialog is shown only for a non-blank link, while the fragment is still added and
        // before its state is saved. Showing a dialog after the state is saved throws.
        if (!CommonUtils.isBlank(link) && fragment.isAdded() && !fragment.isStateSaved()) {
            WebViewDialog.showWebView(fragment.getChildFragmentManager(), -1, link, true, true);
        }
    }

    private String loadShareLink() {
        try {
            final MtripDao dao = MtripDao.getInstance(context);

            // Each token is replaced in turn, e.g. "---flight_num---" with "AB 123". A blank
            // flight number or date becomes "". A null departureIata or airline makes replace
            // throw, and the catch then returns the raw URL.
            final String shareUrl = ancillary.url.replace("---rn---", CommonUtils.clean(passengerName)).replace("---dep_air_iata---",
                    departureIata).replace("---airline---", airline).replace("---flight_num---", !CommonUtils.isBlank(flightNumber) ? flightNumber : "").replace("---dep_date---", !CommonUtils.isBlank(departureDate) ? departureDate : "");

            final CurrencyInfo currency2 = CurrencyInfo.fetchCurrent(dao, false);
            // The currency falls back to "" when no current currency record exists.
            final String currency = currency2 != null ? currency2.name : "";
            final String language = LanguageQueries.getDefaultLanguage(dao);
            return GuideUtils.buildUrl(context, shareUrl, currency, language);
        } catch (final Exception ex) {
            AppUtils.logException(ex, false);
            return ancillary != null ? ancillary.url : null;
        }
    }
}
