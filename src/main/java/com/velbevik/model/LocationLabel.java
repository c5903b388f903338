package com.velbevik.model;

import android.text.Spanned;

/**
 * Point carrying a plain and a styled text.
 */
public final class LocationLabel extends PoiMarker {
  /**
   * Both texts start null; nothing here keeps them in step.
   */
  public Spanned richText;
  public String plainText;
  /** Balloon title, picture and the id of the map annotation of the point (cruise stops). */
  public String title;
  public String pictureUrl;
  public int annotationId;

  public LocationLabel(double latitude, double longitude) {
    super(latitude, longitude);
  }
}
