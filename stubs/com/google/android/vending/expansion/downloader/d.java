/*
 * Stand-in for an obfuscated class of the APK-expansion downloader
 * (com.google.android.vending.expansion.downloader.d): the app uses only its static random source
 * field a, the same one as Helpers.sRandom.
 */
package com.google.android.vending.expansion.downloader;

import java.util.Random;

public class d {
    public static final Random a = Helpers.sRandom;
}
