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

  public LocationLabel(double latitude, double longitude) {
    super(latitude, longitude);
  }
}
