/*
 * Confirms a spot picked on LocateOnMapActivity's map, using the map center as the answer. What
 * happens next depends on the LocationSource given at construction. Routing callers get the point
 * as flat start_lat and start_lon extras. Place and picture editors get a bundle holding the
 * point, the zoom and the mode. ADD_A_PLACE saves the place in the background, then shows a toast
 * and closes with RESULT_OK on the UI thread when the save path returns 0. Each closing path sets
 * its result before finish, so the caller receives it.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.LocationSource;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.util.UUID;

import android.net.Uri;

final class LocateConfirmClickListener implements View.OnClickListener {
    
    /**
     * mapFragment must already be set when the first click arrives. For ADD_A_PLACE, place is read
     * later, on the background thread.
     */
    private final LocateOnMapActivity activity;
    /**
     * Chooses the branch; any source outside the listed cases makes a click do nothing.
     */
    private final LocationSource locationSource;

    public LocateConfirmClickListener(
        LocateOnMapActivity activity,
        LocationSource locationSource)
    {
        this.activity = activity;
        this.locationSource = locationSource;
    }
    
    @Override
    public final void onClick(View v) {
        // Uses the map center as the chosen spot; with no center yet, a click does nothing.
        final a_2 point = activity.mapFragment.getCenterPoint();

        if (point != null) {
            switch (locationSource) {
                case FOR_ROUTAGE_TRIP:
                case FOR_ROUTAGE_POI_DETAIL: {
                    Intent intent = new Intent();
                    // Keys match those MapViewActivity reads for request codes 645 and 923.
                    intent.putExtra("start_lat", point.getLatitude());
                    intent.putExtra("start_lon", point.getLongitude());
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    break;
                }
                case MODIFY_A_PLACE:
                case LOCATION_ON_PICTURE: {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // These coordinates go in a nested bundle under LOCATION_BUNDLE_KEY, unlike
                    // the routing branch's flat extras, so readers must unpack the bundle first.
                    bundle.putDouble("center_latitude_key", point.getLatitude());
                    bundle.putDouble("center_longitude_key", point.getLongitude());

                    // Returns zoom and mode with the point, under the same keys this activity
                    // reads from its extras.
                    bundle.putInt("com.velbevik.osm.views.zoom", activity.mapFragment.getZoomLevel2());
                    // For an enum without its own toString, this is the constant name, for example
                    // MODIFY_A_PLACE.
                    bundle.putString("MODE_KEY", locationSource.toString());
                    intent.putExtra("LOCATION_BUNDLE_KEY", bundle);

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    break;
                }
                case ADD_A_PLACE:{
                    // The raw AsyncTask runs loadPicture off the UI thread; point is final so the
                    // task can still read it after onClick returns.
                    new AsyncTask() {
                        // Set on the background thread by the name lookup and read in
                        // onPostExecute, which runs after doInBackground has finished. It stays 0
                        // when the lookup branch is skipped.
                        private int createdPoiId;

                        @Override
                        protected void onPreExecute()
                        {
                            // Message 95 is sent before work starts and posted again after it,
                            // bracketing the background save.
                            activity.sendEmptyMessage(95);
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadPicture();
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // The cast holds because loadPicture always returns an Integer, either
                            // 0 or -1.
                            Integer status = (Integer) result;
                            // When the activity is already finishing, neither message 95 nor the
                            // outcome is handled.
                            if (!activity.isFinishing()) {
                                activity.postMessage(95);
                                // 1 asks for trip dates for the new poi, 0 closes with success and
                                // -1 stays on screen; loadPicture only returns 0 or -1.
                                switch (status) {
                                    case 1: {
                                        int poiId = createdPoiId;
                                        DateSelectionDialog.showForPoi(activity.getSupportFragmentManager(), poiId);
                                        break;
                                    }
                                    case 0: {
                                        GuideUtils.showShortToastById(activity, R.string.New_place_has_been_created);
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        // Does the whole save on the background thread: moves the place to the
                        // point, attaches the picture if one was passed, then persists the place.
                        // Returns 0 once this completes and -1 on any exception.
                        private Integer loadPicture()
                        {
                            try {
                                // A missing place still returns 0, so the screen closes as if a
                                // place had been saved.
                                if (activity.place != null) {
                                    MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
                                    // The coordinates are set before savePlace, so the stored
                                    // place sits at the map center.
                                    activity.place.setLatitude(point.getLatitude());
                                    activity.place.setLongitude(point.getLongitude());

                                    // URL_PICTURE is optional; when it is null or empty, the
                                    // picture step is skipped and only the place is saved.
                                    String picFileName = activity.getIntent().getStringExtra("URL_PICTURE");
                                    if (picFileName != null && picFileName.length() > 0) {
                                        // The file becomes a Uri and the Uri becomes a path again;
                                        // if either step returns null, the picture is skipped.
                                        Uri uri = AppUtils.fileToUri(activity.getApplicationContext(), new File(picFileName));
                                        if (uri != null) {
                                            // A random name keeps each saved copy distinct from
                                            // earlier pictures.
                                            String fileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                                            String path = AppUtils.uriToPath(uri, activity);
                                            if (path != null) {
                                                File file = new File(path);
                                                Picture picture = new Picture();
                                                // The picture is tied to the place through the
                                                // place's local, mTrip and share ids as they are
                                                // before savePlace runs.
                                                picture.poiLocalId = activity.place.localId;
                                                picture.poiMtripId = activity.place.mtripId;
                                                picture.poiShareId = activity.place.shareId;
                                                picture.imageFileName = fileName;
                                                picture.hidden = true;
                                                picture.position = Picture.nextPosition(dao, fileName);
                                                // File.lastModified returns 0 when the file can't be
                                                // read, so the picture time is then 0.
                                                picture.setTimeMillis(file.lastModified());
                                                picture.updateLocationFromDevice();

                                                if (ImageFileCache.saveFromUri(uri, picture, activity.getApplicationContext(), false, dao, false)) {
                                                    // The place names the picture only when the copy
                                                    // succeeded, so a failed copy leaves it without one.
                                                    activity.place.picture = fileName;
                                                }
                                            }
                                        }
                                    }

                                    // The place is saved even without a picture or after a failed
                                    // copy.
                                    if (Poi.savePlace(activity.place, true, activity, true, dao)) {
                                        String name = activity.place.name;
                                        // Only places of subject 900000, created while the app
                                        // state is inactive, are looked up by name and added to
                                        // the main trip; a name match of 0 or less is skipped.
                                        if (!AppState.getInstance().active && activity.place.subjectId == 900000) {
                                			createdPoiId = Poi.findPoiIdByName(dao, name);
                                            if (createdPoiId > 0) {
                                                int poiId = createdPoiId;
                                                Trip.getMainTrip(MtripDao.getInstance(activity.getApplicationContext()));
                                                Poi.processPeriodsWithView(poiId, null, dao);
                                            }
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                // Any failure yields -1, which leaves the screen open with no
                                // message.
                                return -1;
                            }
                            return 0;
                        }

                    }.execute();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
