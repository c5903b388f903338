/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapSettings (the SDK is not served).
 * Written from the app's callers: the settings of one map view. It records what it is given; the
 * stand-in map view reads the zoom limits, the panning/zooming switches and the tapping zoom back.
 */
package com.skobbler.ngx.map;

public class SKMapSettings {

    /** How the map follows the current position; the app only turns following off. */
    public enum SKMapFollowerMode {
        NONE
    }

    private SKMapFollowerMode followerMode = SKMapFollowerMode.NONE;

    private boolean mapRotationEnabled = true;

    private boolean mapZoomingEnabled = true;

    private boolean mapPanningEnabled = true;

    private boolean zoomWithAnchorEnabled;

    private boolean inertiaRotatingEnabled;

    private boolean inertiaZoomingEnabled;

    private boolean inertiaPanningEnabled;

    private boolean compassShown;

    private float minZoomLimit = 1.0f;

    private float maxZoomLimit = 19.0f;

    private boolean cityPoisShown = true;

    private boolean showBicycleLanes;

    private boolean currentPositionShown;

    private boolean importantPoisShown = true;

    private boolean houseNumbersShown = true;

    private float minimumZoomForTapping;

    private SKMapInternationalizationSettings mapInternationalizationSettings;

    public SKMapFollowerMode getFollowerMode() {
        return followerMode;
    }

    public void setFollowerMode(SKMapFollowerMode followerMode) {
        this.followerMode = followerMode;
    }

    /**
     * This is only recorded. No gesture in this stub's map view reads it, because the view never
     * rotates. The SDK's map turns under a two-finger rotation when the switch is on.
     */
    public void setMapRotationEnabled(boolean mapRotationEnabled) {
        this.mapRotationEnabled = mapRotationEnabled;
    }

    public boolean isMapZoomingEnabled() {
        return mapZoomingEnabled;
    }

    public void setMapZoomingEnabled(boolean mapZoomingEnabled) {
        this.mapZoomingEnabled = mapZoomingEnabled;
    }

    public boolean isMapPanningEnabled() {
        return mapPanningEnabled;
    }

    public void setMapPanningEnabled(boolean mapPanningEnabled) {
        this.mapPanningEnabled = mapPanningEnabled;
    }

    public void setZoomWithAnchorEnabled(boolean zoomWithAnchorEnabled) {
        this.zoomWithAnchorEnabled = zoomWithAnchorEnabled;
    }

    public void setInertiaRotatingEnabled(boolean inertiaRotatingEnabled) {
        this.inertiaRotatingEnabled = inertiaRotatingEnabled;
    }

    public void setInertiaZoomingEnabled(boolean inertiaZoomingEnabled) {
        this.inertiaZoomingEnabled = inertiaZoomingEnabled;
    }

    public void setInertiaPanningEnabled(boolean inertiaPanningEnabled) {
        this.inertiaPanningEnabled = inertiaPanningEnabled;
    }

    /**
     * This is only recorded. This stub's map view draws no compass, while the SDK's map shows one
     * when this is set.
     */
    public void setCompassShown(boolean compassShown) {
        this.compassShown = compassShown;
    }

    /** Sets the lowest and highest zoom level the map view may take. */
    public void setZoomLimits(float minZoomLimit, float maxZoomLimit) {
        this.minZoomLimit = minZoomLimit;
        this.maxZoomLimit = maxZoomLimit;
    }

    public float getMinZoomLimit() {
        return minZoomLimit;
    }

    public float getMaxZoomLimit() {
        return maxZoomLimit;
    }

    public void setCityPoisShown(boolean cityPoisShown) {
        this.cityPoisShown = cityPoisShown;
    }

    public void setShowBicycleLanes(boolean showBicycleLanes) {
        this.showBicycleLanes = showBicycleLanes;
    }

    public boolean isCurrentPositionShown() {
        return currentPositionShown;
    }

    public void setCurrentPositionShown(boolean currentPositionShown) {
        this.currentPositionShown = currentPositionShown;
    }

    public void setImportantPoisShown(boolean importantPoisShown) {
        this.importantPoisShown = importantPoisShown;
    }

    public void setHouseNumbersShown(boolean houseNumbersShown) {
        this.houseNumbersShown = houseNumbersShown;
    }

    /** Annotations can be tapped only from this zoom level up. */
    public float getMinimumZoomForTapping() {
        return minimumZoomForTapping;
    }

    public void setMinimumZoomForTapping(float minimumZoomForTapping) {
        this.minimumZoomForTapping = minimumZoomForTapping;
    }

    public SKMapInternationalizationSettings getMapInternationalizationSettings() {
        return mapInternationalizationSettings;
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
        this.mapInternationalizationSettings = settings;
    }
}
