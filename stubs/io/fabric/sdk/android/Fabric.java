/*
 * Stand-in for the Fabric kit container (io.fabric.sdk.android.Fabric), which is not served.
 * with() only logs which kits the app asked for; no kit talks to a server.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only logs each kit, unlike Fabric, which starts the kits and returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d("Fabric", "kit started (log only): " + kit.getClass().getSimpleName());
        }
    }
}
