/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapCustomPOI (the SDK is not served).
 * Written from the app's callers, which only name it as a map-listener parameter: a custom point of interest that was tapped.
 * The stand-in map has no such objects, so it never hands one out.
 */
package com.skobbler.ngx.map;

public class SKMapCustomPOI {
}
