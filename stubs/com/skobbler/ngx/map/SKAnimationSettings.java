/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKAnimationSettings (the SDK is not
 * served). Written from the app's callers, which only ask for no animation. The stand-in draws no
 * animation either way.
 */
package com.skobbler.ngx.map;

public class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
