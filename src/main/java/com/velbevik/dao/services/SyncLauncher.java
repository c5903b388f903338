/*
 * Builds Intents for AutoSyncManadgerIntentService and passes them to its enqueue method, with one
 * static entry point per kind of sync. Each Intent carries an integer "action" extra, and some
 * entry points add flags that the service reads under fixed keys. Most entry points go through
 * startSyncAction, which always queues. startAutoSync and syncImages go through runSync, which
 * queues only when the device is online and otherwise sets one of two ask-the-user settings. The
 * methods that build and queue Intents catch their exceptions and report them through
 * AppUtils.reportError instead of throwing to the caller.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.BaseGuideBrowserMapActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

/**
 * Static launcher methods for starting auto-sync via AutoSyncManadgerIntentService.
 *
 * <p>Each method creates an Intent with the appropriate action code and
 * submits it to {@link AutoSyncManadgerIntentService#enqueue(Context, Intent)}.
 */
public final class SyncLauncher {

    /** Start auto-sync if enabled in settings. */
    public static void startAutoSync(Context context) {
        // When auto-sync is off in settings this does nothing; otherwise action 0 goes through
        // runSync, so it is queued only when online.
        if (AppSettings.isAutoSyncEnabled(context)) {
            runSync(context, 0);
        }
    }

    public static void startFullSync(Context context) {
        // Always queued whether online or not; the service receives action 14 with no other
        // extras.
        startSyncAction(context, 14);
    }

    public static void syncFavorites(Context context) {
        startSyncAction(context, 12);
    }

    /** Start forced download of guide data; optionally queues action 8 afterwards. */
    public static void startForcedDownload(Context context, boolean downloadMaps,
                                           boolean forceSpecific, boolean forceAll) {
        // Action 16 is queued before action 8 when downloadMaps is set; voy_id is fixed at -1 and
        // voy_id1 at false for this request.
        try {
            Intent intent = new Intent();
            intent.setClass(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 16);
            intent.putExtra("FORCE_DL_ALL_GUIDE", forceAll);
            intent.putExtra("voy_id", -1);
            intent.putExtra("voy_id1", false);
            intent.putExtra("FORCE_DL", forceSpecific);
            AutoSyncManadgerIntentService.enqueue(context, intent);
            if (downloadMaps) {
                startSyncAction(context, 8);
            }
        } catch (Exception e) {
            // A failure while building or enqueueing the first Intent also skips the follow-up
            // action 8.
            AppUtils.reportError(e, false);
        }
    }

    public static void syncPois(Context context) {
        startSyncAction(context, 8);
    }

    public static void syncMetro(Context context) {
        startSyncAction(context, 455);
    }

    public static void syncWeather(Context context) {
        startSyncAction(context, 54);
    }

    public static void syncImages(Context context) {
        // Unlike the other single-action entry points, this goes through runSync, so offline it
        // sets the plain ask-sync flag instead of queueing action 10.
        runSync(context, 10);
    }

    public static void startChineseDownload(Context context, String encoding) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 15);
            // The caller's encoding string is passed through unchanged under this key for action
            // 15.
            intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", encoding);
            AutoSyncManadgerIntentService.enqueue(context, intent);
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    public static void syncMaps(Context context) {
        startSyncAction(context, 11);
    }

    public static void startActivityDownload(Activity activity) {
        startSyncAction(activity, 9);
    }

    public static void syncCache(Context context) {
        startSyncAction(context, 4);
    }

    public static void syncTrips(Context context) {
        // A null context is ignored here rather than being passed on to Intent.setClass.
        if (context == null) {
            return;
        }
        startSyncAction(context, 7);
    }

    /** Start Sync which depends on the current activity. */
    public static void syncForActivity(Activity activity) {
        try {
            boolean isOutsideBrowser = false;
            boolean isGuideOrMorePanel = false;
            boolean isTripScreen = false;
            // isOutsideBrowser is true for any activity that is none of the three browser base
            // types.
            if (!(activity instanceof BaseBrowsePoiActivity) && !(activity instanceof BaseGuideBrowserListActivity) && !(activity instanceof BaseGuideBrowserMapActivity)) {
                isOutsideBrowser = true;
            }
            if (activity instanceof GuideActivity || activity instanceof MorePanelListActivity) {
                isGuideOrMorePanel = true;
            }
            // GuideActivity and MorePanelListActivity appear in both checks, so they set action6
            // and action7 together; for example, a GuideActivity that is no browser subtype sends
            // action3, action6 and action7 all true.
            if (activity instanceof TripActivity || activity instanceof MyTripActivity || activity instanceof GuideActivity || activity instanceof MorePanelListActivity || activity instanceof TripGeniusActivity) {
                isTripScreen = true;
            }
            Intent intent = new Intent();
            intent.setClass(activity, AutoSyncManadgerIntentService.class);
            // The three flags travel under the keys action3, action6 and action7 next to action
            // code 6.
            intent.putExtra("action", 6);
            intent.putExtra("action3", isOutsideBrowser);
            intent.putExtra("action6", isGuideOrMorePanel);
            intent.putExtra("action7", isTripScreen);
            AutoSyncManadgerIntentService.enqueue(activity, intent);
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    public static void startImport(Context context, boolean importCity,
                                   boolean enableWikiSync, boolean syncKitRel, String kitRelCity) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 3);
            // Parameter names and keys differ: importCity goes under GINGERBREAD, syncKitRel under
            // KITNEW, kitRelCity under KITNEWSK2 and enableWikiSync under COUNTER, while
            // action_import is always true.
            intent.putExtra("GINGERBREAD", importCity);
            intent.putExtra("KITNEW", syncKitRel);
            intent.putExtra("KITNEWSK2", kitRelCity);
            intent.putExtra("COUNTER", enableWikiSync);
            intent.putExtra("action_import", true);
            AutoSyncManadgerIntentService.enqueue(context, intent);
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    /**
     * Shared path for plain actions: an Intent carrying only the action extra, queued whether or
     * not the device is online.
     */
    public static void startSyncAction(Context context, int action) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", action);
            AutoSyncManadgerIntentService.enqueue(context, intent);
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }

    /** Starts the sync when online; otherwise flags that the user should be asked to sync later. */
    private static void runSync(Context context, int action) {
        if (context == null) {
            return;
        }

        try {
            AppSettings.supportsFeature();
            // When offline, nothing is queued: actions 0 and 9 set the J variant of the ask-sync
            // setting and every other action sets the plain one; for example, startAutoSync (0)
            // sets the J flag and syncImages (10) sets the plain flag.
            if (!AppUtils.isOnline(context)) {
                if (action == 0 || action == 9) {
                    AppSettings.enableUserAskSyncJ(context);
                    return;
                }
                AppSettings.enableUserAskSync(context);
                return;
            }

            // When online, both ask-sync settings are cleared before queueing, so a pending ask
            // left by an earlier offline attempt is dropped.
            AppSettings.setUserAskSync(context, false);
            AppSettings.setUserAskSyncJ(context, false);
            Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", action);
            AutoSyncManadgerIntentService.enqueue(context, intent);
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }
}
