/*
 * Application class that sets up process-wide libraries at startup and holds one lazily built
 * analytics tracker. attachBaseContext installs multidex first; onCreate then initialises Joda
 * Time and crash reporting.
 */
package com.velbevik;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

import io.fabric.sdk.android.Fabric;

public class MtripApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * Use Joda Time Library
		 */
		net.danlew.android.joda.JodaTimeAndroid.init(this);

		Context context = getApplicationContext();

		/**
		 * Crashlytics create a UserIdentifier for each User
		 */
		try {

			// Inside try, so a failure while setting up crash reporting is logged and does not
			// stop the app from starting.
			Fabric.with(this, new Crashlytics());
			Crashlytics.setUserIdentifier(AppUtils.getUserIdentifier(context));

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
		// by the time onCreate uses them.
		android.support.multidex.MultiDex.install(this);
	}

	// Google Analytics tracker
	private Tracker analyticsTracker;

	/**
	 * Gets the Google Analytics tracker shared by the app, creating it on first use.
	 *
	 * @return A Google Analytics tracker to view results in
	 */
	public synchronized Tracker getTracker() {

		// Built once per process; synchronized keeps two threads from each creating a tracker.
		if (analyticsTracker == null) {

			// Google Analytics
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(MtripApplication.this);

			// Dry run off, so hits are actually sent; stored hits are then dispatched.
			analytics.setDryRun(false);
			analytics.dispatchLocalHits();

			analyticsTracker = analytics.newTracker(R.xml.analytics);

			analyticsTracker.enableAdvertisingIdCollection(true);


		}

		return analyticsTracker;
	}
}
