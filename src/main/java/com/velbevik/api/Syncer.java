/*
 * Tracks, per city code, how far a sync pass has gone. Each city moves through 0, STATE_BEGUN,
 * STATE_FETCHED and STATE_FINISHED, in that order only. The active flag gates every step and both
 * cache methods, and open() sets it again after shutdown() or setActive(false). Map access happens
 * under the instance lock. The active and busy flags are volatile, so a flag set from another
 * thread is seen by the next step.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityQueries;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * City-by-city content sync driven by AutoSyncManadgerIntentService (actions 5 and 10) and
 * ContentSync: clearCache / rebuildCache once, then beginItem, fetchItem, finishItem (or syncCity,
 * syncCityDetails, syncCityMedia) per city code. It keeps the state of each city's pass; a stop
 * (setActive(false)) makes the following steps return false. The per-city content itself is
 * brought in by the guide download (DownloadManadgerCTIntentService); this class holds no
 * endpoint of its own.
 */
public final class Syncer {

    /** Pass state of a city: begun, fetched, finished. */
    public static final int STATE_BEGUN = 1;
    public static final int STATE_FETCHED = 2;
    public static final int STATE_FINISHED = 3;

    private final Context context;
    private final MtripDao dao;
    /**
     * Maps a city code to its pass state; a city missing from the map counts as 0. LinkedHashMap
     * keeps cities in the order they were added.
     */
    private final Map<String, Integer> states = new LinkedHashMap<>();
    private volatile boolean active = true;
    private volatile boolean busy;
    private boolean opened;

    public Syncer(Context context, MtripDao dao) {
        this.context = context;
        this.dao = dao;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public void open() {
        opened = true;
        active = true;
    }

    public boolean isOpen() {
        return opened;
    }

    /** Forgets the state of every city, before a new round. */
    public synchronized void reset() {
        states.clear();
    }

    /**
     * Unlike reset(), this leaves the city states in place and clears only the flags.
     */
    public void shutdown() {
        active = false;
        busy = false;
        opened = false;
    }

    /** Forgets what the last round fetched, so every city is synced again. */
    public synchronized boolean clearCache() {
        // Does the same as reset(), except that a stopped syncer refuses and returns false.
        if (!active) {
            return false;
        }
        states.clear();
        return true;
    }

    /** Makes the per-city state ready for a new round: every city of the current guide at 0. */
    public synchronized boolean rebuildCache() {
        if (!active) {
            return false;
        }
        try {
            final String guideSku = GuideDataAccess.getSelectedGuideSku(dao);
            // Only cities not yet in the map are added at 0, so a rebuild after a partial round
            // keeps the progress already made. Blank codes are skipped.
            for (String city : CityQueries.citySkus(dao, guideSku)) {
                if (!CommonUtils.isBlank(city) && !states.containsKey(city)) {
                    states.put(city, 0);
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
    }

    /**
     * Works for any city, whether rebuildCache added it or not, since a missing city reads as 0.
     */
    public synchronized boolean beginItem(String city) {
        return advance(city, 0, STATE_BEGUN);
    }

    public synchronized boolean fetchItem(String city) {
        return advance(city, STATE_BEGUN, STATE_FETCHED);
    }

    public synchronized boolean finishItem(String city) {
        return advance(city, STATE_FETCHED, STATE_FINISHED);
    }

    /**
     * The three sync* methods discard the boolean of the step they call, so their callers never
     * learn that a step was refused.
     */
    public void syncCity(String city) {
        beginItem(city);
    }

    public void syncCityDetails(String city) {
        fetchItem(city);
    }

    public void syncCityMedia(String city) {
        finishItem(city);
    }

    /** The pass state of a city (0 when not begun). */
    public synchronized int getState(String city) {
        final Integer state = states.get(city);
        return state == null ? 0 : state;
    }

    /**
     * Called only from the synchronized step methods, so the read and the write happen under one
     * hold of the lock. Example: a city at STATE_BEGUN accepts fetchItem (1 to 2). It refuses a
     * second fetchItem, and a finishItem sent before fetchItem, returning false and leaving the
     * state as it was.
     */
    private boolean advance(String city, int from, int to) {
        if (!active || CommonUtils.isBlank(city)) {
            return false;
        }
        if (getState(city) != from) {
            return false;
        }
        states.put(city, to);
        return true;
    }
}
