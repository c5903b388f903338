/*
 * Starts the app's screens and shows its dialogs through static helpers that screens and fragments
 * call. Most screen changes go through startIntentOrFallback, which adds the no-animation and
 * clear-top flags, sends a NoClassDefFoundError to the Google Play services check, finishes the
 * caller when asked and suppresses the transition. Data for the next screen travels either as
 * intent extras or as AppSettings values written just before the start, with keys built from the
 * target class name and the app name, plus AppState's guideType. Work that touches the network or
 * the database runs in an AsyncTask, and navigation happens in onPostExecute only while the
 * activity is not finishing. Photo and gallery flows pair a permission check with request codes 81
 * and 84 and keep the camera file path in settings.
 */
package com.velbevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.widget.Toast;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.VoyageApi;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.Trip;
import com.velbevik.model.VoyageQueries;
import com.velbevik.network.http.ApiResult;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.types.GuideType;
import com.velbevik.types.LocationSource;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.TableCorrectionType;
import com.velbevik.types.ViewMode;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.SavedItemsActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.article.ArticleListDialog;
import com.velbevik.view.fragment.article.GuideInfoDialog;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.LoadingDialog;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.fragment.dialog.ModalAlertDialog;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.RouteUserFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.dialogs.ActionMenuDialog;
import com.velbevik.view.fragment.journal.PublishJournalDialog;
import com.velbevik.view.fragment.map.PoiPictureMapDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.fragment.search.SearchStreetFragment;
import com.velbevik.view.fragment.syncdialog.UpdateSyncFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteOnlyActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;
import com.velbevik.view.map.GuideBrowserMapNearMyAccomodationActivity;
import com.velbevik.view.map.GuideBrowserMapOnMyWayActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.map.TripMapSwitchActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.postcard.WriteYourMessageActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewDialog;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share nothing except the AppSettings, AppState
 * and AppSession values they read or write.
 */
public final class AppNavigator {
    /**
     * Returns true when Google Play services are unavailable, after a short toast (only for a
     * FragmentActivity) and, on a BaseMainMtripActivity, a back press that leaves the current
     * screen; returns false and does nothing when they are available. Both callers here ignore the
     * result.
     */
    private static boolean handleMissingPlayServices(Context context) {
        if (!AppUtils.isGooglePlayAvailable(context.getApplicationContext())) {
            if (context instanceof FragmentActivity) {
                // The instanceof FragmentActivity test just above guarantees this cast to Activity
                // succeeds.
                Activity activity = (Activity) context;
                Toast.makeText(activity, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
            }
            if (context instanceof BaseMainMtripActivity) {
                ((BaseMainMtripActivity) context).onBackPressed();
            }
            return true;
        }
        return false;
    }


    /**
     * Replaces whatever is in the searchContentVG container with a new SearchFragment, tagged with
     * its class name so findFragmentByTag can locate it.
     */
    public static void showSearchFragment(FragmentManager fragmentManager) {
        SearchFragment searchContentFragment = new SearchFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.searchContentVG, searchContentFragment, SearchFragment.class.getName());
        // Adding to the back stack lets handleBackPressed pop this fragment and bring back the
        // previous content.
        ft.addToBackStack(null);
        ft.commit();
        // Runs the commit at once rather than on a later main-loop pass, so the fragment is
        // attached when this method returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Same steps as showSearchFragment with a SearchStreetFragment built for the query; each call
     * adds one more back-stack entry, so two searches need two back presses to unwind.
     */
    public static void showSearchResults(String query, FragmentManager fm) {
        SearchStreetFragment searchStreetFragment = SearchStreetFragment.newInstance(query);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.searchContentVG, searchStreetFragment, SearchStreetFragment.class.getName());
        ft.addToBackStack(null);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Precondition: context must be an Activity, because the cast after the start throws
     * ClassCastException otherwise. Flags are added, not set, so flags the caller already put on
     * the intent, as restartLauncher does, are kept.
     */
    private static void startIntentOrFallback(Context context, boolean finish, Intent i) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } catch (NumberFormatException ex) {

        }

        // CLEAR_TOP: if the target activity is already in the task, the activities above it are
        // closed and that instance is brought forward instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A NoClassDefFoundError while starting is handed to handleMissingPlayServices; the method
        // then still casts, finishes and suppresses the transition as on success.
        try {
            context.startActivity(i);
        } catch (NoClassDefFoundError e) {
            handleMissingPlayServices(context);
        }

        Activity activity = ((Activity) context);

        // finish comes after the start, so the new screen has already been requested when the
        // caller closes.
        if (finish) {
            activity.finish();
        }
        // 0, 0 removes the enter and exit animations, matching the no-animation flag added above.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Pops one fragment transaction, hides the keyboard and returns false; returns true only when
     * the back stack is empty, leaving that back press to the caller. Example: after
     * showSearchFragment and showSearchResults the count is 2, so the first two calls return false
     * and the third returns true.
     */
    public static boolean handleBackPressed(Activity activity, FragmentManager fragmentManager) {
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            fragmentManager.popBackStack();
            AppUtils.hideKeyboard(activity);
            return false;
        }

