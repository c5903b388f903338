package com.velbevik.view.fragment.browse;

/**
 * Runs after the subject options changed: re-checks off the main thread whether the filters hide
 * places and recolours the search text (the work is BrowseUtils$1's).
 */
final class SubjectOptionsReloadTask {

    private final BaseBrowserListFragment fragment;

    SubjectOptionsReloadTask(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    final void execute() {
        new BrowseUtils$1(fragment).execute();
    }
}
