/*
 * Static aliases of generated R.styleable values, grouped under the nested Styleable class.
 * Nothing here is computed, so each constant equals its R counterpart.
 */
package com.app.ui.resources;

import com.lybianspider.guide.libya.R;

/**
 * Styleables of the app's own custom views, read through obtainStyledAttributes. The arrays are
 * the ones aapt builds from res/values/attrs.xml, so the indices the views read match attrs.xml.
 */
public final class StyledAttributes {

    private StyledAttributes() {
    }

    /**
     * The int[] fields are passed to obtainStyledAttributes. Each int field is an index into the
     * TypedArray built from the array it is named after.
     */
    public static final class Styleable {

        private Styleable() {
        }

        /** EditTextMtrip and EditTextAutoCompleteTVMtrip. */
        public static final int[] EditTextMtrip = R.styleable.EditTextMtrip;
        /**
         * Attributes of the android namespace are held under names without the android_ prefix;
         * for example, EditTextMtrip_textSize stands for
         * R.styleable.EditTextMtrip_android_textSize.
         */
        public static final int EditTextMtrip_textSize = R.styleable.EditTextMtrip_android_textSize;
        public static final int EditTextMtrip_textColor = R.styleable.EditTextMtrip_android_textColor;
        public static final int EditTextMtrip_gravity = R.styleable.EditTextMtrip_android_gravity;
        public static final int EditTextMtrip_hint = R.styleable.EditTextMtrip_android_hint;
        public static final int EditTextMtrip_lines = R.styleable.EditTextMtrip_android_lines;
        public static final int EditTextMtrip_minLines = R.styleable.EditTextMtrip_android_minLines;
        public static final int EditTextMtrip_maxLength = R.styleable.EditTextMtrip_android_maxLength;
        public static final int EditTextMtrip_inputType = R.styleable.EditTextMtrip_android_inputType;
        public static final int EditTextMtrip_imeOptions = R.styleable.EditTextMtrip_android_imeOptions;
        /**
         * An attribute of the app's own namespace, unlike the framework attributes above.
         */
        public static final int EditTextMtrip_showSeparator = R.styleable.EditTextMtrip_showSeparator;

        /** ExpandableTextView: the collapsed trim length. */
        public static final int[] ExpandableTextView = R.styleable.ExpandableTextView;
        public static final int ExpandableTextView_trimLength = R.styleable.ExpandableTextView_trimLength;
    }
}
