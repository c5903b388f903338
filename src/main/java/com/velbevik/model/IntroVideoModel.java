/*
 * Asks Trip.hasTrips once, when load builds the object, and answers mustWatch as the negation of
 * that answer. The flag is final, so a trip added afterwards shows up only through a new load.
 */
package com.velbevik.model;

import com.velbevik.dao.MtripDao;

/**
 * Whether the trip planner's intro (the planning start screen, AppNavigator.showIntroVideo) must
 * be shown before the trip chooser: it must while the user has no dated main trip yet.
 */
public final class IntroVideoModel {

    private final boolean hasTrip;

    private IntroVideoModel(boolean hasTrip) {
        this.hasTrip = hasTrip;
    }

    /** Reads whether a dated main trip exists. */
    public static IntroVideoModel load(MtripDao dao) {
        return new IntroVideoModel(Trip.hasTrips(dao));
    }

    public boolean mustWatch() {
        return !hasTrip;
    }
}
