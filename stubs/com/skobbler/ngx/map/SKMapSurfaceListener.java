/*
 * Stand-in for the Skobbler SKMaps SDK listener com.skobbler.ngx.map.SKMapSurfaceListener (the SDK is
 * not served). Written from the app's implementations (its map fragments): the map-view events.
 * The stand-in map view calls onSurfaceCreated, the region, tap, press, pan and annotation events;
 * the others name engine events the stand-in never has.
 */
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {

    void onActionPan();

    void onActionZoom();

    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onScreenshotReady(Bitmap screenshot);

    void onMapRegionChanged(SKCoordinateRegion mapRegion);

    void onMapRegionChangeStarted(SKCoordinateRegion mapRegion);

    void onMapRegionChangeEnded(SKCoordinateRegion mapRegion);

    void onDoubleTap(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onRotateMap();

    void onLongPress(SKScreenPoint point);

    void onInternetConnectionNeeded();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onMapPOISelected(SKMapPOI mapPOI);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int i);

    void onGLInitializationError(String messsage);

    void onPOIClusterSelected(SKPOICluster poiCluster);
}
