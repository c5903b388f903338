/*
 * Stand-in for the APK-expansion downloader's helper class
 * (com.google.android.vending.expansion.downloader.Helpers): the app uses only its shared random
 * source (for notification ids).
 */
package com.google.android.vending.expansion.downloader;

import java.util.Random;

public class Helpers {
    public static Random sRandom = new Random(System.currentTimeMillis());
}
