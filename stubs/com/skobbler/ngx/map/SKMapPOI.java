/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapPOI (the SDK is not served).
 * Written from the app's callers, which only name it as a map-listener parameter: a point of interest of the map data that was tapped.
 * The stand-in map has no such objects, so it never hands one out.
 */
package com.skobbler.ngx.map;

public class SKMapPOI {
}
