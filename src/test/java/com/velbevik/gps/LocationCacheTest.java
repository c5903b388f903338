/*
 * Checks the process-wide LocationCache singleton: a fix one minute old is fresh, a null update
 * keeps the last fix, and a fix ten minutes old is not fresh.
 */
package com.velbevik.gps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The last-fix cache that nearby lists and maps ask for their position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationCacheTest {

    /**
     * Builds a fix at fixed coordinates whose time lies the given milliseconds in the past.
     */
    private static Location fixAgo(long millis) {
        Location location = new Location("gps");
        location.setLatitude(32.8872);
        location.setLongitude(13.1913);
        location.setTime(System.currentTimeMillis() - millis);
        return location;
    }

    @Test
    public void aFixIsFreshForAbout500SecondsAndANullFixKeepsTheLastOne() {
        LocationCache cache = LocationCache.getInstance();
        Location recent = fixAgo(60_000L);
        cache.setLastLocation(recent);
        assertSame(recent, cache.getFreshLocation());

        cache.setLastLocation(null);
        assertSame(recent, cache.getFreshLocation());

        // 600,000 ms is ten minutes, past the freshness window, so no fresh fix is returned.
        cache.setLastLocation(fixAgo(600_000L));
        assertNull(cache.getFreshLocation());
    }
}
