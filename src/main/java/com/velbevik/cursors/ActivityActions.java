/*
 * Static helpers that check permissions, network and location before they open the camera-based,
 * nearby or route screens. They also blur bitmaps through RenderScript and start background tasks
 * that switch the main voyage, load a new place, or open contact and link dialogs. Most entry
 * points run their checks in a fixed order and return at the first one that fails, so the final
 * action runs only when every earlier step passed. Database work runs in AsyncTask.doInBackground,
 * and onPostExecute checks again that the activity or fragment is still usable before it touches
 * the UI. loadPlaceAndOpen starts a chain of PlaceLoadTask, then ScrollResetTask, then
 * MainVoyageTask.
 */
package com.velbevik.cursors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.ContactInfo;
import com.velbevik.model.Poi;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.contact.ContactDetails;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.syncdialog.ContentSyncFragment;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.mapsforge.a.a.a_2;

/**
 * Class responsible with the logic in the {@link BaseMtripActivity}
 */
public final class ActivityActions {

    /**
     * Checks if there is network and downloads update
     *
     * @param fragment calling fragment
     */

    public static void checkInternetAndUpdate(DialogResultHelper fragment) {


        // Returns before any cast or dialog when there is no fragment or its activity is gone, so
        // none of the later getActivity() calls run for it.
        if (fragment == null || fragment.isActivityGone()) return;

        // The cast assumes the host is a BaseMtripActivity, and the update goes on only while that
        // activity reports it is in the foreground.
        if ((!((BaseMtripActivity) fragment.getActivity()).isInForeground()))
            return;

        // Without a network, a dialog with a settings label, a retry label and an explanation is
        // shown instead of the sync dialog; the trailing 7 is passed on to AlertDialogFragment as
        // is.
        if (!AppUtils.isNetworkAvailable(fragment.getActivity().getApplicationContext())) {
            AlertDialogFragment.showWithTitle(fragment.getActivity().getSupportFragmentManager(),
                    UiHelper.getSettingsLabel(fragment.getActivity().getApplicationContext()),
                    fragment.getString(R.string.try_again),
                    fragment.getString(R.string.You_are_not_connected_to_the_Internet),
                    fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__), 7
            );
            return;
        }
        // Reached only when the fragment is attached, in the foreground and online; the sync
        // dialog goes into the child fragment manager, so it belongs to this fragment.
        ContentSyncFragment.showDialog(fragment.getChildFragmentManager());

    }



    /**
     * Checks the permission and launches camera
     *
     * @param activity {@link BaseMtripActivity}
     */
    public static void checkCameraPermission(BaseMtripActivity activity) {

        // The value returned by the permission request picks the branch below; 55 is passed
        // through as the request argument.
        int result = activity.requestCameraPermission(55);


        // Results 1140 and 1148 end the method with no dialog and none of the later checks.
        if (result == 1140 || result == 1148) {
            return;
        }

        Context context = activity.getApplicationContext();
        // Result 1149 shows a Cancel/Settings dialog asking the user to turn on the camera
        // permission, with the app name filled into the message.
        if (result == 1149) {
            AppNavigator.showOkDialog(activity.getSupportFragmentManager(), context.getString(R.string.Cancel),
                    context.getString(R.string.Settings), context.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1446, null);
            return;
        }

        //missing camera
        if (!AppUtils.hasCamera(context)) {
            AppNavigator.showInfoDialogOnly(activity, activity.getString(R.string.No_camera_available));
            return;
        }
        // Location permission is requested only after the camera checks pass, and the method then
        // returns, so the compass, GPS and location steps run only on a later call.
        if (!AppUtils.hasLocationPermission(context)) {
            activity.requestLocationPermission(true, 45535);
            return;
        }

        //missing compass and gps
        if (!AppUtils.hasGpsAndCompass(context)) {
            AppNavigator.showInfoDialogOnly(activity, activity.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__));
            return;
        }

        // A true result stops the method before it asks for a position.
        if (activity.ensureLocationEnabled(45535)) {
            return;
        }

        // Reached only when every check passed; once a last location arrives,
        // ActivityLocationListener opens the augmented reality screen.
        LocationService.requestLastLocation(activity, new ActivityLocationListener(activity), 45535);


    }

    /**
     * Checks the permission and update location
     *
     * @param activity {@link BaseMtripActivity}
     */
    public static void checkLocationPermission(BaseMtripActivity activity) {

        // Uses the same result branching as checkCameraPermission but has no camera or compass
        // checks; success ends in the nearby dialog through FragmentRefreshListener.
        int result = activity.requestLocationPermission(true, 52);
        if (result == 1140 || result == 1148) {
            return;
        }

        Context context = activity.getApplicationContext();
        if (result == 1149) {
            AppNavigator.showOkDialog(activity.getSupportFragmentManager(), context.getString(R.string.Cancel),
                    context.getString(R.string.Settings), context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1445, null);
            return;
        }


        if (activity.ensureLocationEnabled(45525)) {
            return;
        }

        LocationService.requestLastLocation(activity, new FragmentRefreshListener(activity), 45525);
    }


    /**
     * Retrieves the last known location from FusedLocationProviderClient.
     *
     * @param geoPoint point handed on together with the found location
     */
    @SuppressLint("MissingPermission")
    public static void getLastKnownLocation(final BaseMainMtripActivity activity, final a_2 geoPoint) {
        // Same permission branching as checkLocationPermission, except that on 1149 the result of
        // geoPoint.j() is passed with the settings dialog.
        int result = activity.requestLocationPermission(true, 52);
        if (result == 1140 || result == 1148) {
            return;
        }

        if (result == 1149) {
            Context context = activity.getApplicationContext();
            AppNavigator.showOkDialog(activity.getSupportFragmentManager(), context.getString(R.string.Cancel),
                    context.getString(R.string.Settings), context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1445, geoPoint.j());
            return;
        }

        if (activity.ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
            return;
        }

        // Asks the fused provider for its last location. The listener is bound to the activity, so
        // it is not called after the activity stops.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, new LocationResultListener(geoPoint, activity));
    }


    /**
     * Falls back to the untouched input when blurring throws, so callers get a bitmap back unless
     * the input itself was null.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, Context ctx) {
        try {
            return applyBlur(bitmap, ctx);
        } catch (Exception e) {
            return bitmap;
        }
    }

    private static Bitmap applyBlur(Bitmap bitmap, Context ctx) {
        if (bitmap == null)
            return null;

        // Copies the pixels into a fresh ARGB_8888 bitmap so the allocation matches the four-byte
        // U8_4 element used by the blur, whatever config the input had; if the copy fails, the
        // original bitmap is used.
        try {
            // For a 100x50 bitmap the array holds 5000 ints, one packed colour per pixel.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];

            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            Bitmap workingBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            workingBitmap.setPixels(intArray, 0, workingBitmap.getWidth(), 0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());

            bitmap = workingBitmap;


        } catch (Exception e) {
            AppUtils.logException(e, false);
        }


        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(ctx);

        Allocation inAlloc = Allocation.createFromBitmap(rs, bitmap);
        Allocation outAlloc = Allocation.createFromBitmap(rs, outputBitmap);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(inAlloc);
        // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur a
        // single pass gives.
        theIntrinsic.setRadius(25.f);
        theIntrinsic.forEach(outAlloc);

        // The result is copied back into outputBitmap before the RenderScript context is
        // destroyed.
        outAlloc.copyTo(outputBitmap);

        rs.destroy();
        return outputBitmap;
    }


    /**
     * Changes the main voyage off the UI thread, then either notifies a GuideVoyageActivity or
     * reopens the main activity.
     */
    public static void resetVoyage(final int newVoyageId, final BaseParseActivity activity) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                try {

                    String pushChannelForLoggedOutUser = "";

                    if (newVoyageId > 0) {
                        pushChannelForLoggedOutUser = "voyage_" + newVoyageId;
                    }


                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }


                // Errors from setting the main voyage or removing the saved travel scroll key are
                // logged, not rethrown, so onPostExecute runs in every case.
                try {
                    Context context = activity.getApplicationContext();
                    MtripDao dao = MtripDao.getInstance(context);
                    VoyageQueries.setMainVoyage(dao, newVoyageId);
                    AppSettings.getInstance(context).removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                return false;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                // Skipped when the activity is finishing, so no navigation starts from a closing
                // screen.
                if (activity.isFinishing()) {
                    return;
                }
                // A GuideVoyageActivity gets a feedback broadcast instead of a new main activity.
                if (activity instanceof GuideVoyageActivity) {
                    VoyageSync.sendFeedbackBroadcast(activity);
                    return;
                }

                AppNavigator.openMainActivity((Context) activity);

            }
        };
        task.execute();


    }

    /**
     * Loads new app after a change of place is done.
     *
     * @param activity BaseMtripActivity
     * @param appId    id of the newly selected app
     * @param taskId   id of the task
     */
    public static void loadPlaceAndOpen(BaseMtripActivity activity, String appId, int taskId) {

        // The session values of the previous place are replaced before the load starts: the app
        // name becomes appId, the translated-category flag false and the legacy category id -1.
        Context context = activity.getApplicationContext();

        AppSession.setAppName(appId, context);
        AppSession.setCategoryPoiTranslated(false, context);
        AppSession.saveLegacyCategoryId(-1, context);
        // PlaceLoadTask loads the place in the background and, depending on its result, goes on to
        // ScrollResetTask, a guide download, or both.
        new PlaceLoadTask(activity, appId, taskId).execute();

    }

    /**
     * Resets the saved scroll state and starts a trip sync.
     *
     * @param activity {@link com.velbevik.view.BaseMtripActivity}
     * @return true if reset is done
     */
    public static boolean resetScrollState(BaseMtripActivity activity) {

        // Both steps share one try. If removing the key throws, no sync starts and false is
        // returned; if the sync throws, false is returned after the key is already gone.
        try {
            AppSettings.getInstance(activity).removeKey("KY_KEY_SCROLL_STATE");
            SyncLauncher.syncTrips(activity.getApplicationContext());
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
        return true;
    }


    /**
     * Looks up an external link for the article in the background. A non-blank link opens a web
     * dialog; otherwise the POI pager dialog opens for the given poi.
     */
    public static void showContactDialog(final BaseMtripFragment fragment, final int articleId, final Poi poi, final int bookmarks) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... voids) {
                return loadExternalLink();
            }


            // Any DAO error leaves the link null, which openContactPlaceholder handles like a
            // blank link.
            private String loadExternalLink() {
                String link = null;
                try {
                    MtripDao dao = MtripDao.getInstance(fragment.getActivity().getApplicationContext());
                    link = ArticleDescription.findExternalLink(articleId, dao);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return link;
            }

            private void openContactPlaceholder(String link) {
                if (!CommonUtils.isBlank(link)) {
                    AppNavigator.showWebDialogSimple(fragment.getChildFragmentManager(), "", link, false);
                    return;
                }
                // On this path poi must be non-null, since its mtripId and subjectId are read;
                // 41000 and bookmarks are passed on unchanged.
                PoiDialogFragment.showPoiWithPager(fragment.getChildFragmentManager(), 41000,
                        poi.mtripId, poi.subjectId,
                        true, bookmarks);
            }

            @Override
            protected void onPostExecute(String externalLink) {
                super.onPostExecute(externalLink);
                // Checked after loading because the fragment may have lost its activity while the
                // query ran.
                if (fragment == null || fragment.isActivityUnavailable()) {
                    return;
                }
                openContactPlaceholder(externalLink);
            }
        };
        task.execute();


    }

    /**
     * Opens the given website, or else loads the contact details and opens the only one available
     * or a dialog to choose when there are several.
     */
    public static void openContact(final BaseMtripFragment fragment, final int contactId, final String title, String website) {
        // A non-blank website skips the lookup and opens at once.
        if (!CommonUtils.isBlank(website)) {
            AppUtils.openContactAction("webSite", website, (BaseMtripActivity) fragment.getActivity());
            return;
        }
        AsyncTask<Void, Void, ContactInfo> task = new AsyncTask<Void, Void, ContactInfo>() {

            @Override
            protected ContactInfo doInBackground(Void... voids) {
                return loadContactInfo();
            }

            // Errors are logged and become null, and onPostExecute then shows nothing.
            private ContactInfo loadContactInfo() {
                try {
                    return MtripDao.getInstance(fragment.getActivity().getApplicationContext()).getBookingInfo(contactId);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ContactInfo contact) {
                super.onPostExecute(contact);
                if (fragment == null || fragment.isActivityUnavailable()) {
                    return;
                }
                if (contact == null) {
                    return;
                }
                // Each flag is true for a non-blank value. With two or more flags set, the chooser
                // opens; for example, a phone plus an email gives ContactDetails.
                boolean hasPhone = !CommonUtils.isBlank(contact.phone);
                boolean hasEmail = !CommonUtils.isBlank(contact.email);
                boolean hasWebsite = !CommonUtils.isBlank(contact.website);
                // at least two ways of contact: let the user choose
                if ((hasPhone && (hasWebsite || hasEmail)) || (hasWebsite && (hasPhone || hasEmail))
                        || (hasEmail && (hasPhone || hasWebsite))) {
                    ContactDetails.show(fragment.getChildFragmentManager(), contact, title);
                    return;
                }
                // With at most one value set, the order email, then phone, then website picks the
                // action; when none is set, type and value stay null and are still passed to
                // openContactAction.
                String type = null;
                String value;
                if (!CommonUtils.isBlank(contact.email)) {
                    type = "email";
                    value = contact.email;
                } else if (!CommonUtils.isBlank(contact.phone)) {
                    type = "phone";
                    value = contact.phone;
                } else if (!CommonUtils.isBlank(contact.website)) {
                    type = "webSite";
                    value = contact.website;
                } else {
                    value = null;
                }
                AppUtils.openContactAction(type, value, (BaseMtripActivity) fragment.getActivity());
            }
        };
        task.execute();
    }
}
