/*
 * Holds the fragment until execute is called, which starts a fresh FilterCheckTask for it on every
 * call; the result reaches the fragment only through that task.
 */
package com.velbevik.view.fragment.browse;

/**
 * Runs after the subject options changed: re-checks off the main thread whether the filters hide
 * places and recolours the search text (the work is FilterCheckTask's).
 */
final class SubjectOptionsReloadTask {

    private final BaseBrowserListFragment fragment;

    SubjectOptionsReloadTask(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    final void execute() {
        new FilterCheckTask(fragment).execute();
    }
}
