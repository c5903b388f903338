/*
 * Loads a cursor together with a value of type T in the background and gives both to the UI as one
 * LoaderResult, owning the cursor's lifetime until it is replaced. Every delivery goes through
 * deliverLoadedResult, which caches the newest result, hands it on only while the loader is
 * started, and releases the result it replaces. onStartLoading re-delivers the cache and reloads
 * when needed. Cancelled results close their own cursor in onCanceled, and onReset stops the load
 * and releases the cache, so a cursor is closed on replacement, cancellation or reset. Subclasses
 * supply loadInBackground.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.velbevik.tools.AppUtils;

public abstract class AsyncCursorResultLoader<T> extends AsyncTaskLoader<AsyncCursorResultLoader.LoaderResult<T>> {

    public AsyncCursorResultLoader(Context context) {
        super(context);
    }

    /**
     * Latest result delivered or waiting in the cache; null before the first load and again after
     * reset. The loader owns its cursor until a newer result or a reset releases it.
     */
    private LoaderResult<T> result;

    @Override
    /* Runs on the UI thread */
    public void deliverResult(LoaderResult<T> result) {
        // Results from the background load and re-deliveries from onStartLoading share this one
        // path, so the caching and release rules hold for both.
        deliverLoadedResult(result);
    }

    /* Runs on the UI thread */
    private void deliverLoadedResult(LoaderResult<T> result) {
        // A result arriving after reset is released at once and never cached.
        if (isReset()) {
            // An async query came in while the loader is stopped
            result.release();
            return;
        }
        LoaderResult<T> oldResult = this.result;
        // The new result is cached even while stopped, so onStartLoading can deliver it later.
        this.result = result;

        if (isStarted()) {
            super.deliverResult(result);
        }

        // The previous result is released only after the new one is delivered, and never when it
        // is the same object, so clients don't see a closed cursor.
        if (oldResult != null && oldResult != result) {
            oldResult.release();
        }
    }

    /**
     * Delivers the cached result, if any, and starts a load when no result is
     * available or the content has changed.
     */
    @Override
    /* Runs on the UI thread */
    protected void onStartLoading() {
        if (result != null) {
            // Passing the cached object again does not close its cursor, because
            // deliverLoadedResult skips the release when the old and new results are the same
            // object.
            deliverLoadedResult(result);
        }
        // A reload happens on a content change or when nothing is cached; a cached result alone
        // does not reload.
        if (takeContentChanged() || result == null) {
            // If the data has changed since the last time it was
            // loaded or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    /* Runs on the UI thread */
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A result from a cancelled load is never cached, so its cursor is closed here.
     */
    @Override
    /* Runs on the UI thread */
    public void onCanceled(LoaderResult<T> result) {
        super.onCanceled(result);
        // Close the Cursor
        if (result != null && result.cursor != null && !result.cursor.isClosed())
            result.cursor.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Release old data
        if (result != null)
            result.release();
        // With the reference cleared, a later onStartLoading finds no cache and starts a fresh
        // load instead of delivering a closed cursor.
        result = null;
    }

    /**
     * Pairs a cursor with extra data of type T; both fields are public and can be replaced.
     * release calls AppUtils.closeCursor on the cursor and drops the data, so a result must not be
     * read after it is released.
     */
    public static final class LoaderResult<T> {
        public Cursor cursor;
        public T data;

        public LoaderResult(Cursor cursor, T data) {
            this.cursor = cursor;
            this.data = data;
        }

        /**
         * Releases any resources held by this result object. You <em>must</em> call this when you are done with the result object.
         */
        public final void release() {
            AppUtils.closeCursor(cursor);
            data = null;
        }
        
        /**
         * A null cursor counts as 0 rows.
         */
        public final int getCount() {
            if (cursor == null) {
                return 0;
            } else {
                return cursor.getCount();
            }
        }
    }
}
