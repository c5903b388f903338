/*
 * Forwards geofence intents to GeolocationService only while the IS_GEOFENCE_ACTIVED setting is
 * on; a missing setting counts as off, and errors go to handleException without being rethrown.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.GeolocationService;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final AppSettings applicationSettings = AppSettings.getInstance(context);
			if(applicationSettings.getBoolean("IS_GEOFENCE_ACTIVED", false))
				GeolocationService.enqueue(context, intent);
		} catch (Exception e) {
			AppUtils.handleException(e, false);
		}
	}
}
