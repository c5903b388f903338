/*
 * Static aliases of the generated R.styleable values for WaitingButton. The private constructors
 * keep both classes from being instantiated.
 */
package com.library.res.attrs;

import com.lybianspider.guide.libya.R;

/**
 * Styleables of the shared view library (police.WaitingButton), taken from the arrays aapt builds
 * from res/values/attrs.xml so the indices match.
 */
public final class LibraryResources {

    private LibraryResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** WaitingButton: index 0 is the id of the button the progress bar stands in for. */
        public static final int[] WaitingButton = R.styleable.WaitingButton;
        /**
         * Index into the TypedArray obtained with the WaitingButton array.
         */
        public static final int WaitingButton_buttonId = R.styleable.WaitingButton_buttonId;
    }
}
