/*
 * Lists the callbacks a loader can send about one image load, as default methods, so an
 * implementation overrides only the ones it needs.
 */
package com.velbevik.view.component;

/**
 * Told by the image loader how loading into an ImageViewWithCallBack went. The app's callbacks
 * use several names for the same two events, so the names fall back on one another and a
 * callback overrides the ones it uses: onImageLoaded / onLoadSuccess / onLoaded for success,
 * onImageFailed / onLoadFailed / onFailed for failure.
 */
public interface ImageCallback {

    /** The image is shown. */
    default void onImageLoaded() {
        // Overriding a name earlier in a chain cuts the chain there: a callback with its own
        // onLoadSuccess never reaches onLoaded.
        onLoadSuccess();
    }

    default void onLoadSuccess() {
        onLoaded();
    }

    default void onLoaded() {
    }

    /**
     * The image could not be loaded.
     *
     * @return true when the failure was handled here
     */
    default boolean onImageFailed() {
        return onLoadFailed();
    }

    default boolean onLoadFailed() {
        return onFailed();
    }

    default boolean onFailed() {
        // With nothing overridden, a failure reports false, meaning it was not handled.
        return false;
    }

    /** A load into the view begins. */
    default void onLoadStarted() {
    }

    /** Whether a failed load should be tried again. */
    default boolean shouldRetry() {
        return false;
    }
}
