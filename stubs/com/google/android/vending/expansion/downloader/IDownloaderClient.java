/*
 * Stand-in for the APK-expansion downloader's client callback
 * (com.google.android.vending.expansion.downloader.IDownloaderClient), implemented by the app's
 * progress/splash activities. State numbers are the downloader's: 5 = completed, 15 = failed,
 * unlicensed (the licence server refused), see impl.b.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
