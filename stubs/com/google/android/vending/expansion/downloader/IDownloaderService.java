/*
 * Stand-in for the APK-expansion downloader's service handle
 * (com.google.android.vending.expansion.downloader.IDownloaderService). The app only keeps a field
 * of this type; no licensed expansion download is ever started, so it has no members.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderService {
}
