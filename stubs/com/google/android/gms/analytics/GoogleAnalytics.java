/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, not served). No hits leave the
 * device: trackers made here log what they are sent. The members the project calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The flag is only stored, since this stub sends nothing either way; in Google Analytics, dry
     * run stops hits from being sent.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    /** Nothing is queued by the stand-in, so there is nothing to dispatch. */
    public void dispatchLocalHits() {
    }

    /** The configuration resource (an analytics XML) is named in the tracker's log tag only. */
    public Tracker newTracker(int configResId) {
        String name;
        try {
            name = context.getResources().getResourceEntryName(configResId);
        } catch (RuntimeException e) {
            name = String.valueOf(configResId);
        }
        return new Tracker(name);
    }
}
