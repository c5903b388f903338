package com.velbevik.view.fragment.poi;

/**
 * Marks a fragment that hosts POI detail pages as its children; dialogs a page opens then go to
 * the page's own child fragment manager, so their results come back to the page.
 */
public interface PoiDetailHostFragment {
}
