/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKPolyline (the SDK is not served).
 * Written from the app's callers: a line drawn over the map, with an identifier, its nodes, line and
 * outline sizes, a dashed outline (solid and skipped pixels) and RGBA colours as floats 0..1.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKPolyline {

    private int identifier;

    private List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();

    private int lineSize;

    private int outlineSize;

    private int outlineDottedPixelsSolid;

    private int outlineDottedPixelsSkip;

    private float[] color;

    private float[] outlineColor;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public List<SKCoordinate> getNodes() {
        return nodes;
    }

    /** Keeps a copy, so the caller may go on changing its own list. */
    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = new ArrayList<SKCoordinate>(nodes);
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public int getOutlineDottedPixelsSolid() {
        return outlineDottedPixelsSolid;
    }

    public void setOutlineDottedPixelsSolid(int outlineDottedPixelsSolid) {
        this.outlineDottedPixelsSolid = outlineDottedPixelsSolid;
    }

    public int getOutlineDottedPixelsSkip() {
        return outlineDottedPixelsSkip;
    }

    public void setOutlineDottedPixelsSkip(int outlineDottedPixelsSkip) {
        this.outlineDottedPixelsSkip = outlineDottedPixelsSkip;
    }

    public float[] getColor() {
        return color;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public float[] getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }
}
