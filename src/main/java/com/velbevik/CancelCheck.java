/*
 * A single yes-or-no question that long work polls between its steps.
 */
package com.velbevik;

/**
 * Asked by long work (HttpFetcher.fetch, downloads) whether to go on. By the project's convention
 * isCancelled() answers true while the work is running (see AutoSyncManadgerIntentService).
 */
public interface CancelCheck {

    boolean isCancelled();
}
