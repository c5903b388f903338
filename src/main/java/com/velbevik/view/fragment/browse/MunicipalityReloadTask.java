/*
 * Keeps a fragment and the picked municipality until execute is called, which starts a new
 * CategoryRefreshTask with both on every call, so one instance can be run more than once.
 */
package com.velbevik.view.fragment.browse;

/**
 * Runs after a city was picked: refreshes the category selection and the filter flags off the
 * main thread, then the sort and display buttons (the work is CategoryRefreshTask's).
 */
final class MunicipalityReloadTask {

    private final BaseBrowserListFragment fragment;
    private final String municipality;

    MunicipalityReloadTask(BaseBrowserListFragment fragment, String municipality) {
        this.fragment = fragment;
        this.municipality = municipality;
    }

    final void execute() {
        new CategoryRefreshTask(fragment, municipality).execute();
    }
}
