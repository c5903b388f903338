/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.packages.SKPackage (the SDK is not
 * served). Written from the app's callers: an installed offline map package, known by its name.
 */
package com.skobbler.ngx.packages;

public class SKPackage {

    private final String name;

    public SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
