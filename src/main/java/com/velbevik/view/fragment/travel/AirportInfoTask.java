/*
 * Shows or hides the arrival airport's ground-transport entry, based on articles found in the
 * background for that airport. doInBackground runs loadTransportState on a worker thread.
 * onPostExecute then reads the resulting TravelState on the UI thread and returns early if the
 * activity is gone or loading failed; otherwise it shows the view with a click listener built from
 * the task, the state and the airport. onGroundTransportClick takes those same three values and
 * opens either the single article or the airport's category dialog.
 */
package com.velbevik.view.fragment.travel;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.Article2;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.article.AutoReplyDialog;
import com.velbevik.view.fragment.travel.model.TravelState;

import java.util.ArrayList;

import org.json.JSONObject;

final class AirportInfoTask extends AsyncTask {
    final FlightDetailFragment fragment;
    final JSONObject airport;
    final View groundTransportView;

    AirportInfoTask(final FlightDetailFragment fragment, final JSONObject airport, final View groundTransportView) {
        this.fragment = fragment;
        this.airport = airport;
        this.groundTransportView = groundTransportView;
    }

    @Override
    protected final Object doInBackground(final Object... args) {
        return loadTransportState();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // A null result means loadTransportState caught an exception. Returning then leaves the
        // view as the fragment set it before execute, which is GONE.
        final TravelState transportState = (TravelState) result;
        super.onPostExecute(transportState);
        if (fragment.isActivityGone() || transportState == null) {
            return;
        }
        // selected is only true when at least one article was found, so an existing but empty
        // category also hides the view.
        if (transportState.selected) {
            groundTransportView.setVisibility(View.VISIBLE);
            groundTransportView.setOnClickListener(new CheckInItemClickListener(this, transportState, airport));
        } else {
            groundTransportView.setVisibility(View.GONE);
        }
    }

    private TravelState loadTransportState() {
        final TravelState transportState = new TravelState();
        try {
            // The category key is the IATA code as it appears in the JSON plus "_airport", e.g.
            // "ABC" gives "ABC_airport". A missing airport or a blank code skips the lookup.
            if (airport != null && !CommonUtils.isBlank(airport.optString("iata"))) {
                final String airportDBNam = airport.optString("iata") + "_airport";
                // Articles are queried only when the category exists; otherwise the state stays
                // unselected with count 0.
                final boolean storeOK = GuideDataAccess.hasAdvertisingCategory(airportDBNam, fragment.getDaoService());
                if (storeOK) {
                    final ArrayList<Article2> artiList = Article2.loadArticlesByCategory(41, airportDBNam, fragment.getDaoService());
                    transportState.count = artiList.size();
                    if (transportState.count > 0) {
                        transportState.selected = true;
                        // item is set only for exactly one article. For example, 3 articles give
                        // selected true, count 3 and item null, which sends the click to
                        // AutoReplyDialog instead of a single page.
                        if (transportState.count == 1) {
                            transportState.item = artiList.get(0);
                        }
                    }
                } else {
                    transportState.selected = false;
                }
            } else {
                transportState.selected = false;
            }
        } catch (final Exception ex) {
            AppUtils.logException(ex, false);
            return null;
        }
        return transportState;
    }

    static void onGroundTransportClick(final AirportInfoTask task, final TravelState transportState, final JSONObject airport) {
        final Article2 item = transportState.item;
        if (item != null) {
            // a single article is shown directly
            final FragmentManager childFragmentManager = task.fragment.getChildFragmentManager();
            final String description;
            final String html;
            // Line breaks become <br/> for the web dialog, e.g. "A\nB" becomes "A<br/>B". A null
            // textHtml leaves html null.
            if (item != null && (description = item.textHtml) != null) {
                html = description.replace("\n", "<br/>");
            } else {
                html = null;
            }
            AppNavigator.showWebDialogNoCancel(childFragmentManager, html, item != null ? item.title : "",
                    "file://" + StoragePaths.getInstance(task.fragment.getActivity().getApplicationContext()).getRootPath(), -1, true);
            return;
        }
        // With several articles, the dialog is opened for the same iata + "_airport" key that
        // loadTransportState queried.
        AutoReplyDialog.open(task.fragment.getChildFragmentManager(), airport.optString("iata") + "_airport");
    }
}
