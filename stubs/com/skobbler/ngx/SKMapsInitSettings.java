/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.SKMapsInitSettings (the SDK is not
 * served). Written from the app's callers: it only records the initialisation settings it is given.
 */
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.navigation.SKAdvisorSettings;

public class SKMapsInitSettings {

    private String mapResourcesPath;

    private SKMapViewStyle currentMapViewStyle;

    private SKAdvisorSettings advisorSettings = new SKAdvisorSettings();

    private String preinstalledMapsPath;

    private int connectivityMode;

    private String mapDetailLevel;

    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle currentMapViewStyle) {
        this.mapResourcesPath = mapResourcesPath;
        this.currentMapViewStyle = currentMapViewStyle;
    }

    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    public SKMapViewStyle getCurrentMapViewStyle() {
        return currentMapViewStyle;
    }

    public SKAdvisorSettings getAdvisorSettings() {
        return advisorSettings;
    }

    public void setAdvisorSettings(SKAdvisorSettings advisorSettings) {
        this.advisorSettings = advisorSettings;
    }

    public String getPreinstalledMapsPath() {
        return preinstalledMapsPath;
    }

    public void setPreinstalledMapsPath(String preinstalledMapsPath) {
        this.preinstalledMapsPath = preinstalledMapsPath;
    }

    public int getConnectivityMode() {
        return connectivityMode;
    }

    public void setConnectivityMode(int connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    public String getMapDetailLevel() {
        return mapDetailLevel;
    }

    public void setMapDetailLevel(String mapDetailLevel) {
        this.mapDetailLevel = mapDetailLevel;
    }
}
