/*
 * Opens a trip's detail screen in the myTripRL container, using the extras of a view intent nested
 * under VIEW_INTENT in the launching intent.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.TravelTasks;

/**
 * Subclass of BroadcastReceiver creates receiver responsible for
 * receiving and filtering  android system and application defined intents.
 */
public class EventVisitReceiver extends BroadcastReceiver {
	private final Intent broadcastIntent = new Intent("com.velbevik.dl"); 

	public static void initialize() { }
	
	public static void release() { }

	public static void launchVisit(final BaseMainMtripActivity context, final Intent intent) {
    	// A missing VIEW_INTENT extra makes the reads below throw a NullPointerException.
    	final Intent viewIntent = (Intent)intent.getParcelableExtra("VIEW_INTENT");
    	// Missing integer extras arrive as -1, a missing IS_ORGANIZETRIP as false, and missing
    	// strings as null.
    	TravelTasks.openTripDetail(context, R.id.myTripRL,
			viewIntent.getStringExtra("APP_NAME"),
			viewIntent.getBooleanExtra("IS_ORGANIZETRIP", false), 
			viewIntent.getIntExtra("CURRENT_DEST_ID", -1), 
			viewIntent.getIntExtra("VOYAGE_ID", -1), 
			viewIntent.getIntExtra("DAY_NUMBER", -1), 
			viewIntent.getIntExtra("DEST_PK", -1), 
			viewIntent.getStringExtra("TRAVEL_TYPE"));
    }

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
