/*
 * Holds the pager-page variant of the POI detail fragment. The outer class cannot be instantiated.
 * Its nested BasePoiFragment has two final entry points that let the hosting activity pass dialog
 * results on to the current page.
 */
package com.velbevik.view.fragment.guide.poi;

/**
 * The POI detail page as a screen's pager shows it (BaseBrowsePoiActivity). Outside a
 * PoiDetailHostFragment a page opens its dialogs on the activity's fragment manager, so the
 * activity gets their results and hands them back to the current page.
 */
public final class PoiScreen {

    private PoiScreen() {
    }

    public abstract static class BasePoiFragment extends com.velbevik.view.fragment.poi.BasePoiFragment {

        /**
         * A dialog result code the activity received for this page.
         */
        public final void performAction(int actionId) {
            // A result that arrives after the page has lost its activity is dropped and not
            // applied to a detached page.
            if (!isActivityUnavailable()) {
                onResult2(actionId, null, null);
            }
        }

        /**
         * A choice the activity received from the page's photo source dialog (0 gallery, 1
         * camera).
         */
        public final void selectItem(int position) {
            // Uses the same guard as performAction, and the position goes through unchanged.
            if (!isActivityUnavailable()) {
                onPhotoSourceSelected(position);
            }
        }
    }
}
