/*
 * Routes a tapped voyage menu item to its action: handleMenuItem tests item.url and the item's
 * predicates in a fixed order, and the first match runs and returns. Quick actions open dialogs
 * directly on the UI thread. Work that needs the database or network goes to one of the AsyncTask
 * classes in this package or an anonymous task here. handleLocationItem and downloadTravelContent
 * form the map path: permission, then cached location, then reverse geocoding.
 */
package com.velbevik.view.datepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.UserInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.chat.ui.list.ChatListDialog;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.LinkPickerDialogFragment;
import com.velbevik.view.fragment.dialog.ShareTravelInfoDialog;
import com.velbevik.view.fragment.dialog.TripServiceDialog;
import com.velbevik.view.fragment.base.document.DocumentListDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.picture.album.TripJournalAlbumDialog;
import com.velbevik.view.fragment.setting.ContactHelpFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.travel.AccommodationDialog;
import com.velbevik.view.web.WebViewDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The anonymous tasks below capture the activity, and the annotation silences the lint warning for
 * that pattern.
 */
@SuppressLint("StaticFieldLeak")
public final class VoyageMenuActions {

    /**
     * Order matters: an item that satisfies two tests gets the earlier one's action, and an item
     * matching none and lacking an http URL does nothing.
     */
    public static void handleMenuItem(BaseMtripActivity activity, VoyageMenuItem item) {
        if (activity == null) {
            return;
        }
        // Exact matches call equalsIgnoreCase on the constant, so letter case in the stored URL
        // does not matter.
        if ("mtrip://import_trip".equalsIgnoreCase(item.url)) {
            AppNavigator.openTravelLogin((Context) activity, 48974686);
            return;
        }
        if (VoyageMenuItem.isWhatsAppLink(item.url)) {
            AppNavigator.openUrlInBrowser(item.url, activity);
            return;
        }
        if ("mtrip://chatsdk".equalsIgnoreCase(item.url)) {
            // When the current user fails these checks, fetchAndLogin requests a token and signs
            // in instead; handleSignInResult does not open the chat list on success.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            boolean loggedIn = user != null && !user.b() && !CommonUtils.isEmpty(user.a());
            if (loggedIn) {
                ChatListDialog.show(activity.getSupportFragmentManager());
            } else {
                FirebaseTokenCallback.fetchAndLogin(activity);
            }
            return;
        }
        if ("mtrip://umbrella_sso".equalsIgnoreCase(item.url)
                || "mtrip://schiphol_umbrella_sso".equalsIgnoreCase(item.url)) {
            // Builds the same Basic authorization header as FirebaseTokenCallback and opens the
            // backend SSO endpoint in a full web view with those headers; any failure, such as a
            // missing user, is reported and nothing opens.
            Context ctx = activity.getApplicationContext();
            HashMap<String, String> headers = new HashMap<>();
            try {
                UserInfo user = AppSettings.getInstance(ctx).getUser(ctx);
                headers.put("Authorization", "Basic " + Base64Util.encode(user.getText(ctx).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type", "application/json");
                String url = String.format(
                        "https://%s/v1/travelers/umbrella_sso_auth", "api.travelapp.example");
                WebViewDialog.showWebViewFull(
                        activity.getSupportFragmentManager(), -1, url, true,
                        null, "", false, -18, null, false, -1,
                        true, false, true, headers);
            } catch (Exception e) {
                AppUtils.reportException(e, false);
            }
            return;
        }
        if (item.isContact()) {
            ContactMenuDialog.showContactMenu(activity.getSupportFragmentManager());
            return;
        }
        if (item.url.startsWith("mtrip://chanel_category")) {
            if (!CommonUtils.isEmpty(item.url)) {
                try {
                    // skips the prefix and the separator that follows it
                    String categoryId = item.url.substring(24);
                    TripJournalAlbumDialog.open(activity.getSupportFragmentManager(), Integer.valueOf(categoryId).intValue());
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                }
            }
            return;
        }
        if ("mtrip://expense".equalsIgnoreCase(item.url)) {
            ExpenseListFragment.show(activity.getSupportFragmentManager());
            return;
        }
        // The two share items differ only in the flag: true for the variant without social
        // networks, false for plain share.
        if ("mtrip://share_no_social_network".equalsIgnoreCase(item.url)) {
            ShareTravelInfoDialog.show12(activity.getSupportFragmentManager(), true);
            return;
        }
        if ("mtrip://share".equalsIgnoreCase(item.url)) {
            ShareTravelInfoDialog.show12(activity.getSupportFragmentManager(), false);
            return;
        }
        if ("mtrip://and_doc".equalsIgnoreCase(item.url)) {
            // The document, guide check, tour-leader, partner and trip-info items need disk or
            // network work, so they run as tasks instead of blocking here.
            new FileOpenTask(item, activity).execute(new Void[0]);
            return;
        }
        if ("mtrip://settings".equalsIgnoreCase(item.url)) {
            MoreDialogFragment.showMoreDialog(activity.getSupportFragmentManager());
            return;
        }
        if ("mtrip://load_guides".equalsIgnoreCase(item.url)) {
            new GuideCheckTask(activity).execute(new Void[0]);
            return;
        }
        if ("mtrip://agency_info".equalsIgnoreCase(item.url)) {
            AppNavigator.openGuideAgency(activity);
            return;
        }
        if (item.isTourLeader()) {
            new TourLeaderTask(activity).execute(new Void[0]);
            return;
        }
        if (item.isSchipholSso()) {
            new PartnerSsoTask(activity, item).execute(new Void[0]);
            return;
        }
        if ("mtrip://schiphol_sti".equalsIgnoreCase(item.url)) {
            new PartnerStiTask(activity).execute(new Void[0]);
            return;
        }
        if (item.isExploreMap()) {
            handleLocationItem(activity);
            return;
        }
        if (item.isAddVoyageItems()) {
            // Adding services needs a connection; a false return from ensureNetwork stops here
            // before the dialog.
            if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            TripServiceDialog.show15(activity.getSupportFragmentManager());
            return;
        }
        if (item.isJournal()) {
            UiHelper.checkAccountStatus(activity);
            return;
        }
        if (item.isBookingOptions()) {
            LinkPickerDialogFragment.showDialog(activity.getSupportFragmentManager());
            return;
        }
        if ("mtrip://elegantresorts_24help".equalsIgnoreCase(item.url)) {
            ContactHelpFragment.show(activity.getSupportFragmentManager());
            return;
        }
        if (item.isConcurMobile()) {
            String conNav = "com.concur.breeze";
            // Launches another installed app by its package name through AppUtils.launchApp.
            AppUtils.launchApp(conNav, activity, false);
            return;
        }
        if (item.url.startsWith("mtrip://deeplink")) {
            // Only the "ap" parameter is used; if it is empty or missing the item does nothing.
            HashMap<String, String> params = AppUtils.parseDeepLinkParams(item.url);
            if (!CommonUtils.isEmpty(params.get("ap"))) {
                AppNavigator.openUrlOrMarket(params.get("ap"), activity);
            }
            return;
        }
        if (item.isGuideDocuments()) {
            DocumentListDialog.show(activity.getSupportFragmentManager());
            return;
        }
        if (item.isMessageAgency()) {
            AppNavigator.openGuideAgency(activity);
            return;
        }
        if (item.isAboutTrip()) {
            new TripInfoTask(activity).execute(new Void[0]);
            return;
        }
        if (!CommonUtils.isEmpty(item.url)) {
            // For this host the "---autolog---" placeholder is replaced with the user's token
            // before opening, and the result is written back into item.url, so the item keeps the
            // substituted URL.
            if (item.url.startsWith("https://www.autologin-partner.example")) {
                Context ctx = activity.getApplicationContext();
                String token = AppSettings.getInstance(ctx).getUser(ctx).getText(ctx);
                item.url = item.url.replace("---autolog---", token);
                openUrlWithAutoLogin(activity, item);
            } else if (item.url.startsWith("http")) {
                openUrlWithAutoLogin(activity, item);
            }
        }
    }

    public static void handleLocationItem(BaseMtripActivity activity) {
        // The returned code picks the branch: 1140 does nothing, 1149 shows a dialog pointing the
        // user to the app's location permission in Settings, and every other value goes on with a
        // location.
        int result = activity.requestLocationPermission(true, 553);
        switch (result) {
            case 1140:
                break;
            case 1149:
                AppNavigator.showOkDialog(activity.getSupportFragmentManager(),
                        activity.getString(R.string.Cancel), activity.getString(R.string.Settings),
                        activity.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                activity.getString(R.string.app_icone_name)), 1445, null);
                break;
            default:
                // A fresh cached fix is used when available; without one the location service is
                // started instead of waiting here.
                Location freshLocation = LocationCache.getInstance().getFreshLocation();
                if (freshLocation == null) {
                    activity.startLocationService(R.layout.voyage_menu_item_layout, true);
                } else if (!activity.checkLocation(freshLocation)) {
                    downloadTravelContent(activity, MtripDao.getInstance(activity.getApplicationContext()),
                            freshLocation.getLatitude(), freshLocation.getLongitude());
                }
                break;
        }
    }

    private static void openUrlWithAutoLogin(BaseMtripActivity activity, VoyageMenuItem item) {
        // The background step reads the current currency name, or "" when none exists, and the
        // main voyage identifier from the database to fill the URL placeholders.
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] objArr) {
                try {
                    String url = item.url;
                    CurrencyInfo currency = CurrencyInfo.fetchCurrent(
                            MtripDao.getInstance(activity.getApplicationContext()), false);
                    return GuideUtils.replaceUrlPlaceholders(activity.getApplicationContext(), url,
                            currency != null ? currency.name : "",
                            VoyageQueries.getMainIdentifier(
                                    MtripDao.getInstance(activity.getApplicationContext())));
                } catch (Exception e) {
                    // On failure the unsubstituted item.url is shown instead, so the page still
                    // opens.
                    AppUtils.reportException(e, false);
                    VoyageMenuItem voyageMenuItem = item;
                    if (voyageMenuItem != null) {
                        return voyageMenuItem.url;
                    }
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                String url = (String) result;
                super.onPostExecute(url);
                if (activity != null && !activity.isFinishing()) {
                    AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                            "", url, false);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Reverse-geocodes the coordinates in the background and packs the result with a fixed -1 into
     * a two-element array that onPostExecute unpacks.
     */
    public static void downloadTravelContent(BaseMtripActivity activity, MtripDao travelDao, double latitude, double longitude) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Void... voids) {
                try {
                    // For example, a geocode result "u" yields {"u", -1}, which later becomes
                    // loadPlaceAndOpen(activity, "u", -1).
                    return new Object[]{
                            AccommodationDialog.reverseGeocode(activity.getApplicationContext(), latitude, longitude), -1};
                } catch (Exception e) {
                    AppUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                // A null array means the geocode threw, and nothing is shown in that case.
                if (activity != null && !activity.isFinishing() && result != null) {
                    // A null first element starts a tracking update and shows the
                    // wait-for-download message, an empty string shows the not-arrived-yet
                    // message, and anything else opens the place.
                    if (result[0] == null) {
                        VoyageSyncHelper.updateTracking(activity, false);
                        AppNavigator.showInfoDialogOnly(activity,
                                activity.getString(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__));
                    } else {
                        String url = result[0].toString();
                        if (!CommonUtils.isEmpty(url)) {
                            ActivityActions.loadPlaceAndOpen(activity, url,
                                    Integer.valueOf(result[1].toString()).intValue());
                        } else {
                            AppNavigator.showInfoDialogOnly(activity,
                                    activity.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));
                        }
                    }
                }
            }
        }.execute(new Void[0]);
    }
}
