package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Category;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.CategoryDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.subject.SubjectListDialog;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;
import com.velbevik.view.fragment.syncdialog.ContentSyncFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static methods; every call brings its own fragment, so nothing is shared between
 * calls.
 */
public final class GuideLinkHandler {

    /**
     * Each branch uses only some arguments: title names the list and article dialogs, id selects
     * the article, category, ancillary record or subject, and resId drives the final switch and is
     * the fallback area for tag lists. Content is tested before resId, so a known key wins over
     * the id. For example, "coupon###3" contains "###" and goes to the reference branch, where its
     * prefix matches neither tag nor article and nothing happens.
     */
    static void handleAction(final BaseMtripFragment fragment, int resId, String title, String content, int id) {
        if ("ancillary_article_category".equalsIgnoreCase(content)) {
            openArticleCategory(fragment, id);
        } else if ("ancillary_article_list".equalsIgnoreCase(content)) {
            AppNavigator.showArticleListDialog(fragment.getChildFragmentManager(), title, String.valueOf(id), null, 100);
        } else if ("ancillary_article".equalsIgnoreCase(content)) {
            // Captured for the dialog title shown once the description has loaded.
            final String subject = title;
            new AsyncTask<Void, Void, ArticleDescription>() {
                @Override
                protected final ArticleDescription doInBackground(Void[] params) {
                    return loadDescription();
                }

                @Override
                protected final void onPostExecute(ArticleDescription description) {
                    super.onPostExecute(description);
                    if (fragment.isActivityUnavailable()) {
                        return;
                    }
                    // A missing description still opens the dialog, with null HTML, rather than
                    // aborting.
                    String html = description != null ? description.textHtml : null;
                    String imageUrl = "file://" + StoragePaths.getInstance(fragment.getActivity().getApplicationContext()).getGraphicsDir();
                    AppNavigator.showWebDialogNoCancel(fragment.getChildFragmentManager(), html, subject, imageUrl, -1, true);
                }

                private ArticleDescription loadDescription() {
                    try {
                        return ArticleDescription.findDescription(id, fragment.getDatabase());
                    } catch (Exception ex) {
                        AppUtils.logException(ex, false);
                        return null;
                    }
                }
            }.execute();
        } else if ("QR_CODE_SCANNER".equalsIgnoreCase(content)) {
            fragment.showAlert("QR code", "open", "guide_page");
            Intent intent = new Intent(fragment.getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra(BarcodeCaptureActivity.AutoFocus, true);
            intent.putExtra(BarcodeCaptureActivity.UseFlash, false);
            // The scan result comes back to this fragment's activity-result callback under request
            // code 844; autofocus is requested and the flash kept off.
            fragment.startActivityForResult(intent, 844);
        } else if ("GEOFENCE".equalsIgnoreCase(content)) {
            GeofenceSettingsFragment.showGeofenceSettings(fragment.getChildFragmentManager());
        } else if ("ZANCILLARY".equalsIgnoreCase(content)) {
            final int ancillaryId = id;
            new AsyncTask<Void, Void, String>() {
                protected final String doInBackground(Void[] params) {
                    return buildUrl();
                }

                protected final void onPostExecute(String url) {
                    super.onPostExecute(url);
                    if (!fragment.isActivityUnavailable()) {
                        fragment.showPermissionPrompt();
                        // The locale is read once and may be null, in which case neither language
                        // rewrite below happens.
                        Locale locale = AppSettings.getInstance(fragment.getActivity().getApplicationContext()).locale;
                        String finalUrl = url;
                        // This in-app marker is rewritten to a fixed web address; English or
                        // Portuguese locales get their language code appended, and any other
                        // locale keeps the bare address.
                        if (url.equalsIgnoreCase("mtrip://market_place_article_buenos_aires")) {
                            finalUrl = "https://www.ba.tours/";
                            if (locale != null && ("en".equalsIgnoreCase(locale.getLanguage()) || "pt".equalsIgnoreCase(locale.getLanguage()))) {
                                finalUrl = "https://www.ba.tours//" + locale.getLanguage();
                            }
                        }
                        String URL_SMART_VEL = "https://turismobuenosairesgob.cst.smartvel.com/index.html?lang=es";
                        // The tourism page link is stored in Spanish; for any other non-null
                        // locale the lang=es parameter is swapped, so a French locale turns
                        // lang=es into lang=fr.
                        if (finalUrl.startsWith(URL_SMART_VEL) && locale != null && !"es".equalsIgnoreCase(locale.getLanguage())) {
                            finalUrl = finalUrl.replace("lang=es", String.format("lang=%s", new Object[]{locale.getLanguage()}));
                        }
                        if (finalUrl.endsWith(".pdf")) {
                            GuideLauncher.openPdf((BaseMtripActivity) fragment.getActivity(), finalUrl);
                        } else if (finalUrl.startsWith("mtrip://suggested_itineraries")) {
                            AppNavigator.openSuggestedItinerary(fragment.getActivity());
                        } else if (finalUrl.startsWith("luxeguides://")) {
                            String PACKAGE_LUXEGUIDES = "com.luxe.guides";
                            if (AppUtils.isAppInstalled(PACKAGE_LUXEGUIDES, fragment.getActivity().getApplicationContext())) {
                                AppUtils.launchApp(PACKAGE_LUXEGUIDES, fragment.getActivity(), false);
                            } else {
                                AppNavigator.openUrlInBrowser("market://details?id=" + PACKAGE_LUXEGUIDES, (BaseMtripActivity) fragment.getActivity());
                            }
                        } else if (finalUrl.startsWith("mtrip://subjects?type=")) {
                            SubjectListDialog.showDialog(fragment.getChildFragmentManager(), finalUrl.substring(22));
                        } else if (finalUrl.startsWith("mtrip://article/")) {
                            openArticle(fragment, Integer.valueOf(finalUrl.substring(16)));
                        } else if (finalUrl.startsWith("mtrip://tag/")) {
                            openTagArticles(fragment, Integer.valueOf(finalUrl.substring(12)), resId);
                        } else if (!CommonUtils.isBlank(finalUrl)) {
                            // Any other non-blank link opens in the in-app web dialog; the empty
                            // string that buildUrl returns on failure opens nothing.
                            AppNavigator.openWebUrlDialog(-1, (BaseMtripActivity) fragment.getActivity(), finalUrl, "", -1, false);
                        }
                    }
                }

                protected final void onPreExecute() {
                    super.onPreExecute();
                    // Shows snackbar 95 while the URL is built, whereas the other tasks here send
                    // message 95 to the activity.
                    fragment.showSnackbar(95);
                }

                private String buildUrl() {
                    try {
                        String url = AncillaryInfo.getAncillaryUrl("", fragment.getDatabase(), ancillaryId);
                        String BOOKING_LINK = "https://m.booking.com/searchresults";
                        // Append the main trip's dates to hotel search links
                        if (url.startsWith(BOOKING_LINK)) {
                            // Any exception while reading the main trip or its dates is caught
                            // below, which turns the whole link into "" so that nothing opens.
                            Trip mainTrip = Trip.getMainTrip(fragment.getDatabase());
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(mainTrip.getStartDate());
                            String checkin_monthday = "" + cal.get(5);
                            // Calendar.MONTH (field 2) is zero-based: a trip starting in March
                            // gives "2024-3"; the day-of-month (field 5) is not padded.
                            String checkin_year_month = cal.get(1) + "-" + (cal.get(2) + 1);
                            // The same Calendar is reused; the start fields are already stored as
                            // strings before it moves to the end date.
                            cal.setTimeInMillis(mainTrip.getEndDate());
                            String checkout_monthday = "" + cal.get(5);
                            String checkout_year_month = cal.get(1) + "-" + (cal.get(2) + 1);
                            if (!(CommonUtils.isBlank(checkin_monthday) || CommonUtils.isBlank(checkin_year_month) || CommonUtils.isBlank(checkout_monthday)) && !CommonUtils.isBlank(checkout_year_month)) {
                                // For example, a stay from day 3 to day 6 of the seventh month of
                                // year Y appends checkin_monthday=3, checkin_year_month=Y-7,
                                // checkout_monthday=6 and checkout_year_month=Y-7, followed by the
                                // availability and popularity flags.
                                url = url + ("&checkin_monthday=" + checkin_monthday + "&checkin_year_month=" + checkin_year_month + "&checkout_monthday=" + checkout_monthday + "&checkout_year_month=" + checkout_year_month + "&do_availability_check=1&order=popularity");
                            }
                        }
                        return url;
                    } catch (Exception ex) {
                        AppUtils.logException(ex, false);
                        return "";
                    }
                }
            }.execute();
        } else if (!CommonUtils.isBlank(content) && content.toLowerCase().contains("###")) {
            // content needs a separator followed by an integer id. "tag###15" splits into "tag"
            // and "15" and opens tag 15; the prefix test ignores case, so "Article###7" opens
            // article 7, and any other prefix does nothing.
            String[] tokens = content.split("###");
            int targetId = Integer.valueOf(tokens[1]);
            if (tokens[0].toLowerCase().startsWith("tag")) {
                openTagArticles(fragment, targetId, resId);
            } else if (tokens[0].toLowerCase().startsWith("article")) {
                openArticle(fragment, targetId);
            }
        } else if ("coupon".equalsIgnoreCase(content)) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected final void onPreExecute() {
                    super.onPreExecute();
                    ((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
                }

                protected final Boolean doInBackground(Void[] params) {
                    try {
                        // Runs before the multiple-category check in the same background call; a
                        // failure in either step yields FALSE.
                        Category.updateSelectedForSubject(id, 1, fragment.getDatabase());
                        return Category.hasMultipleCategories(fragment.getDatabase(), id);
                    } catch (Exception ex) {
                        AppUtils.logException(ex, false);
                        return Boolean.FALSE;
                    }
                }

                protected final void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (!fragment.isActivityUnavailable()) {
                        fragment.showPermissionPrompt();
                        // Several categories open a chooser for the subject; otherwise, including
                        // after a failed query, CouponTask makes the count-based choice.
                        if (result) {
                            CategoryDialog.showForSubject(fragment.getChildFragmentManager(), id);
                        } else {
                            new CouponTask(fragment, id).execute();
                        }
                    }
                }
            }.execute();
        } else {
            // Read once here but used only by the default branch.
            AppSettings appSettings = AppSettings.getInstance(fragment.getActivity().getApplicationContext());
            Context context;
            // resId values not listed fall to default, which acts only for positive ids.
            switch (resId) {
                case -5:
                    // Uses the activity's fragment manager, unlike most dialogs here, which use
                    // the fragment's child manager.
                    CurrencyConverterFragment.showDialog(fragment.getActivity().getSupportFragmentManager());
                    break;
                // Both ids open the same category dialog as the ancillary_article_category key.
                case 900003:
                case 900012:
                    openArticleCategory(fragment, id);
                    break;
                case 900006:
                    context = ((BaseMtripActivity) fragment.getActivity()).getApplicationContext();
                    // The guide's feed list: the read-only list of its subjects (each subject a
                    // feed of places), the list dialog of the same original package.
                    SubjectListDialog.showDialog(fragment.getChildFragmentManager());
                    break;
                case 900007:
                    String DIGITAL_GUIDES = "com.velbevik.guides";
                    if (AppUtils.isAppInstalled(DIGITAL_GUIDES, fragment.getActivity().getApplicationContext())) {
                        AppUtils.launchApp(DIGITAL_GUIDES, fragment.getActivity(), false);
                    } else {
                        AppNavigator.openUrlInBrowser("market://details?id=" + DIGITAL_GUIDES, (BaseMtripActivity) fragment.getActivity());
                    }
                    break;
                case 900008:
                    // The page opens only when ensureNetwork returns true for the no-network
                    // string resource.
                    if (((BaseMtripActivity) fragment.getActivity()).ensureNetwork(R.string.No_network_is_detected)) {
                        AppNavigator.openWebUrlDialog(-1, (BaseMtripActivity) fragment.getActivity(), "https://m.booking.com/index.html?aid=", "", -1, false);
                        break;
                    }
                    break;
                case 900009:
                    context = fragment.getActivity().getApplicationContext();
                    // Called before the static getInstallId read with its return value discarded,
                    // as in the default branch.
                    AppSession.getInstance(context);
                    fragment.showMessage(AppSession.getInstallId(context));
                    break;
                case 900013:
                    break;
                case 900014:
                    // Offline, this entry does nothing. Online, a running content download shows a
                    // wait message. Otherwise, if storage is available, the sync dialog opens when
                    // the network is available, and an alert with retry text and code 7 opens when
                    // it is not.
                    if (fragment.isInternetConnected()) {
                        fragment.checkOnline();
                        if (DownloadManadgerCTIntentService.isDownloading(((BaseMtripActivity) fragment.getActivity()).getApplicationContext()))
                            ((BaseMtripActivity) fragment.getActivity()).showErrorMessage(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
                        else if (!(fragment == null || fragment.isActivityUnavailable() || !((BaseMtripActivity) fragment.getActivity()).ensureStorageAvailable()))
                            if (AppUtils.isNetworkAvailable(fragment.getActivity().getApplicationContext()))
                                ContentSyncFragment.showDialog(fragment.getChildFragmentManager());
                            else
                                AlertDialogFragment.showWithTitle(fragment.getActivity().getSupportFragmentManager(), UiHelper.getSettingsLabel(fragment.getActivity().getApplicationContext()), fragment.getString(R.string.try_again), fragment.getString(R.string.You_are_not_connected_to_the_Internet), fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__), 7);
                        break;
                    }
                    break;
                default:
                    // Zero and negative ids other than -5 do nothing. 900001 opens favourites; any
                    // other positive id opens that guide, after clearing its stored presence
                    // window when today is past the stored start.
                    if (resId > 0) {
                        context = fragment.getActivity().getApplicationContext();
                        if (resId != 900001) {
                            AppSession.getInstance(context);
                            // The keys embed the id and the app name; for example, resId 12 gives
                            // optComp_new_startdate_1000_12_ followed by the app name.
                            String GUIDE_PRESENCE_START_DATE = "optComp_new_startdate_1000_" + resId + "_" + AppSession.getAppName();
                            AppSession.getInstance(context);
                            String GUIDE_PRESENCE_END_DATE = "optComp_new_enddate_1000_" + resId + "_" + AppSession.getAppName();
                            long startDate = appSettings.getLong(GUIDE_PRESENCE_START_DATE, -1L);
                            long endDate = appSettings.getLong(GUIDE_PRESENCE_END_DATE, -1L);
                            // Both keys are removed only when at least one was stored and today's
                            // range starts after the stored start. A missing start reads as -1,
                            // one millisecond before the epoch, so a lone stored end date is
                            // cleared whenever today's range starts after the epoch.
                            if ((startDate != -1 || endDate != -1) && GuideUtils.getTodayRange()[0].after(new Date(startDate))) {
                                appSettings.removeKey(GUIDE_PRESENCE_START_DATE);
                                appSettings.removeKey(GUIDE_PRESENCE_END_DATE);
                            }
                            GuideLauncher.openGuideById(resId, fragment.getActivity());
                        } else {
                            GuideLauncher.openFavoriteList(fragment.getActivity());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Finds a language code for the article's category in the background, then shows the article
     * dialog with that code. A null code from a failed query still opens the dialog.
     */
    private static void openArticleCategory(final BaseMtripFragment fragment, final int articleId) {
        new AsyncTask<Void, Void, String>() {
            protected final String doInBackground(Void[] params) {
                return loadLanguageCode();
            }

            protected final void onPostExecute(String language) {
                super.onPostExecute(language);
                if (!fragment.isActivityUnavailable()) {
                    AppNavigator.showArticleDialog(fragment.getChildFragmentManager(), language, "" + articleId, false, 100, true);
                }
            }

            private String loadLanguageCode() {
                try {
                    MtripDao db = fragment.getDatabase();
                    int i = articleId;
                    // A blank result, not only null, triggers the default-language lookup.
                    String language = Article2.loadCategoryName(db, i, "LANGUAGE.zcode");
                    if (!CommonUtils.isBlank(language)) {
                        return language;
                    }
                    // Fall back to the default language
                    return Article2.loadCategoryName(db, i, "LANGUAGEDEFAULT.zcode");
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Resolves the city area for a tag and opens the guide browser list for that tag. When the
     * resolver returns -1, the caller's action id is used as the area instead; for example, tag 15
     * with no area and action 900003 passes 900003.
     */
    static void openTagArticles(final BaseMtripFragment fragment, final int tagId, final int action) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
            }

            protected final Integer doInBackground(Void[] params) {
                if (fragment != null) {
                    return CityAreaModel.resolveCityAreaId(tagId, fragment.getDatabase());
                }
                return null;
            }

            protected final void onPostExecute(Integer areaId) {
                super.onPostExecute(areaId);
                if (!fragment.isActivityUnavailable()) {
                    fragment.showPermissionPrompt();
                    AppNavigator.openBrowserList(fragment.getActivity(), true, GuideType.GUIDE, areaId != -1 ? areaId : action, tagId);
                }
            }
        }.execute();
    }

    /**
     * Loads the article's description in the current language and opens it as a local HTML page.
     * Exceptions are logged and treated as null, and a null description or blank HTML leaves the
     * screen as it is.
     */
    static void openArticle(final BaseMtripFragment fragment, final int id) {
        new AsyncTask<Void, Void, ArticleDescription>() {
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
            }

            protected final ArticleDescription doInBackground(Void[] params) {
                return loadArticle();
            }

            protected final void onPostExecute(ArticleDescription description) {
                super.onPostExecute(description);
                if (!fragment.isActivityUnavailable()) {
                    fragment.showPermissionPrompt();
                    if (description != null && !CommonUtils.isBlank(description.textHtml)) {
                        // Images resolve against the graphics directory, as in the
                        // ancillary_article branch.
                        AppNavigator.openFileWebView(fragment.getActivity(), description.textHtml, description.subject, "file://" + StoragePaths.getInstance(fragment.getActivity().getApplicationContext()).getGraphicsDir(), -1);
                    }
                }
            }

            private ArticleDescription loadArticle() {
                try {
                    return ArticleDescription.findDescriptionInLanguage(id, fragment.getDatabase());
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                    return null;
                }
            }
        }.execute();
    }
}
