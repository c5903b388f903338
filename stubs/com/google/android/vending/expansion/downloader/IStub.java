/*
 * Stand-in for the APK-expansion downloader's client stub
 * (com.google.android.vending.expansion.downloader.IStub). The app only keeps a field of this type;
 * it has no members.
 */
package com.google.android.vending.expansion.downloader;

public interface IStub {
}
