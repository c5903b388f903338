/*
 * Part of the legacy Places stand-in: the lookups behind Places.GeoDataApi. Autocomplete and place
 * details are asked, in the Places web service's form, of https://places.example (a placeholder
 * host: net.BackendRedirect sends it to the replacement server, which answers from its small list of
 * places, stubs/server-data/places.json). Each lookup runs on the AsyncTask pool; it is a
 * PendingResult whose callback runs on the main thread and which any thread may await (the
 * host's widget filter runs its filtering on the main thread). A failed request gives a
 * NETWORK_ERROR status, an unknown place id a failed status, as the callers expect.
 */
package com.google.android.gms.location.places;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.net.BackendRedirect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class PlacesLookup<R extends Result> extends PendingResult<R> {

    private static final String SERVICE = "https://places.example/maps/api/place/";

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;
    private volatile boolean canceled;
    private ResultCallback<? super R> callback;

    PlacesLookup() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                R answer;
                try {
                    answer = lookUp();
                } catch (Exception e) {
                    answer = failed(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()));
                }
                ResultCallback<? super R> waiting;
                synchronized (PlacesLookup.this) {
                    result = answer;
                    done.countDown();
                    waiting = callback;
                }
                deliver(waiting);
            }
        });
    }

    abstract R lookUp() throws Exception;

    abstract R failed(Status status);

    @Override
    public R await() {
        // The real pending result throws when await() is called on the main thread; this one
        // blocks any thread, with no time limit.
        return await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public R await(long time, TimeUnit unit) {
        try {
            return done.await(time, unit) ? result : failed(Status.RESULT_TIMEOUT);
        } catch (InterruptedException e) {
            return failed(Status.RESULT_INTERRUPTED);
        }
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> resultCallback) {
        boolean ready;
        synchronized (this) {
            callback = resultCallback;
            ready = done.getCount() == 0;
        }
        if (ready) {
            deliver(resultCallback);
        }
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> resultCallback, long time, TimeUnit unit) {
        // Time and unit are ignored, so the callback never gets a timeout status, unlike the real
        // PendingResult, which reports one when the result comes late.
        setResultCallback(resultCallback);
    }

    private void deliver(final ResultCallback<? super R> to) {
        if (to != null && !canceled) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    to.onResult(result);
                }
            });
        }
    }

    /** The suggestions for the text typed. */
    static PlacesLookup<AutocompletePredictionBuffer> autocomplete(final String input) {
        return new PlacesLookup<AutocompletePredictionBuffer>() {
            @Override
            AutocompletePredictionBuffer lookUp() throws Exception {
                JSONArray found = get("autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8")).optJSONArray("predictions");
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (int i = 0; found != null && i < found.length(); i++) {
                    predictions.add(new Prediction(found.getJSONObject(i)));
                }
                return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
            }

            @Override
            AutocompletePredictionBuffer failed(Status status) {
                return new AutocompletePredictionBuffer(status, Collections.<AutocompletePrediction>emptyList());
            }
        };
    }

    /** The places of the given ids; a failed status when one of them is unknown. */
    static PlacesLookup<PlaceBuffer> details(final String... placeIds) {
        return new PlacesLookup<PlaceBuffer>() {
            @Override
            PlaceBuffer lookUp() throws Exception {
                List<Place> places = new ArrayList<>();
                for (String id : placeIds) {
                    JSONObject answer = get("details/json?placeid=" + URLEncoder.encode(id, "UTF-8"));
                    if (!"OK".equals(answer.optString("status"))) {
                        return failed(new Status(CommonStatusCodes.ERROR, answer.optString("status")));
                    }
                    places.add(new Details(answer.getJSONObject("result")));
                }
                return new PlaceBuffer(Status.RESULT_SUCCESS, places);
            }

            @Override
            PlaceBuffer failed(Status status) {
                return new PlaceBuffer(status, Collections.<Place>emptyList());
            }
        };
    }

    private static JSONObject get(String request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendRedirect.rewrite(SERVICE + request)).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** One suggestion: its place id and texts. */
    private static final class Prediction implements AutocompletePrediction {
        private final JSONObject json;

        Prediction(JSONObject json) {
            this.json = json;
        }

        @Override
        public String getPlaceId() {
            return json.optString("place_id");
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            // The match style is ignored and no text is styled, where the real prediction applies
            // it to the parts that match the query.
            return json.optJSONObject("structured_formatting").optString("main_text");
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return json.optJSONObject("structured_formatting").optString("secondary_text");
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return json.optString("description");
        }
    }

    /** A place looked up by its id. */
    private static final class Details implements Place {
        private final JSONObject json;

        Details(JSONObject json) {
            this.json = json;
        }

        @Override
        public String getId() {
            return json.optString("place_id");
        }

        @Override
        public CharSequence getName() {
            return json.optString("name");
        }

        @Override
        public CharSequence getAddress() {
            return json.optString("formatted_address");
        }

        @Override
        public CharSequence getPhoneNumber() {
            return json.optString("international_phone_number");
        }

        @Override
        public Uri getWebsiteUri() {
            return json.has("website") ? Uri.parse(json.optString("website")) : null;
        }

        @Override
        public LatLng getLatLng() {
            JSONObject location = json.optJSONObject("geometry").optJSONObject("location");
            return new LatLng(location.optDouble("lat"), location.optDouble("lng"));
        }
    }
}
