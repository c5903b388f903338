/*
 * Variant of EditTextAutoCompleteTVMtrip that differs only in the layout it inflates. The base
 * class calls getLayout() while constructing, so this override chooses the bottom layout before
 * any child view is looked up by id.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;

public class EditTextAutoCompleteBottomTVMtrip extends EditTextAutoCompleteTVMtrip {

    public EditTextAutoCompleteBottomTVMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextAutoCompleteBottomTVMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.edit_field_auto_complete_bottom_mtrip;
    }

}
