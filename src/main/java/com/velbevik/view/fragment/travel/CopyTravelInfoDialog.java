/*
 * Builds its view in code: a header and an empty column that is filled later. An AsyncTask loads
 * the user's and the transport's details off the main thread, and onPostExecute turns each
 * non-blank value into a row. The rows field links the steps: onCreateView sets it, onDestroyView
 * clears it, and the post step checks it, so a late result is dropped.
 */
package com.velbevik.view.fragment.travel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.AppConstants;
import com.velbevik.model.UserInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import org.json.JSONObject;

/**
 * Shown over an airline or booking web page: the travel details of the transport (its stored
 * JSON) that such a page asks for, the same ones CheckInAutofill fills in (the traveller's name,
 * reservation reference, flight number, departure airport, email). A tap on a row copies its value
 * to the clipboard, to paste it into the page.
 */
public final class CopyTravelInfoDialog extends DialogResultHelper {

    private static final String TAG = CopyTravelInfoDialog.class.getName();

    private LinearLayout rows;

    public static void show(FragmentManager fm, int transportId) {
        if (fm == null) {
            return;
        }
        // Dismissing the earlier dialog first keeps repeated calls from stacking copies.
        DialogResultHelper.dismissByTag(fm, TAG);
        CopyTravelInfoDialog dialog = new CopyTravelInfoDialog();
        Bundle args = new Bundle();
        // Only the id goes in the arguments, which survive re-creation; the details are reloaded
        // from it.
        args.putInt("TRANSPORT_ID", transportId);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = inflater.getContext();
        final int padding = dp(ctx, 16);
        final LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        final TextView header = new TextView(ctx);
        header.setText(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__);
        header.setPadding(0, 0, 0, padding / 2);
        layout.addView(header);
        // Kept in a field because bindDetails adds to this column after the load ends.
        rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(rows);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments or a missing key give -1, which loadDetails treats as no transport.
        final int transportId = getArguments() != null ? getArguments().getInt("TRANSPORT_ID", -1) : -1;
        // loadDetails gets the application context, which outlives the activity, since it runs on
        // a worker thread.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, String[][]>() {
            @Override
            protected String[][] doInBackground(Void... params) {
                return loadDetails(transportId, context);
            }

            @Override
            protected void onPostExecute(String[][] details) {
                // The load may finish after the dialog is closed; in that case nothing is bound.
                if (!isActivityGone() && rows != null) {
                    bindDetails(details);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a late result finds null and skips binding into a view that is gone.
        rows = null;
    }

    /**
     * Label text (may be null) and value of each detail; a transport not stored (id -1 or no
     * JSON) leaves only the traveller's own details.
     */
    private String[][] loadDetails(int transportId, Context context) {
        String name = null;
        String reference = null;
        String flightNumber = null;
        String airport = null;
        String email = null;
        // Any failure, such as malformed JSON, is logged, and whatever was read before it is still
        // returned.
        try {
            final UserInfo user = AppSettings.getInstance(context).getUser(context);
            if (user != null) {
                // getCountry and getZone are joined by a space and trimmed, so one empty part
                // leaves only the other: A with an empty other part gives A, and two empty parts
                // give a blank that bindDetails skips.
                name = (CommonUtils.nullToEmpty(user.getCountry(context)) + " "
                        + CommonUtils.nullToEmpty(user.getZone(context))).trim();
                email = user.getDate(context);
            }
            // Only positive ids are looked up; 0 and -1 leave the transport rows null.
            if (transportId > 0) {
                final String stored = AppConstants.getVisitsByVoyage(getDaoService(), transportId);
                if (!CommonUtils.isBlank(stored)) {
                    final JSONObject json = new JSONObject(stored);
                    reference = CheckInAutofill.getReservationReference(json);
                    // optString gives an empty string for a missing key, so an absent field
                    // becomes a blank row that is skipped.
                    flightNumber = json.optString("flight_number");
                    final JSONObject departure = json.optJSONObject("transport_departure_airport");
                    if (departure != null) {
                        airport = departure.optString("iata");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        // Each entry is {label, value}, listed in display order; a null label gives a row with the
        // value alone.
        return new String[][]{
                {null, name},
                {context.getString(R.string.Reservation__), reference},
                {context.getString(R.string.Flight), flightNumber},
                {null, airport},
                {context.getString(R.string.Email), email}};
    }

    private void bindDetails(String[][] details) {
        final Context ctx = getActivity();
        final int padding = dp(ctx, 8);
        for (final String[] detail : details) {
            final String value = detail[1];
            // Null or blank values give no row, so the column may stay empty under the header.
            if (CommonUtils.isBlank(value)) {
                continue;
            }
            final LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, padding, 0, padding);
            if (!CommonUtils.isBlank(detail[0])) {
                final TextView label = new TextView(ctx);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                label.setText(detail[0]);
                row.addView(label);
            }
            final TextView text = new TextView(ctx);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setText(value.trim());
            row.addView(text);
            // Each listener captures its own row's value, so every row copies its own text,
            // trimmed as displayed.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboard(value.trim());
                }
            });
            rows.addView(row);
        }
    }

    private void copyToClipboard(String text) {
        if (isActivityGone()) {
            return;
        }
        try {
            final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces the clipboard's primary clip; a failure is only logged, and nothing is
            // shown to the user.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero: 8 dp at density 1.75 gives 14 px, and 5 dp
     * at 1.5 gives 7 px from 7.5.
     */
    private static int dp(Context ctx, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics());
    }
}
