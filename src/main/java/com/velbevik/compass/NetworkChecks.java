/*
 * A holder that cannot be instantiated, for one nested callback interface; it has no state or
 * logic of its own.
 */
package com.velbevik.compass;

import com.facebook.FacebookException;

/**
 * Network-related checks and callbacks.
 */
public final class NetworkChecks {

    private NetworkChecks() {
    }

    /**
     * Outcome of a Facebook share started by BaseFacebookActivity.shareLink.
     */
    public interface FacebookCallback2 {
        void onSuccess(Object result);

        void onError(FacebookException error);

        void onCancel();
    }
}
