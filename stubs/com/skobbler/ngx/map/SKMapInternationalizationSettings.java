/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapInternationalizationSettings
 * (the SDK is not served). Written from the app's callers: it records the map-label language
 * settings it is given.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

public class SKMapInternationalizationSettings {

    /** What a map label shows: the local name or the international one. */
    public enum SKMapInternationalizationOption {
        MAP_INTERNATIONALIZATION_OPTION_LOCAL,
        MAP_INTERNATIONALIZATION_OPTION_INTL
    }

    private SKMaps.SKLanguage primaryLanguage;

    private SKMaps.SKLanguage fallbackLanguage;

    private SKMapInternationalizationOption firstLabelOption;

    private SKMapInternationalizationOption secondLabelOption;

    private boolean showBothLabels;

    public SKMaps.SKLanguage getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setPrimaryLanguage(SKMaps.SKLanguage primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public SKMaps.SKLanguage getFallbackLanguage() {
        return fallbackLanguage;
    }

    public void setFallbackLanguage(SKMaps.SKLanguage fallbackLanguage) {
        this.fallbackLanguage = fallbackLanguage;
    }

    public SKMapInternationalizationOption getFirstLabelOption() {
        return firstLabelOption;
    }

    public void setFirstLabelOption(SKMapInternationalizationOption firstLabelOption) {
        this.firstLabelOption = firstLabelOption;
    }

    public SKMapInternationalizationOption getSecondLabelOption() {
        return secondLabelOption;
    }

    public void setSecondLabelOption(SKMapInternationalizationOption secondLabelOption) {
        this.secondLabelOption = secondLabelOption;
    }

    public boolean isShowBothLabels() {
        return showBothLabels;
    }

    public void setShowBothLabels(boolean showBothLabels) {
        this.showBothLabels = showBothLabels;
    }
}