        return true;
    }

    /**
     * Cancel becomes the negative button and OK the positive one; id goes to the dialog with the
     * message.
     */
    public static void showConfirmDialog(FragmentActivity activity, String message, int id) {
        showDialogWithButtons(activity, activity.getString(R.string.Cancel), activity.getString(R.string.OK), message, id);
    }

   public static void showDialogWithButtons(FragmentActivity activity, String negative, String positive, String message, int id) {
        showOkDialog(activity.getSupportFragmentManager(), negative, positive, message, id, null);
    }

    /**
     * Always passes complete as true, so from here the ModalAlertDialog branch and the "loading"
     * tag are never taken.
     */
    public static void showOkDialog(FragmentManager fm, String negative, String positive, String message, int id, String fragmentKey) {
        showDialogOrLoading(fm, negative, positive, message, id, fragmentKey, true, "loading");
    }

    /**
     * complete false shows a ModalAlertDialog that also receives the loadingFragment tag; complete
     * true shows an AlertDialogFragment with the same texts, id and key, and loadingFragment is
     * not used.
     */
    public static void showDialogOrLoading(FragmentManager fm, String str, String positive, String message, int id, String fragmentKey, boolean complete, String loadingFragment) {
        if (!complete) {
            ModalAlertDialog.showModal(fm, str, positive, message, id, fragmentKey, loadingFragment);
        } else {
            AlertDialogFragment.showWithData(fm, str, positive, message, id, fragmentKey);
        }
    }

    public static void showAbortDownloadDialog(FragmentActivity activity) {
        String message = activity.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__);
        // Through showConfirmDialog, so the buttons are Cancel and OK and the dialog id is 560.
        showConfirmDialog(activity, message, 560);
    }

    /**
     * Any exception thrown while showing is logged and dropped, so the caller never sees it and
     * simply gets no dialog.
     */
    public static void showErrorDialog(FragmentManager fm, String positiveText, String message, int id) {
        try {
            AlertDialogFragment.show2(fm, positiveText, message, id);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Title, message and an OK button; any exception, including one from getSupportFragmentManager
     * or getString, is logged and swallowed.
     */
    public static void showErrorDialogSafe(FragmentActivity activity, String title, String message) {
        try {
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            String positive = activity.getString(R.string.OK);
            AlertDialogFragment.showWithTitleText(supportFragmentManager, positive, title, message);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

   /**
    * Unlike showErrorDialogSafe this has no catch, so a failure to show reaches the caller; the
    * empty string fills showPositiveOnly's third text argument.
    */
   public static void showInfoDialog(FragmentActivity activity, String title, String message) {
        String positive = activity.getString(R.string.OK);
        AlertDialogFragment.showPositiveOnly(activity.getSupportFragmentManager(), positive, title, "", message);
    }

   public static void showCancelDialog(FragmentActivity activity, String message) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        String cancel = activity.getString(R.string.Cancel);
        // Uses showErrorDialog with Cancel as the button text and id 2, so a failure to show is
        // only logged.
        showErrorDialog(supportFragmentManager, cancel, message, 2);
    }

    public static void showTripItemDialog(BaseMtripActivity activity, int subjectId, FragmentManager fm) {
        activity.getApplicationContext();
        // Only the fragment manager and the subject id are used to build the dialog.
        SubjectCategoryDialog.showForSubject(fm,  subjectId);
    }

    /**
     * When the package is installed, AppUtils.openPlayStoreApp handles it; otherwise a market
     * details URI with the package name appended is sent to openUrlInBrowser, whose connectivity
     * and URL checks then apply and whose result code is dropped.
     */
    public static void openUrlOrMarket(String packageName, BaseMainMtripActivity baseMainMtripActivity) {

        boolean installed = AppUtils.isAppInstalled(packageName, baseMainMtripActivity.getApplicationContext());
        if (installed) {
            AppUtils.openPlayStoreApp(packageName, baseMainMtripActivity, true);
        } else {
            openUrlInBrowser("market://details?id=" + packageName, baseMainMtripActivity);
        }

    }

    /**
     * Returns 0 when checkInternet fails or the URL is not valid, -1 once the view intent has been
     * started, and -9 after any exception, with a toast saying no browser was found. Connectivity
     * is checked first, so an offline call returns 0 without validating the URL.
     */
    public static int openUrlInBrowser(String url, BaseMainMtripActivity baseMainMtripActivity) {
        try {
            if (!baseMainMtripActivity.checkInternet()) {
                return 0;
            }

            if (!AppUtils.isValidUrl(url)) {
                return 0;
            }

            // ACTION_VIEW on the parsed URI lets the system choose the app for its scheme; if no
            // app handles it, startActivity throws ActivityNotFoundException, which lands in the
            // catch.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            baseMainMtripActivity.startActivity(intent);
            return -1;
        } catch (Exception e) {
            GuideUtils.showShortToastById(baseMainMtripActivity, R.string.noBrowerFound);
            AppUtils.logException(e, false);
            return -9;
        }
    }

    /**
     * A blank message, or one whose HTML conversion throws, is shown as an empty string; otherwise
     * only the plain text is kept, because toString on a Spanned drops the spans. tableType must
     * be non-null, since its labelRes is read unconditionally.
     */
    public static void showHtmlDialog(String message, TableCorrectionType tableType, FragmentManager fm, String title) {
        Spanned spanned = null;
        if (!CommonUtils.isBlank(message)) {
            try {
                spanned = AppUtils.htmlToSpanned(message);
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
        message = spanned != null ? spanned.toString() : "";
        int labelRes = tableType.labelRes;
        UserMessageDialog.showUserMessage(fm, title, message, labelRes);
    }

    /**
     * Stops when ensureStorageAvailable returns false. Online, a PhotoSourceDialog opens in the
     * fragment's child manager with false as its option; offline, that dialog is skipped and the
     * gallery request runs directly. The fragment's activity must be a BaseMtripActivity for the
     * cast.
     */
    public static void pickImageIfStorageGranted(LocationFragment locationFragment, Context context) {
        BaseMtripActivity activity = ((BaseMtripActivity) locationFragment.getActivity());
        if (!activity.ensureStorageAvailable()) return;
        boolean online = AppUtils.isOnline(context);
        if (online) {
            PhotoSourceDialog.showWithPhotoOption(locationFragment.getChildFragmentManager(), false);
        } else {
            requestImagePick(locationFragment);
        }
    }

   /**
    * Branches on what requestStoragePermission returns: 1140 does nothing, 1149 shows a
    * Cancel/Settings dialog with id 1447 asking the user to turn storage on in the app's
    * permissions, and any other value opens the system image picker.
    */
   public static void requestImagePick(LocationFragment locationFragment) {
        int selfPermission = locationFragment.requestStoragePermission();
        switch (selfPermission) {
            case 1140:
                break;
            case 1149:
                FragmentManager childFragmentManager = locationFragment.getChildFragmentManager();
                String cancel = locationFragment.getString(R.string.Cancel);
                String pref = locationFragment.getString(R.string.Settings);
                String message = locationFragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, locationFragment.getString(R.string.app_icone_name));
                showOkDialog(childFragmentManager, cancel, pref, message, 1447, null);
                break;
            default:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Started from the fragment, so the chosen image comes back to the fragment's
                // onActivityResult under request code 81.
                locationFragment.startActivityForResult(intent, 81);
                break;
        }
    }

    /**
     * Forwards to WebViewDialog.showWebViewFull with the caller's id, url, title, complete and
     * fullscreen, and fixed values, -18 among them, for the remaining arguments.
     */
    public static void openWebUrlDialog(int id, FragmentActivity fragmentActivity, String url, String title, int fullscreen, boolean complete) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        WebViewDialog.showWebViewFull(fm, id, url, true, null, null, false, -18, title, complete, fullscreen, false, false, false, null);
    }

    /**
     * Same return codes as openUrlInBrowser (0 for an invalid URL, -1 once started, -9 on any
     * exception) but without the connectivity check or the toast; if the context cannot start the
     * intent, the exception is logged and -9 returned.
     */
    public static int openUriExternal(String url, Context context) {
        try {
            if (!AppUtils.isValidUrl(url)) return 0;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return -1;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return -9;
        }
    }

    public static void showListDialog(FragmentManager fm,
                                      String positiveText, String strList, int id) {
        // The empty string fills LoadingDialog.show22's last argument.
        LoadingDialog.show22(fm,
                positiveText, strList, id, "");
    }

    public static void runOnUiThreadAction(FragmentActivity mapActivity) {
        // Posts a LicenseErrorRunnable built with this activity onto its UI thread; when already
        // on that thread, runOnUiThread runs it immediately.
        mapActivity.runOnUiThread(new LicenseErrorRunnable(mapActivity));
    }

    public static void startGuideActivity(Context applicationContext) {
        // Finishes the caller through startActivityClass, so whatever the parameter name says, the
        // context must be an Activity.
        startActivityClass(applicationContext, GuideActivity.class, true);
    }

    /**
     * The app's main screen for the state found: the main voyage's screen when one is set (the
     * check downloadAndOpenTrip makes), else the guide home.
     */
    public static void openMainActivity(Context context) {
        // The main-voyage check reads the DAO on the calling thread.
        boolean voyage = VoyageQueries.hasMainVoyage(MtripDao.getInstance(context.getApplicationContext()));
        startActivityClass(context, voyage ? GuideVoyageActivity.class : GuideActivity.class, true);
    }

    /**
     * The explicit intent is built from the application context, which is enough to name the
     * component; the caller's context then starts it, so that context must be an Activity.
     */
    private static void startActivityClass(Context context, Class<?> cls, boolean finish) {
        Intent intent = new Intent(context.getApplicationContext(), cls);
        startIntentOrFallback(context, finish, intent);
    }

    public static void showNumberDialog(int subjectId, FragmentManager fm) {
        // The subject id is the only caller value; the other arguments are constants passed
        // straight to showPoiWithText.
        PoiDialogFragment.showPoiWithText(fm, 1520040, -1, subjectId, 0, null, null, null);
    }

    /**
     * Writes the coupon list's subject and category filter into AppSettings, then opens it. The
     * subject is stored only when idSubject > 0, under KY_CURRENT_SUBJECT_ + class name + _ + app
     * name. A non-null list is stored even when idSubject is 0 or less, and its key contains the
     * subject: idSubject 5 with app name A gives current_category_key_<class name>_5_A. An empty
     * list is still written.
     */
    public static void saveCouponCategoryAndOpen(Context context, int idSubject, List<Integer> categories) {
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        if (idSubject > 0) {
            String className = GuideBrowserCouponListActivity.class.getName();
            // getInstance runs before the static getAppName here and at every other place in this
            // class that builds a key from the app name.
            AppSession.getInstance(context.getApplicationContext());
            String appName = AppSession.getAppName();
            settings.setInt("KY_CURRENT_SUBJECT_" + className + "_" + appName, idSubject);
        }
        List<Integer> categoryList = categories;
        if (categoryList != null) {
            String className = GuideBrowserCouponListActivity.class.getName();
            AppSession.getInstance(context.getApplicationContext());
            String appName = AppSession.getAppName();
            StringBuilder sb = new StringBuilder();
            sb.append("current_category_key_");
            sb.append(className);
            sb.append("_");
            sb.append(idSubject);
            sb.append("_");
            sb.append(appName);
            // Stored with setSecureString2 as the ids joined by CommonUtils.joinComma.
            settings.setSecureString2(sb.toString(), CommonUtils.joinComma(categoryList));
        }
        startWithRequestCode(context, GuideBrowserCouponListActivity.class);
    }

    /**
     * Adds request_code -1 as an extra and starts through startForResultAndFinish, which always
     * finishes the caller.
     */
    private static void startWithRequestCode(Context context, Class<?> cls) {
        Intent intent = new Intent(context.getApplicationContext(), cls);
        intent.putExtra("request_code", -1);
        startForResultAndFinish(context, true, -1, intent);
    }

    /**
     * finish and requestCode are ignored here: the request code is always -1 and the caller is always finished.
     */
    private static void startForResultAndFinish(Context context, boolean finish, int requestCode, Intent intent) {
        Activity activity = (Activity) context;
        // With a negative request code Android delivers no result to onActivityResult, so this
        // acts as a plain start; unlike startIntentOrFallback it adds no flags and does not catch
        // NoClassDefFoundError.
        activity.startActivityForResult(intent, -1);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Sets the guide type to ADD_TO_MY_TRIP and stores idSubject for the on-my-way list with no >
     * 0 check, so 0 or a negative value overwrites the saved subject; then opens the list and
     * finishes the caller.
     */
    public static void addToMyTripOnMyWay(int idSubject, Context context) {
        // The value is written on the object AppState.getInstance returns and stays there until
        // another call, such as openBrowserList, replaces it.
        AppState.getInstance().guideType = GuideType.ADD_TO_MY_TRIP;
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        String className = GuideBrowserOnMyWayListActivity.class.getName();
        AppSession.getInstance(context.getApplicationContext());
        String appName = AppSession.getAppName();
        StringBuilder sb = new StringBuilder();
        sb.append("KY_CURRENT_SUBJECT_");
        sb.append(className);
        sb.append("_");
        sb.append(appName);
        settings.setInt(sb.toString(), idSubject);
        startWithRequestCode(context, GuideBrowserOnMyWayListActivity.class);
    }

    /**
     * Same steps as addToMyTripOnMyWay, for the near-accommodation list and its own key.
     */
    public static void addToMyTripNearAccommodation(int idSubject, Context context) {
        AppState instance = AppState.getInstance();
        instance.guideType = GuideType.ADD_TO_MY_TRIP;
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        String className = GuideBrowserNearAccomodationListActivity.class.getName();
        AppSession.getInstance(context.getApplicationContext());
        String appName = AppSession.getAppName();
        StringBuilder sb = new StringBuilder();
        sb.append("KY_CURRENT_SUBJECT_");
        sb.append(className);
        sb.append("_");
        sb.append(appName);
        settings.setInt(sb.toString(), idSubject);
        startWithRequestCode(context, GuideBrowserNearAccomodationListActivity.class);
    }

    /**
     * Sets the guide type but writes no subject, so the subject saved for this list stays as it
     * was.
     */
    public static void openNearAccommodationList(Context context) {
        AppState instance = AppState.getInstance();
        instance.guideType = GuideType.ADD_TO_MY_TRIP;
        startActivityClass(context, GuideBrowserNearAccomodationListActivity.class, true);
    }

    public static void openCheckInList(Context applicationContext) {
        startActivityClass(applicationContext, GuideBrowserCheckInListActivity.class, true);
    }

    /**
     * Saves the mode with setMapModeFor (first argument 2) before opening; ROUTAGE then selects
     * the routing map and any other mode the plain map.
     */
    public static void openMapRoute(NavigationMode navigationMode, BaseMtripActivity baseMtripActivity) {
        AppSettings.setMapModeFor(2, navigationMode.code, baseMtripActivity.getApplicationContext());
        openMapView(baseMtripActivity, true, navigationMode);
    }

    public static void openExplorationMap(Activity applicationContext) {
        // Reads the saved mode, with EXPLORATION's code as the default, and converts it with
        // NavigationMode.fromCode; unlike openMapRoute nothing is written first.
        openMapView(applicationContext, true, NavigationMode.fromCode(AppSettings.getMapMode2(applicationContext, NavigationMode.EXPLORATION.code)));
    }

    public static void openMapView(Activity activity, boolean b, NavigationMode navigationMode) {
        try {
            // ROUTAGE is the only mode that opens MapViewRoutingActivity; a NoClassDefFoundError
            // escaping the start is passed to handleMissingPlayServices, as inside
            // startIntentOrFallback.
            startActivityClass(activity, navigationMode == NavigationMode.ROUTAGE ? MapViewRoutingActivity.class : MapViewActivity.class, true);
        } catch (NoClassDefFoundError e) {
            handleMissingPlayServices(activity);
        }
    }

    public static void openCruiseRoute(org.mapsforge.a.a.a_2 geoPoint, org.mapsforge.a.a.a_2 geoPoint2, FragmentActivity fragmentActivity) {
        Intent intent = new Intent(fragmentActivity.getApplicationContext(), CruiseRouteMapActivity.class);
        // geoPoint2's j() value goes under KGE and geoPoint's under KGS, so the first argument
        // fills KGS; the caller is not finished.
        intent.putExtra("KGE", geoPoint2.j());
        intent.putExtra("KGS", geoPoint.j());
        startIntentOrFallback(fragmentActivity, false, intent);
    }

    public static void openMapWithPoi(int idPoi, org.mapsforge.a.a.a_2 geoPoint, NavigationMode navigationMode, FragmentActivity fragmentActivity) {
        openMapWithPoiSaved(idPoi, geoPoint, navigationMode, fragmentActivity, false);
    }

    /**
     * Stores a route that ends at idPoi and starts at the given coordinates: start POI and
     * direction are reset to -1 so only the coordinates describe the start, and saveLocation goes
     * to setGeoLoc. The mode is written twice with the same values, and every write happens before
     * the map opens.
     */
    public static void openMapWithPoiSaved(int idPoi, org.mapsforge.a.a.a_2 geoPoint, NavigationMode navigationMode, FragmentActivity fragmentActivity, boolean saveLocation) {
        Context applicationContext = fragmentActivity.getApplicationContext();
        AppSettings.setEndPoiId(idPoi, applicationContext);
        AppSettings.setGeoLoc(saveLocation, applicationContext);
        AppSettings.setMapModeFor(2, navigationMode.code, applicationContext);
        // Coordinates are narrowed to float, whose step near 45 degrees is about 0.000004 degrees,
        // under half a metre.
        AppSettings.setStartLat((float) geoPoint.getLatitude(), applicationContext);
        AppSettings.setStartLon((float) geoPoint.getLongitude(), applicationContext);
        AppSettings.setStartPoiId(-1, applicationContext);
        AppSettings.setCurrentDirection(-1, applicationContext);
        AppSettings.setMapModeFor(2, navigationMode.code, fragmentActivity.getApplicationContext());
        openMapView(fragmentActivity, true, navigationMode);
    }

    /**
     * Route by POI ids instead of coordinates: start POI idStart, end POI idEnd, saved start
     * coordinates cleared and the geolocation flag false; the mode is written twice, as in
     * openMapWithPoiSaved.
     */
    public static void openMapWithIds(int idEnd, int idStart, NavigationMode navigationMode, FragmentActivity fragmentActivity) {
        Context applicationContext = fragmentActivity.getApplicationContext();
        AppSettings.setEndPoiId(idEnd, applicationContext);
        AppSettings.setGeoLoc(false, applicationContext);
        AppSettings.setMapModeFor(2, navigationMode.code, applicationContext);
        AppSettings.setStartPoiId(idStart, applicationContext);
        AppSettings.clearStartCoords(applicationContext);
        AppSettings.setMapModeFor(2, navigationMode.code, applicationContext);
        openMapView(fragmentActivity, true, navigationMode);
    }

    /**
     * Saves the mode, then passes the POI to center as the ID_POI_KEY_TO_CENTER extra rather than
     * through settings; the start and end values already saved are left as they are.
     */
    public static void openMapCentered(NavigationMode navigationMode, Activity activity, int idPoi) {
        Context applicationContext = activity.getApplicationContext();
        AppSettings.setMapModeFor(2, navigationMode.code, applicationContext);
        Intent intent = new Intent(activity, navigationMode == NavigationMode.ROUTAGE
                ? MapViewRoutingActivity.class : MapViewActivity.class);
        intent.putExtra("ID_POI_KEY_TO_CENTER", idPoi);
        startIntentOrFallback(activity, true, intent);
    }

    public static void openLoadVoyage(Context context, boolean forceDownload) {
        Intent intent = new Intent(context, GuideLoadVoyageActivity.class);
        // FORCE_DL carries forceDownload to the loading screen; the caller is finished.
        intent.putExtra("FORCE_DL", forceDownload);
        startIntentOrFallback(context, true, intent);
    }

    public static void openVoyageDocuments(FragmentActivity fragmentActivity, int orientation) {
        Intent intent = new Intent(fragmentActivity, GuideVoyageDocumentsActivity.class);
        // orientation travels under the same extra key that openGeneralInfo, openTreeArticleList,
        // openJournalEditNote and openBookingDate use for other values.
        intent.putExtra("facebook-session", orientation);
        startIntentOrFallback(fragmentActivity,true, intent);
    }

    public static void openVoyage(Context context) {
        startActivityClass(context, GuideVoyageActivity.class, true);
    }

    public static void openLoadTrip(Context context) {
        // Opens the trip loading screen without finishing the caller, so back returns to it.
        startActivityClass(context, LoadTripActivity.class, false);
    }

    public static void openLoadTripWithParent(Context context, Intent parentIntent) {
        Intent intent = new Intent(context, LoadTripActivity.class);
        // parentIntent is nested whole as the KY_PARENT_INTENT extra, which works because an
        // Intent is Parcelable; the caller is finished.
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        startIntentOrFallback(context, true, intent);
    }

    public static void openSplashNoFinish(Context applicationContext) {
        // The two splash openers differ only in whether the caller is finished.
        startActivityClass(applicationContext, GuideContainerSplashScreenActivity.class, false);
    }

    public static void openSplashFinish(Activity applicationContext) {
        startActivityClass(applicationContext, GuideContainerSplashScreenActivity.class, true);
    }


    /**
     * Starts the splash screen as a launcher entry in a new task; the NEW_TASK and CLEAR_TOP set
     * here are kept, and startIntentOrFallback adds no-animation on top. The caller is not
     * finished, but the context must still be an Activity.
     */
    public static void restartLauncher(Context context) {
        Intent startActivity = new Intent(context, GuideContainerSplashScreenActivity.class);
        startActivity.setAction("android.intent.action.MAIN");
        startActivity.addCategory("android.intent.category.LAUNCHER");
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntentOrFallback(context, false, startActivity);
    }

    public static void openTravelLogin(Context context, int requestCode) {
        Intent intent = new Intent(context, TravelLoginActivity.class);
        // requestCode travels as the MODE_KEY extra, not as a request code: the login screen is
        // started normally and the caller is finished.
        intent.putExtra("MODE_KEY", requestCode);
        startIntentOrFallback(context, true, intent);
    }

    /**
     * Calls requestCameraPermission with 12; 1140 and 1148 end here, 1149 shows a Cancel/Settings
     * dialog with id 1446, and any other value takes the photo. The empty file is created first,
     * its path saved in settings, then the camera starts for result 84, delivered to this
     * activity.
     */
    public static void takeCameraPhotoFromActivity(BaseMtripActivity activity) {
        int perm = activity.requestCameraPermission(12);
        switch (perm) {
            case 1140:
            case 1148:
                return;
            case 1149:
                String cancel = activity.getString(R.string.Cancel);
                String pref = activity.getString(R.string.Settings);
                String message = activity.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name));
                showOkDialog(activity.getSupportFragmentManager(), cancel, pref, message, 1446, null);
                return;
        }

        // build image
        String dir = StoragePaths.getInstance(activity).getDataPath();
        // The current time in milliseconds names the file: 1234567 gives camera_1234567.jpg in the
        // data directory; two calls in the same millisecond get the same name.
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        // The directory must exist before createNewFile, which throws an IOException when the
        // parent directory is absent.
        CommonUtils.ensureDirExists(dir);
        try {
            File file = new File(fileName);
            // A failure to create the file is only logged; the camera still launches with this
            // path.
            file.createNewFile();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
        // The path is kept under C_IMAGE_FILE_NAME_ so the code handling result 84 can find the
        // file the camera was asked to write.
        settings.setSecureString2("C_IMAGE_FILE_NAME_", fileName);

        // launch the camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full picture to this URI, built by
        // AppUtils.getFileUri from the file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(activity.getApplicationContext(), new File(fileName)));
        activity.startActivityForResult(intent, 84);

    }

    /**
     * Before M (API 23) permissions are granted at install, so only newer versions check at run
     * time. Without the camera permission a request goes out with code 12 and the method returns;
     * nothing here retries, so the photo must be triggered again after the grant.
     */
    public static void takeCameraPhotoFromFragment(LocationFragment fragment) {
        int permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(fragment.getActivity(), "android.permission.CAMERA") != 0) {
            fragment.requestPermissions(new String[]{"android.permission.CAMERA"}, 12);
            // 1140 marks that a permission request was just sent and stops the method; 1147 lets
            // the photo go ahead.
            permission = 1140;
        } else {
            permission = 1147;
        }
        if (permission == 1140) {
            return;
        }

        // build image
        String dir = StoragePaths.getInstance(fragment.getActivity().getApplicationContext()).getDataPath();
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        CommonUtils.ensureDirExists(dir);
        try {
            File file = new File(fileName);
            file.createNewFile();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        AppSettings settings = AppSettings.getInstance(fragment.getActivity().getApplicationContext());
        settings.setSecureString2("C_IMAGE_FILE_NAME_", fileName);

        // launch the camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(fragment.getActivity().getApplicationContext(), new File(fileName)));
        fragment.startActivityForResult(intent, 84);
    }

    /**
     * Same steps as takeCameraPhotoFromFragment, for a BaseMtripFragment: permission request with
     * code 12, time-named file, path under C_IMAGE_FILE_NAME_, camera for result 84.
     */
    public static void takeCameraPhotoFromBaseFragment(BaseMtripFragment fragment) {
        int permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(fragment.getActivity(), "android.permission.CAMERA") != 0) {
            fragment.requestPermissions(new String[]{"android.permission.CAMERA"}, 12);
            permission = 1140;
        } else {
            permission = 1147;
        }
        if (permission == 1140) {
            return;
        }

        // build image
        String dir = StoragePaths.getInstance(fragment.getActivity().getApplicationContext()).getDataPath();
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        CommonUtils.ensureDirExists(dir);
        try {
            File file = new File(fileName);
            file.createNewFile();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        AppSettings settings = AppSettings.getInstance(fragment.getActivity().getApplicationContext());
        settings.setSecureString2("C_IMAGE_FILE_NAME_", fileName);

        // launch the camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(fragment.getActivity().getApplicationContext(), new File(fileName)));
        fragment.startActivityForResult(intent, 84);
    }

    /**
     * Sets guideType as the global guide type even when it is null. The subject is stored only
     * when idSubject > 0 and guideType is non-null, under a key that also carries the type:
     * KY_CURRENT_SUBJECT_<type>_<class name>_<app name>. The tag is always stored, so 0 overwrites
     * a previous tag.
     */
    @Deprecated
    public static void openBrowserList(Context context, boolean finish, GuideType guideType, int idSubject, int idTag) {
        AppState.getInstance().guideType = guideType;
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        if (idSubject > 0 && guideType != null) {
            String typeName = guideType.toString();
            String className = GuideBrowserListActivity.class.getName();
            AppSession.getInstance(context.getApplicationContext());
            String appName = AppSession.getAppName();
            StringBuilder sb = new StringBuilder();
            sb.append("KY_CURRENT_SUBJECT_");
            sb.append(typeName);
            sb.append("_");
            sb.append(className);
            sb.append("_");
            sb.append(appName);
            settings.setInt(sb.toString(), idSubject);
        }
        String className = GuideBrowserListActivity.class.getName();
        AppSession.getInstance(context.getApplicationContext());
        String appName = AppSession.getAppName();
        StringBuilder sb = new StringBuilder();
        sb.append("KY_KEY_TAG_");
        sb.append(className);
        sb.append("_");
        sb.append(appName);
        settings.setInt(sb.toString(), idTag);
        // Uses the caller's finish flag, unlike most openers here, which always finish.
        startIntentOrFallback(context, finish, new Intent(context, GuideBrowserListActivity.class));
    }

    /**
     * Stores idSubject for the pass-tour list only when it is positive, then opens the list and
     * finishes the caller.
     */
    public static void openPassTourList(int idSubject, Context context) {
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        if (idSubject > 0) {
            String className = GuideBrowserListPassTourActivity.class.getName();
            AppSession.getInstance(context.getApplicationContext());
            String appName = AppSession.getAppName();
            StringBuilder sb = new StringBuilder();
            sb.append("KY_CURRENT_SUBJECT_");
            sb.append(className);
            sb.append("_");
            sb.append(appName);
            settings.setInt(sb.toString(), idSubject);
        }
        startIntentOrFallback(context, true, new Intent(context, GuideBrowserListPassTourActivity.class));
    }

    public static void openGuideMap(Context applicationContext) {
        startActivityClass(applicationContext, GuideBrowserMapActivity.class, true);
    }

    public static void showTripDialog(int idPoi, int subject, int location, int activity, FragmentManager fm) {
        // The arguments are reordered for AddPlaceFragment.show: idPoi, first here, goes last.
        AddPlaceFragment.show(fm, subject, location, activity, idPoi);
    }

    public static void openSuggestedItinerary(Context context) {
        startActivityClass(context, SuggestedItineraryActivity.class, true);
    }

    /**
     * Chooses the start screen off the main thread. The background step returns 0 when
     * KEY_IS_ITINERARY_OPENNED is set and the active trip has a visit, 2 otherwise, and null when
     * reading fails; onPostExecute opens the trip or its map for 0, the suggested itinerary for 2,
     * and nothing for null.
     */
    public static void loadTripFromDao(final FragmentActivity activity, final Database database) {
        new AsyncTask<Void, Void, Integer>() {

            private Integer resolveStartDestination() {
                try {
                    Trip activeTrip = Trip.getActiveTrip(database);
                    // The flag is tested first, so when it is false the active trip is never
                    // dereferenced and the result is 2 even with no trip; openTrip is what sets
                    // this flag.
                    if (AppSettings.getInstance(database.context).getBoolean("KEY_IS_ITINERARY_OPENNED")
                            && activeTrip.hasVisit) {
                        return 0;
                    }
                    return 2;
                } catch (Exception e) {
                    // Any exception, such as one from reading the trip, is logged and the result
                    // becomes null, which opens nothing.
                    AppUtils.logException(e, false);
                }
                return null;
            }

            protected Integer doInBackground(Void... voids) {
                return resolveStartDestination();
            }

            protected void onPostExecute(Integer num) {
                super.onPostExecute(num);
                if (num != null) {
                    // The activity may have finished while the task ran; then no screen is started
                    // from it.
                    if (activity != null && !activity.isFinishing()) {
                        switch (num) {
                            case 0:
                                openTripOrMap(activity, true);
                                return;
                            case 1:
                                startActivityClass(activity, MyTripActivity.class, true);
                                return;
                            case 2:
                                openSuggestedItinerary(activity);
                                return;
                            default:
                                break;
                        }
                    }
                }
            }

        }.execute(new Void[0]);
    }

    public static void openTripOrMap(Context context, boolean finishCurrent) {
        // The IS_MAP_MODE setting selects the trip map; otherwise openTrip runs, which also marks
        // the itinerary as opened.
        if (AppSettings.getInstance(context).getBoolean("IS_MAP_MODE")) {
            startActivityClass(context, TripMapActivity.class, finishCurrent);
        } else {
            openTrip(context, finishCurrent);
        }
    }

    public static void openTrip(Context context, boolean finishCurrent) {
        // Set before opening; loadTripFromDao reads it to send a user whose active trip has a
        // visit straight back to the trip.
        AppSettings.getInstance(context).setBoolean("KEY_IS_ITINERARY_OPENNED", true);
        startActivityClass(context, TripActivity.class, finishCurrent);
    }

    public static void openTripMap(Context applicationContext, boolean b) {
        startActivityClass(applicationContext, TripMapActivity.class, true);
    }

    public static void openTripMapSwitch(Context applicationContext) {
        startActivityClass(applicationContext, TripMapSwitchActivity.class, true);
    }

    public static void openCheckInMap(Context applicationContext) {
        startActivityClass(applicationContext, GuideBrowserMapCheckInActivity.class, true);
    }

    public static void openNearAccommodationMap(Context applicationContext) {
        startActivityClass(applicationContext, GuideBrowserMapNearMyAccomodationActivity.class, true);
    }

    public static void openOnMyWayMap(Context applicationContext) {
        startActivityClass(applicationContext, GuideBrowserMapOnMyWayActivity.class, true);
    }

    public static void setEditModeAndOpen(Context context, boolean isEditMode) {
        AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
        // Writes trip_is_edit_mode, then opens the trip or its map and finishes the caller;
        // openJournalOrMain reads a different key, is_edit_mode.
        settings.setBoolean("trip_is_edit_mode", isEditMode);

        openTripOrMap(context, true);
    }


    public static void showDownloadOrBundle(int endLocationId, int previousLocationId, int currentSubjectId, Activity activity, boolean showAccoButton, boolean showPreviousButton, ViewMode viewMode, FragmentManager fm) {
        // While DownloadManadgerCTIntentService reports a download, only a long toast appears and
        // no dialog opens. Otherwise the route options go into a Bundle for RouteUserFragment,
        // with viewMode as its toString name under MODE_KEY.
        boolean isDownloading = DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext());
        if (isDownloading) {
            GuideUtils.showLongToastById(activity, R.string.Downloading_data);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_acco_btn", showAccoButton);
        bundle.putBoolean("show_previous_btn", showPreviousButton);
        bundle.putInt("end_location_id", endLocationId);
        bundle.putInt("previous_location_id", previousLocationId);
        bundle.putInt("KY_CURRENT_SUBJECT", currentSubjectId);
        bundle.putString("MODE_KEY", viewMode.toString());
        RouteUserFragment.open(fm, bundle);
    }

    public static void showCancelOkDialog(FragmentManager fm, String title, String message, int id, Context context) {
        AlertDialogFragment.showWithTitle(fm, context.getString(R.string.Cancel), context.getString(R.string.OK), title, message, id);
    }

    public static void openTripGenius(Activity activity, boolean finish, int requestCode) {
        // -1 means no result is wanted, so it starts normally. Any other code starts for result
        // and finishes only when finish is true.
        if (requestCode == -1) {
            startActivityClass(activity, TripGeniusActivity.class, finish);
        } else {
            startForResultAndFinishActivity(activity, finish, requestCode, new Intent(activity, TripGeniusActivity.class));
        }
    }

    /**
     * Unlike startForResultAndFinish, this honours both the request code and the finish flag; with
     * finish true the caller closes right after asking for the result.
     */
    private static void startForResultAndFinishActivity(Activity activity, boolean finish, int requestCode, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
        if (finish) {
            activity.finish();
        }
        activity.overridePendingTransition(0, 0);
    }

    public static void openTripGeniusFromFragment(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), TripGeniusActivity.class);
        // The fragment, not its activity, receives the result under request code 30.
        fragment.startActivityForResult(intent, 30);
    }

    public static void openChildFragmentDialog(Fragment fragment, int id) {
        PhotoSourceDialog.showWithPhotoOption(fragment.getChildFragmentManager(), true);
    }

    public static void showDateRange(FragmentManager fragmentManager, boolean isFirstDay, long dateId, boolean autoValidate) {
        // No bounds: -1 is passed for both the minimum and the maximum date.
        showDateRangeWithBounds(fragmentManager, isFirstDay, dateId, autoValidate, -1L, -1L);
    }

    public static void showDateRangeWithBounds(FragmentManager fragmentManager, boolean isFirstDay, long dateId, boolean autoValidate, long minDate, long maxDate) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("KY_IS_FIRST_DAY", isFirstDay);
        args.putLong("KY_d", dateId);
        args.putBoolean("auto_validate", autoValidate);
        args.putLong("minDate", minDate);
        args.putLong("maxDate", maxDate);
        datePickerFragment.setArguments(args);
        // The tag is Class.toString, the class name prefixed with "class ", not getName as the
        // search fragments above use.
        datePickerFragment.show(fragmentManager, DatePickerFragment.class.toString());
    }


    public static void openTripSwitch(Context applicationContext) {
        startActivityClass(applicationContext, TripActivitySwitchActivity.class, true);
    }

    public static void openTripSettings(Context applicationContext) {
        startActivityClass(applicationContext, TripSettingActivity.class, true);
    }

    public static void openAugmentedReality(Activity activity) {
        // Request code -1 means no result is delivered, and the caller is finished; this path
        // skips startIntentOrFallback, so no flags are added and no NoClassDefFoundError is
        // caught.
        startForResultAndFinishActivity(activity, true, -1, new Intent(activity, AugmentedRealityActivity.class));
    }

    public static void openJournalEditNote(Activity activity, boolean finish, int idPoi, boolean b2, int idTravel) {
        // idPoi 0 or less opens the note-only editor and any positive id the POI note editor; both
        // get the same extras, with idTravel under the shared key, KY_d -1, KY_IS_O_M false and b2
        // under KY_F_US_B_P. Example: idPoi 0 opens GuideTripJournalEditNoteOnlyActivity.
        Class<?> targetClass = ((idPoi <= 0) ? GuideTripJournalEditNoteOnlyActivity.class : GuideTripJournalEditNoteActivity.class);
        Intent intent = new Intent(activity, targetClass);
        intent.putExtra("ID_POI_KEY", idPoi);
        intent.putExtra("facebook-session", idTravel);
        intent.putExtra("KY_d", -1L);
        intent.putExtra("KY_IS_O_M", false);
        intent.putExtra("KY_F_US_B_P", b2);
        // The result returns under request code 249. The caller is finished only when finish is true.
        startForResultAndFinishActivity(activity, finish, 249, intent);
    }

    public static void openLocateOnMap(
            Fragment fragment,
            Activity activity,
            double centerLatitude,
            double centerLongitude,
            int zoomLevel,
            int selectedPicture,
            int idSubject,
            LocationSource locationSource
    ) {
        // A non-null fragment wins: its activity replaces the activity argument, and the fragment
        // receives result 923. With a null fragment the activity argument must be non-null.
        if (fragment != null) {
            activity = fragment.getActivity();
        }
        // selectedPicture is saved as the end POI id, while this variant's c_s_picture extra is
        // always -1.
        AppSettings.setEndPoiId(selectedPicture, activity.getApplicationContext());
        Intent intent = new Intent(activity, LocateOnMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", centerLatitude);
        bundle.putDouble("center_longitude_key", centerLongitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
        // idSubject travels under the tile key.
        bundle.putInt("com.velbevik.osm.views.tile", idSubject);
        bundle.putString("MODE_KEY", locationSource.toString());
        bundle.putInt("c_s_picture", -1);

        intent.putExtras(bundle);

        if (fragment != null) {
            fragment.startActivityForResult(intent, 923);
        } else {
            activity.startActivityForResult(intent, 923);
        }
    }


    /**
     * The caller stays open (finish false) to receive result 923; selectedPicture travels in
     * c_s_picture and nothing is written to settings.
     */
    public static void openLocateOnMapFromActivity(LocationSource locationSource, double centerLatitude, double centerLongitude, int zoomLevel, Activity activity, int selectedPicture) {
        Intent intent = new Intent(activity, LocateOnMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", centerLatitude);
        bundle.putDouble("center_longitude_key", centerLongitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
        bundle.putString("MODE_KEY", locationSource.toString());
        bundle.putInt("c_s_picture", selectedPicture);

        intent.putExtras(bundle);
        startForResultAndFinishActivity(activity, false, 923, intent);
    }

    /**
     * Fragment form of the method above: same extras, result 923 delivered to the fragment.
     */
    public static void openLocateOnMapFromFragment(LocationSource locationSource, double centerLatitude, double centerLongitude, int zoomLevel, Fragment fragment, int selectedPicture) {
        Intent intent = new Intent(fragment.getActivity(), LocateOnMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", centerLatitude);
        bundle.putDouble("center_longitude_key", centerLongitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
        bundle.putString("MODE_KEY", locationSource.toString());
        bundle.putInt("c_s_picture", selectedPicture);

        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 923);
    }

    public static void openHelpList(Context context) {
        startActivityClass(context, HelpListActivity.class, true);
    }

    public static void openMorePanel(Context applicationContext) {
        startActivityClass(applicationContext, MorePanelListActivity.class, true);
    }

    public static void openGeneralInfo(Context context, String title, String articleCategories) {
        Intent intent = new Intent(context, GeneralInfoActivity.class);
        intent.putExtra("title_key", title);
        intent.putExtra("facebook-session", articleCategories);
        // MODE_KEY is a boolean false here, while openTreeArticleList puts an int -1 under the
        // same key, so the receiving screen reads the type each sender uses.
        intent.putExtra("MODE_KEY", false);
        startIntentOrFallback(context, true, intent);
    }

    public static void showArticleDialog(FragmentManager fm, String title, String dataKey, boolean displayBackToMoreButton, int mode, boolean isBaseOnCity) {
        GuideInfoDialog.open(fm, title, dataKey, displayBackToMoreButton, mode, isBaseOnCity);
    }

    public static void openTreeArticleList(Context context, String title, String parentId, Intent parentIntent) {
        Intent intent = new Intent(context, GuideTreeArticleListActivity.class);
        intent.putExtra("title_key", title);
        intent.putExtra("facebook-session", parentId);
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        intent.putExtra("MODE_KEY", -1);
        // The caller stays open, and parentIntent travels as KY_PARENT_INTENT.
        startIntentOrFallback(context, false, intent);
    }

    public static void showArticleListDialog(FragmentManager fm, String positive, String title, Intent intent, int id) {
        ArticleListDialog.showArticleList(fm, positive, title, intent, id);
    }

    public static void openPostCard(int poiId, Context context, GuideSource source, Intent parentIntent) {
        Intent intent = new Intent(context, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", poiId);
        // source is sent by its toString name under MODE_KEY, with the POI id and the parent
        // intent; the caller is finished.
        intent.putExtra("MODE_KEY", source.toString());
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        startIntentOrFallback(context, true, intent);
    }

    public static void openPostCardWithFile(int poiId, Context context, String filename, GuideSource source, Intent parentIntent) {
        Intent intent = new Intent(context, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", poiId);
        intent.putExtra("MODE_KEY", source.toString());
        // Same as openPostCard, plus the image file name under file_name_key.
        intent.putExtra("file_name_key", filename);
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        startIntentOrFallback(context, true, intent);
    }

    public static void openPostCardJournal(
            int poiId,
            Context context,
            String filename,
            GuideSource source) {
        Intent intent = new Intent(context, PostCardJournalActivity.class);
        intent.putExtra("ID_POI_KEY", poiId);
        intent.putExtra("MODE_KEY", source.toString());
        intent.putExtra("file_name_key", filename);
        // Journal variant: no parent intent, and the caller is not finished.
        startIntentOrFallback(context, false, intent);
    }

    /**
     * The dialog fragments' version: while the storage permission is being asked (code 81) nothing
     * opens; otherwise the picker opens with request code 81, as for a BaseMtripFragment.
     */
    public static void requestGalleryFromFragment(LocationFragment fragment) {
        if (fragment.requestStoragePermission() == 1140) {
            return;
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        fragment.startActivityForResult(intent, 81);
    }

    public static void requestGalleryFromFragment(BaseMtripFragment fragment) {
        // 1140 does nothing; 1149 shows the Cancel/Settings dialog with id 1447 in the child
        // fragment manager; any other value starts the image picker, whose result returns to this
        // fragment under 81.
        int perm = fragment.requestWriteStoragePermission(81);
        switch (perm) {
            case 1140:
                break;
            case 1149:
                String cancel = fragment.getString(R.string.Cancel);
                String pref = fragment.getString(R.string.Settings);
                String message = fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name));
                showOkDialog(fragment.getChildFragmentManager(), cancel, pref, message, 1447, null);
                return;
            default:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                fragment.startActivityForResult(intent, 81);
                break;
        }


    }

    public static void showJournalDialog(BaseMtripActivity baseMtripActivity) {
        // The second flag is false only on GuideTripJournalTravelActivity and the third is true
        // only on GuideTripJournalMainActivity; the activity itself is also handed to the dialog.
        ActionMenuDialog.showDialog(baseMtripActivity.getSupportFragmentManager(), !(baseMtripActivity instanceof GuideTripJournalTravelActivity), baseMtripActivity instanceof GuideTripJournalMainActivity, baseMtripActivity);

    }

    public static void openWriteMessage(Activity activity, String previousMessage) {
        Intent intent = new Intent(activity, WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", previousMessage);
        // The caller stays open for result 80, and the earlier text travels under
        // previous_message_key.
        startForResultAndFinishActivity(activity, false, 80, intent);
    }

    public static void openAds(Context applicationContext) {
        Intent intent = new Intent(applicationContext.getApplicationContext(), GuideAdsActivity.class);
        // KY_AUTO_CLOSE is false, and the caller is finished.
        intent.putExtra("KY_AUTO_CLOSE", false);
        startIntentOrFallback(applicationContext, true, intent);
    }

    public static void openAboutVoyage(Context applicationContext, String text, String title) {
        Intent intent = new Intent(applicationContext.getApplicationContext(), GuideAboutYourVoyageActivity.class);
        intent.putExtra("title_key", title);
        intent.putExtra("KY_TEXT", text);
        // Title and text go as extras; the caller is not finished.
        startIntentOrFallback(applicationContext, false, intent);
    }

    public static void showWebDialogNoCancel(FragmentManager fm, String title, String html, String url, int id, boolean showMap) {
        // The second argument is -1 and the caller's id comes later in the list.
        WebViewDialog.showWebViewWithOptions(fm, -1, url, false, title, html, showMap, id, true, false);
    }

    public static void openInfoWebView(Context context, String data, String title, String title2) {
        Intent intent = new Intent(context.getApplicationContext(), InfoTabWebViewActivity.class);
        intent.putExtra("data_web_view_key", data);
        // title2 is sent under url_web_view_key and data under data_web_view_key; the background
        // is fixed at -1, where openFileWebView lets the caller choose, and is_load_web_view_key
        // is false.
        intent.putExtra("url_web_view_key", title2);
        intent.putExtra("title_key", title);
        intent.putExtra("KW_VIEW_BKG", -1);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);
        startIntentOrFallback(context, true, intent);
    }

    public static void showInfoDialogWithCode(FragmentActivity activity, String title, String html, String url, int id) {
        // showMap is always false from here.
        showWebDialogNoCancel(activity.getSupportFragmentManager(), title, html, url, id, false);
    }

    public static void showWebDialogSimple(FragmentManager fm, String title, String html, boolean isInfo) {
        // html goes in the position where openWebUrlDialog passes a url, and isInfo in a later
        // flag slot.
        WebViewDialog.showWebViewFull(fm, -1, html, true, null, title, false, -18, null, false, -1, false, isInfo, false, null);
    }

    public static void openInternalWebView(BaseMainMtripActivity baseMainMtripActivity, boolean finish, String title, String url) {
        Intent intent = new Intent(baseMainMtripActivity.getApplicationContext(), InternalWebViewActivity.class);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        // is_load_web_view_key is true here, unlike the info web views; the caller decides whether
        // it is finished.
        intent.putExtra("is_load_web_view_key", true);
        intent.putExtra("ALL_EXT_B", true);
        intent.putExtra("SHOW_CP_T_C", false);
        intent.putExtra("HAS_SHARE_FEATURE", false);
        // The cast makes the compiler pick putExtra(String, Serializable); a bare null would match
        // several putExtra overloads and not compile.
        intent.putExtra("WEB_VIEW_EXTRA_HEADER", (Serializable) null);
        intent.putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
        startIntentOrFallback(baseMainMtripActivity, finish, intent);
    }

    public static void openCruiseItinerary(Activity activity, int cruiseId) {
        Intent intent = new Intent(activity.getApplicationContext(), CruiseItineraryMapActivity.class);
        // cruiseId goes under ZDS_CRUISEID, and the caller is finished.
        intent.putExtra("ZDS_CRUISEID", cruiseId);
        startIntentOrFallback(activity, true, intent);
    }

    public static void openJournal(Activity activity) {
        openJournalOrMain(activity);
    }

    public static void openJournalMain(Activity activity, boolean b) {
        startActivityClass(activity, GuideTripJournalActivity.class, true);
    }

    public static void openJournalTravel(Activity activity, boolean finish) {
        startActivityClass(activity, GuideTripJournalTravelActivity.class, finish);
    }

    public static void openJournalOrMain(Activity activity) {
        // Reads is_edit_mode, not trip_is_edit_mode: when it is set, GuideTripJournalActivity
        // opens, otherwise GuideTripJournalMainActivity; both finish the caller.
        if (AppSettings.getInstance(activity.getApplicationContext()).getBoolean("is_edit_mode")) {
            openJournalMain(activity, true);
        } else {
            startActivityClass(activity, GuideTripJournalMainActivity.class, true);
        }
    }

    public static void openSearchPoiList(Activity activity) {
        startActivityClass(activity, MoreSearchPoiListActivity.class, true);
    }

    public static void openTransportMap(Activity activity, String filename) {
        Intent intent = new Intent(activity, TransportMapActivity.class);
        // The file name travels under file_name_key, and the caller stays open.
        intent.putExtra("file_name_key", filename);
        startIntentOrFallback(activity, false, intent);
    }

    public static void requestGalleryFromActivity(FragmentActivity activity) {
        // Activity form of the gallery request: the same 1140, 1149 and default branches as the
        // fragment form, with the dialog and result 81 both on the activity.
        int perm = BaseMainMtripActivity.requestStoragePermission(81, activity);
        switch (perm) {
            case 1140:
                break;
            case 1149:
                String cancel = activity.getString(R.string.Cancel);
                String pref = activity.getString(R.string.Settings);
                String message = activity.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name));
                showOkDialog(activity.getSupportFragmentManager(), cancel, pref, message, 1447, null);
                return;
            default:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, 81);
                break;
        }
    }

    public static void openAlbumFullScreen(Context context, int selection, int idPoi, Class<? extends BaseAlbumPictureFullScreenActivity> cls) {
        Intent intent = new Intent(context, cls);
        AppSettings settings = AppSettings.getInstance(context);
        AppSession.getInstance(context.getApplicationContext());
        String appName = AppSession.getAppName();
        // The POI id and the selected position go to AppSettings under keys built from the target
        // class and the app name, such as id_poi_key_of_br_<class>_<app>; the caller is not
        // finished.
        settings.setInt("id_poi_key_of_br_" + cls.getName() + "_" + appName, idPoi);
        settings.setInt("current_selection_" + cls.getName() + "_" + appName, selection);

        // Casting null to int[] selects the putExtra overload for int arrays.
        intent.putExtra("KY_POI_LIST", (int[]) null);
        startIntentOrFallback(context, false, intent);
    }

    public static void openGuideAgency(Context context) {
        // Opened without finishing the caller.
        startActivityClass(context, GuideYourAgencyActivity.class, false);
    }

    public static void openSavedItems(Context context) {
        startActivityClass(context, SavedItemsActivity.class, true);
    }

    public static void showMapDialog(FragmentActivity activity, int idPoi, int idPicture, NavigationMode navigationMode, boolean hasPosition, int idPlan) {
        PoiPictureMapDialog.showPoiPicture(activity.getSupportFragmentManager(), idPoi, idPicture, navigationMode, hasPosition, idPlan);
    }

    public static void openBookingDate(Activity activity, String poiName, String linkDest) {
        Intent intent = new Intent(activity, BookingDateActivity.class);
        intent.putExtra("LINK_KEY", linkDest);
        intent.putExtra("facebook-session", poiName);
        // linkDest goes under LINK_KEY and poiName under the shared key; the caller stays open for
        // result 41.
        startForResultAndFinishActivity(activity, false, 41, intent);
    }


    /**
     * Builds a mail intent in the background and starts it on the main thread. The subject is the
     * Guide string, a space and the app name; the body is 18 blank lines, the Error label, the
     * given text and the buildDeviceInfo report. If building fails, null comes back and nothing
     * opens.
     */
    public static void sendFeedbackEmail(final Activity activity, final String errorText) {
        new AsyncTask<Void, Void, Intent>() {


            private Intent buildEmailIntent() {
                Intent intent;
                try {
                    Context applicationContext = activity.getApplicationContext();
                    // SENDTO with a mailto URI offers only apps that handle mailto.
                    intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@travelapp.example", null));

                    String guide = applicationContext.getString(R.string.Guide);
                    AppSession.getInstance(applicationContext);
                    intent.putExtra("android.intent.extra.SUBJECT", guide + " " + AppSession.getAppName());
                    StringBuilder body = new StringBuilder();
                    body.append(applicationContext.getString(R.string.Error));
                    body.append(": \n\n ");
                    body.append(errorText);
                    body.append("\n\n");
                    // The report, with its connectivity and storage checks, is built here in
                    // doInBackground and not on the main thread.
                    intent.putExtra("android.intent.extra.TEXT", "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + (body.toString() + buildDeviceInfo(applicationContext)));
                    return intent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildEmailIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (intent != null) {
                    try {
                        // Skips the start when the activity is finishing; a start that throws,
                        // such as ActivityNotFoundException when no app handles SENDTO, is only
                        // logged.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                }
            }
        }.execute(new Void[0]);

    }

    /**
     * The report is plain text. Package info is optional: if it fails,
     * the version and install dates are left out and the rest is kept.
     */
    private static String buildDeviceInfo(Context context) {
        // Each line is appended by string concatenation, one label and value per line.
        String report = "\nMy devices information : \n ";
        report += "\nSystem version : " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        report += "\nAndroid version : " + Build.VERSION.SDK_INT + "";
        report += "\nDevice info : " + Build.DEVICE + "/" + Build.MODEL + " (" + Build.PRODUCT + ")";
        report += "\nWIFI Status : " + (AppUtils.isWifiOn(context) ? " ON " : " OFF ");
        report += "\nWIFI Speed : " + AppUtils.getWifiSpeed(context);

        report += "\nConnection status : " + (AppUtils.isConnected(context) ? " ON " : " OFF ");
        report += "\nInternet access : " + (AppUtils.hasInternetAccess(context) ? " ON " : " OFF ");
        report += "\nInternal memory free : " + CommonUtils.formatSize(AppUtils.getInternalFreeSpace());
        report += "\nExternal memory free : " + CommonUtils.formatSize(AppUtils.getExternalFreeSpace());

        report += "\n\nApplication info : \n";
        // One pattern, day/month/year with 24-hour time in the default locale, formats the local
        // date, the GMT date and both install dates.
        SimpleDateFormat sdf0 = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault());
        report += "\nDate : " + sdf0.format(Calendar.getInstance().getTime())+"";
        report += "\nDate (GMT) : " + sdf0.format(CommonUtils.currentDateGmt())+"";
        try {
            // Flags 0 request the basic package info, which holds versionName and the
            // first-install and last-update times.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report += "\nVersion : " + packageInfo.versionName + "";
            report += "\nFDate : " + sdf0.format(new Date(packageInfo.firstInstallTime))+"";
            report += "\nUDate : " + sdf0.format(new Date(packageInfo.lastUpdateTime))+"";

        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return report;
    }

    /**
     * Same flow as sendFeedbackEmail, except that the body holds only spaces and blank lines
     * before the device report.
     */
    public static void sendContactEmail(final Activity activity) {
        new AsyncTask<Void, Void, Intent>() {


            private Intent buildEmailIntent() {
                Intent intent;
                try {
                    Context applicationContext = activity.getApplicationContext();
                    intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@travelapp.example", null));

                    String guide = applicationContext.getString(R.string.Guide);
                    AppSession.getInstance(applicationContext);
                    intent.putExtra("android.intent.extra.SUBJECT", guide + " " + AppSession.getAppName());
                    StringBuilder body = new StringBuilder();
                    body.append("  ");
                    body.append("\n\n");
                    body.append("\n\n");
                    intent.putExtra("android.intent.extra.TEXT", "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + (body.toString() + buildDeviceInfo(applicationContext)));
                    return intent;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected Intent doInBackground(Void... voids) {
                return buildEmailIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (intent != null) {
                    try {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                }
            }
        }.execute(new Void[0]);

    }

    public static void showErrorDialogOnly(FragmentActivity activity, String strError) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        String cancel = activity.getString(R.string.Cancel);
        // Cancel as the button text and id 6; a failure to show is only logged.
        AppNavigator.showErrorDialog(supportFragmentManager, cancel, strError, 6);
    }

    public static void showInfoDialogOnly(FragmentActivity activity, String strError) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        String ok = activity.getString(R.string.OK);
        // OK as the button text and id 1; a failure to show is only logged.
        AppNavigator.showErrorDialog(supportFragmentManager, ok, strError, 1);
    }

    public static void showStorageDialog(FragmentActivity activity) {
        long availableBytes = AppUtils.getAvailableStorage();
        // Format arguments in order: 2L, the free bytes from getAvailableStorage and the contact
        // address. The dialog goes through showErrorDialog with OK and id 654.
        String message = activity.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__, 2L, availableBytes, "support@travelapp.example");
        showErrorDialog(activity.getSupportFragmentManager(), activity.getString(R.string.OK), message, 654);
    }

    /**
     * After a sign-in or sign-up: fetches the signed-in user's voyages as the trip list does
     * (LoadTravelFragment), then opens the main voyage when there is one, else the trip planner.
     */
    public static void downloadAndOpenTrip(final BaseMtripActivity activity, boolean b2) {
        // The application context outlives the activity, so the background work can still use it
        // if the activity closes meanwhile.
        final Context applicationContext = activity.getApplicationContext();
        new AsyncTask<Void, Void, Intent>() {
            protected Intent doInBackground(Void... voids) {
                try {
                    ApiResult<String> ret = VoyageApi.getUserVoyages(applicationContext);
                    // Syncs only when the call succeeded and the body is neither blank nor the
                    // empty JSON array; a body that does not parse as a JSON object throws, is
                    // logged, and the screen is still chosen from what is stored.
                    if (ret != null && ret.isSuccess() && !CommonUtils.isBlank(ret.body) && !"[]".equalsIgnoreCase(ret.body)) {
                        VoyageSyncHelper.syncVoyages(new JSONObject(ret.body), activity);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                // Read after the sync, so voyages just stored count: with a main voyage the voyage
                // screen opens, else the trip screen.
                boolean voyage = VoyageQueries.hasMainVoyage(MtripDao.getInstance(applicationContext));
                return new Intent(applicationContext, voyage ? GuideVoyageActivity.class : TripActivity.class);
            }

            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (intent != null) {
                    if (activity != null && !activity.isFinishing()) {
                        // Goes through startIntentOrFallback, so the calling screen is finished.
                        AppNavigator.startIntentOrFallback(activity, true, intent);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    public static void showNoInternetDialog(BaseMtripActivity activity) {
        // When ensureNetwork returns true, the publish-journal dialog opens; when it returns false
        // nothing more happens here.
        if (activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            FragmentManager fragmentManger = activity.getSupportFragmentManager();
            PublishJournalDialog.show33(fragmentManger);
        }
    }

    /**
     * Like openInfoWebView, with the page background colour given by the caller (for example
     * -16777216 for black, -1 for white).
     */
    public static void openFileWebView(Context context, String data, String title, String url, int backgroundColor) {
        Intent intent = new Intent(context.getApplicationContext(), InfoTabWebViewActivity.class);
        intent.putExtra("data_web_view_key", data);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        intent.putExtra("KW_VIEW_BKG", backgroundColor);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);
        startIntentOrFallback(context, true, intent);
    }

    /**
     * Web page in a dialog with its title; transportId and showCopyTravelInfo let the page offer
     * to copy the travel details (check-in, manage booking).
     */
    public static void openWebLink(int id, FragmentActivity fragmentActivity, String url, String title, int transportId, boolean showCopyTravelInfo) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        WebViewDialog.showWebViewFull(fm, id, url, true, null, title, false, -18, null, showCopyTravelInfo, transportId, false, false, false, null);
    }

    /**
     * The guide list with per-guide downloads. restorePrevious is handed to its first load.
     */
    public static void openDownloads(Context context, boolean restorePrevious) {
        Intent intent = new Intent(context.getApplicationContext(), GuideIAMtripActivity.class);
        intent.putExtra("restore_previous_p", restorePrevious);
        startIntentOrFallback(context, true, intent);
    }

    public static void showDownloadDialog(BaseMtripActivity activity) {
        // Shown in the activity's support fragment manager.
        UpdateSyncFragment.showDialog(activity.getSupportFragmentManager());
    }

    /**
     * The screen needs Google Play services that are not available: tells the user so.
     */
    public static void showGoogleApiError(Activity activity) {
        GuideUtils.showShortToastById(activity, R.string.can_t_find_google_api);
    }

    public static void showTerms(FragmentActivity activity) {
        // -1 is the second argument, and the page is given as a fixed address.
        WebViewDialog.showWebView(activity.getSupportFragmentManager(), -1,
                "https://shop.example/pages/app-terms-condition-and-privacy-policy", true, false);
    }

    /**
     * The project has no video player screen, so the intro opens the trip planning start screen
     * (dates, then planning) that comes before the trip chooser.
     */
    public static void showIntroVideo(Activity activity, boolean finish) {
        startActivityClass(activity, MyTripActivity.class, finish);
    }

}
