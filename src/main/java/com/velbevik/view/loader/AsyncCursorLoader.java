/*
 * deliverResult stores and delivers the new result before closing the old one, so a client is
 * never handed a closed cursor. Stopping cancels a load in flight but keeps the cached result.
 * Reset closes it.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader of one result (usually a Cursor) made by loadInBackground. The last result is kept and
 * delivered again on restart; a replaced, cancelled or reset Cursor result is closed once no
 * client sees it any more.
 */
public abstract class AsyncCursorLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        // A result arriving after reset is closed at once, never cached.
        if (isReset()) {
            release(data);
            return;
        }
        T old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The same object delivered twice is not closed.
        if (old != null && old != data) {
            release(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // Loads again when the content changed while stopped or when nothing is cached yet.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        // A cancelled result is closed unless it is the cached one a client may still hold.
        if (data != result) {
            release(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // The cached result is closed and cleared, so the next start loads from scratch.
        release(result);
        result = null;
    }

    private static void release(Object data) {
        // Non-Cursor results are left alone, and an already closed cursor is skipped.
        if (data instanceof Cursor && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }
}
