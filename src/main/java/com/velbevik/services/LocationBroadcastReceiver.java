/*
 * Schedules the location job again after a device boot, but only when the geofence setting is on;
 * every other action is ignored.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.LocationJobService;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

public class LocationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final AppSettings applicationSettings = AppSettings.getInstance(context);
			if(applicationSettings.getBoolean("IS_GEOFENCE_ACTIVED", false)){
				// Compared with equals, so the action must match exactly, unlike the
				// case-insensitive checks in the other receivers.
				if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
				LocationJobService.scheduleJob(context, true);
			}
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		}
	}
}
