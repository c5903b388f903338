/*
 * Wraps AsyncTask so that subclasses override plain no-argument methods. The framework's varargs
 * doInBackground calls doInBackground(), which defaults to runInBackground. onPostExecute forwards
 * the result to onResult on the UI thread.
 */
package com.velbevik.view.component;

import android.os.AsyncTask;

/**
 * Background task with a parameter type and a result type. The work goes in doInBackground() (or
 * runInBackground()), the result comes back on the UI thread in onPostExecute (which hands it on
 * to onResult). start and execute both run it.
 */
public abstract class AsyncTaskBase<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    @SafeVarargs
    protected final Result doInBackground(Params... params) {
        // The params given to start or execute are not passed on to the work methods.
        return doInBackground();
    }

    /**
     * The work of the task, on a background thread; by default runInBackground.
     */
    protected Result doInBackground() {
        return runInBackground();
    }

    /**
     * The work of the task when doInBackground() is not overridden.
     */
    protected Result runInBackground() {
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
    }

    /**
     * Receives the result on the UI thread.
     */
    protected void onResult(Result result) {
    }

    /**
     * Runs the task; the same as execute.
     */
    @SafeVarargs
    public final AsyncTaskBase<Params, Result> start(Params... params) {
        // AsyncTask allows one execution per instance, so a second start throws
        // IllegalStateException. Returning this lets calls be chained.
        execute(params);
        return this;
    }
}
