/*
 * Adds no behaviour to TextInputLayout. Its three constructors hand their arguments to the
 * matching super constructors, and layout inflation uses the two-argument one.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text input layout (floating hint over an EditText), used by the EditTextMtrip field
 * layouts. It sits in the design library's package, as the layouts name it there.
 */
public class TextInputLayoutM extends TextInputLayout {

    public TextInputLayoutM(Context context) {
        super(context);
    }

    public TextInputLayoutM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayoutM(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
