/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapViewStyle (the SDK is not
 * served). Written from the app's callers: a map style given by its resource folder and style file.
 */
package com.skobbler.ngx.map;

public class SKMapViewStyle {

    private final String resourceFolderPath;

    private final String styleFileName;

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
        this.resourceFolderPath = resourceFolderPath;
        this.styleFileName = styleFileName;
    }

    public String getResourceFolderPath() {
        return resourceFolderPath;
    }

    public String getStyleFileName() {
        return styleFileName;
    }
}
