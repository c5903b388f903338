/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.packages.SKPackageManager (the SDK is not
 * served). Written from the app's callers. Nothing is downloaded, so it starts with no installed
 * offline package; it keeps the list in memory and deleting removes a package by name.
 */
package com.skobbler.ngx.packages;

import java.util.ArrayList;
import java.util.List;

public class SKPackageManager {

    private static SKPackageManager instance;

    private final List<SKPackage> installedPackages = new ArrayList<SKPackage>();

    public static synchronized SKPackageManager getInstance() {
        if (instance == null) {
            instance = new SKPackageManager();
        }
        return instance;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        // Always empty, as nothing here adds a package; the SDK lists the offline packages
        // installed on the device.
        return installedPackages.toArray(new SKPackage[installedPackages.size()]);
    }


    /** Returns whether a package of that name was installed and is now removed. */
    public synchronized boolean deleteOfflinePackage(String packageName) {
        for (int i = 0; i < installedPackages.size(); i++) {
            if (installedPackages.get(i).getName().equals(packageName)) {
                installedPackages.remove(i);
                return true;
            }
        }
        return false;
    }
}
