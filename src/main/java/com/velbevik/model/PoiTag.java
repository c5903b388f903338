package com.velbevik.model;

/**
 * A tag of a POI, the element type of Poi.tags. Nothing reads its members yet.
 */
public final class PoiTag {
}
