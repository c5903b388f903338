/*
 * Text view that sets a FontProvider typeface when built and shows a dash for empty text in the
 * layout editor preview.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class TextViewOpenSansSemiBold extends AppCompatTextView {
    public TextViewOpenSansSemiBold(Context context) {
        super(context);
        applyTypeface();
    }

    public TextViewOpenSansSemiBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TextViewOpenSansSemiBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /**
     * Every constructor calls this after super; it does nothing in the editor preview, where
     * isInEditMode is true, so the preview keeps the default typeface.
     */
    private void applyTypeface() {
        if (!isInEditMode()) {
            setTypeface(FontProvider.getThirdArabicFont(getContext()));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // In the preview an empty value shows as "-" so the view still has visible content; at
        // runtime text passes through unchanged.
        if (isInEditMode() && CommonUtils.isEmpty(text)) super.setText("-", type);
        else super.setText(text, type);
    }
}
