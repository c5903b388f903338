/*
 * Answers OverlayItemBase's getTextSize and getLabel from the two abstract methods, so subclasses
 * supply only the text and its size while OverlayItemBase draws the label over the marker.
 */
package com.velbevik.osm.views.overlay;

/**
 * An item whose marker carries a text (getMarkerText) of the given size.
 */
public abstract class LabeledItemOverlay<T> extends BasicItemOverlay<T> {

    public LabeledItemOverlay(final T point) {
        super(point);
    }

    public abstract float getMarkerTextSize();

    public abstract String getMarkerText();

    @Override
    public float getTextSize() {
        return getMarkerTextSize();
    }

    @Override
    public String getLabel() {
        return getMarkerText();
    }
}
