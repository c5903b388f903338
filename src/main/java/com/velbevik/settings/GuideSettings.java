/*
 * Lazily created single instance that holds a fixed guide source of GUIDE_BROWSER.
 */
package com.velbevik.settings;

import com.velbevik.types.GuideSource;

@Deprecated
public final class GuideSettings {

    @Deprecated
    public final GuideSource guideType =GuideSource.GUIDE_BROWSER;

    @Deprecated
    private static GuideSettings instance;

    private GuideSettings() {

    }

    @Deprecated
    public static GuideSettings getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new GuideSettings();
        }
        return instance;
    }

}
