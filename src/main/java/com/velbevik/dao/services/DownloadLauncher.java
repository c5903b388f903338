/*
 * Builds intents for DownloadManadgerCTIntentService, each holding an integer "action" code and
 * option extras. startDownload takes its extras from AppSession, starts the service directly and
 * then starts sync action 4. The other two methods queue their intent through
 * DownloadManadgerCTIntentService.enqueueDownload instead.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppSession;

public final class DownloadLauncher {
    public static void startDownload(Context context) {

        // The result of getInstance(context) is discarded, so the call is kept only for its effect
        // before the static reads below.
        AppSession.getInstance(context);
        String scriptHack = AppSession.getAppName();
        boolean isDictonnaryTranslated = AppSession.isCategoryPoiTranslated(context);
        Intent donwload = new Intent(context, DownloadManadgerCTIntentService.class);
        donwload.putExtra("action", 3);
        donwload.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", scriptHack);
        donwload.putExtra("BCD_DL_NCP", isDictonnaryTranslated);
        // The download service is started first and sync action 4 is launched after it, both from
        // this one call.
        context.startService(donwload);
        SyncLauncher.startSyncAction(context, 4);
    }

    /**
     * Uses the same two extras as startDownload, but with action 2, the speed and two flags added,
     * and the intent queued rather than started.
     */
    public static void startDownloadWithOptions(Context context, String scriptHack, boolean isDictionnaryTranslated, int speed, boolean isColdBoot, boolean swallowDataFormatDownloadException) {
        Intent donwload = new Intent(context, DownloadManadgerCTIntentService.class);
        donwload.putExtra("action", 2);
        donwload.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", scriptHack);
        donwload.putExtra("BCD_DL_NCP", isDictionnaryTranslated);
        donwload.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", speed);
        donwload.putExtra("action_import", isColdBoot);
        donwload.putExtra("action_importd2", swallowDataFormatDownloadException);
        DownloadManadgerCTIntentService.enqueueDownload(context, donwload);
    }

    public static void startImport(Context context, boolean isColdBoot) {
        Intent donwload = new Intent(context, DownloadManadgerCTIntentService.class);
        // Action 232 carries only the cold-boot flag, under the same "action_import" key that
        // startDownloadWithOptions uses.
        donwload.putExtra("action", 232);
        donwload.putExtra("action_import", isColdBoot);
        DownloadManadgerCTIntentService.enqueueDownload(context, donwload);
    }
}
