/*
 * Variant of EditTextMtrip that only changes the inflated layout. The override is used when the
 * base constructor inflates its children, so the bottom layout must keep the same view ids.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;

public class EditTextBottomMtrip extends EditTextMtrip {


    public EditTextBottomMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextBottomMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getLayout() {
        return R.layout.edit_field_bottom_mtrip;
    }

}
