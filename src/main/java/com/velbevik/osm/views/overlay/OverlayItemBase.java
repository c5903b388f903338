/*
 * Joins one point (the T object, also handed to the base as its point) to the base item's drawing.
 * The base's a(point) hook is answered by getDrawable, and the draw override adds a text label
 * once the base returns true. hitTest reuses the same drawable's bounds for ListOverlay's touch
 * lookup. equals and hashCode let ListOverlay's contains and remove match two wrappers of equal
 * points.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;

/**
 * Base of the app's map items: one item at a point (the item itself, usually an AirportPoint),
 * drawn with the drawable getDrawable gives for it and, when getLabel is not empty, a label
 * centred on that drawable.
 */
public class OverlayItemBase<T> extends org.mapsforge.android.maps.c.f {

    /** The point this item shows (the same object as geoPoint). */
    protected T item;

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect labelBounds = new Rect();

    public OverlayItemBase(final T point) {
        // The point must also be an a_2, or this cast throws ClassCastException during
        // construction.
        super((a_2) point);
        this.item = point;
        // The label style is fixed here; only the size changes per draw, through getTextSize.
        labelPaint.setFakeBoldText(true);
        labelPaint.setColor(Color.WHITE);
    }

    public T getItem() {
        return item;
    }

    @Override
    public Drawable a(final a_2 point) {
        return getDrawable(point);
    }

    /** The drawable shown at the point; null draws nothing. */
    public Drawable getDrawable(final a_2 point) {
        return null;
    }

    /** Size of the label text in pixels. */
    public float getTextSize() {
        return 20;
    }

    /** The label drawn over the marker; null or empty draws none. */
    public String getLabel() {
        return null;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isHighlighted() {
        return false;
    }

    @Override
    public boolean a(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
            final org.mapsforge.a.a.c canvasPosition) {
        // Read once, so all the checks and positions below use the same point.
        final a_2 point = geoPoint;
        if (point == null) {
            return false;
        }
        final Drawable drawable = a(point);
        // The drawable is fetched before the base draws. If the base reports nothing drawn, or
        // there is no drawable, no label is added and false is returned.
        if (!super.a(boundingBox, zoomLevel, canvas, canvasPosition) || drawable == null) {
            return false;
        }
        final String label = getLabel();
        if (label != null && label.length() > 0) {
            labelPaint.setTextSize(getTextSize());
            labelPaint.getTextBounds(label, 0, label.length(), labelBounds);
            final Rect bounds = drawable.getBounds();
            final int x = (int) (org.mapsforge.a.b.b.g(point.getLongitude(), zoomLevel) - canvasPosition.a);
            final int y = (int) (org.mapsforge.a.b.b.a(point.getLatitude(), zoomLevel) - canvasPosition.b);
            // Centres the text on the drawable's bounds. With bounds centred at (0, -20) and text
            // 30 wide and 12 high, the text starts 15 left of the point and its baseline sits 14
            // above it.
            canvas.drawText(label, x + bounds.centerX() - labelBounds.width() / 2f,
                    y + bounds.centerY() + labelBounds.height() / 2f, labelPaint);
        }
        return true;
    }

    /** Whether the screen point (x, y), in map pixels at the zoom level, lies on the item's drawable. */
    public boolean hitTest(final double x, final double y, final byte zoomLevel) {
        final a_2 point = geoPoint;
        if (point == null) {
            return false;
        }
        final Drawable drawable = a(point);
        if (drawable == null) {
            return false;
        }
        final double px = org.mapsforge.a.b.b.g(point.getLongitude(), zoomLevel);
        final double py = org.mapsforge.a.b.b.a(point.getLatitude(), zoomLevel);
        final Rect bounds = drawable.getBounds();
        // Bounds are offsets from the point, edges included: bounds (-10, -20, 10, 0) catch
        // touches up to 10 to either side and 20 above.
        return x >= px + bounds.left && x <= px + bounds.right && y >= py + bounds.top && y <= py + bounds.bottom;
    }

    /** Two items are equal when they show the same point (see the point's equals). */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // An item whose point is null equals only itself.
        if (!(o instanceof OverlayItemBase) || item == null) {
            return false;
        }
        return item.equals(((OverlayItemBase<?>) o).item);
    }

    @Override
    public int hashCode() {
        // All items whose points share a class hash alike; equals then tells them apart.
        return item != null ? item.getClass().hashCode() : 0;
    }
}
