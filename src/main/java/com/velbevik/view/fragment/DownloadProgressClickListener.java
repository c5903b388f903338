/*
 * Passes every click to the static DownloadProgressViewFragment.onProgressClick with the fragment
 * captured at construction; which view was clicked is not used.
 */
package com.velbevik.view.fragment;

import android.view.View;

/**
 * A tap on the download progress circle opens the download dialog (onProgressClick).
 */
final class DownloadProgressClickListener implements View.OnClickListener {

    private final DownloadProgressViewFragment fragment;

    public DownloadProgressClickListener(DownloadProgressViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DownloadProgressViewFragment.onProgressClick(fragment);
    }
}
