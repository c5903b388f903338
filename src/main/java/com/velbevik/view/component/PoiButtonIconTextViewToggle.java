/*
 * Toggle button with fixed on/off backgrounds and text colors and an uppercased label, shown as a
 * flat pressed-state color while disabled. Both setChecked and setEnabled reapply the disabled
 * look, so toggling a disabled button keeps it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class PoiButtonIconTextViewToggle extends IconTextViewToggle {

	public PoiButtonIconTextViewToggle(Context context) {
		super(context);
	}

	public PoiButtonIconTextViewToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void init(Context context) {
		super.init(context);
		// Resource colors and drawables are not looked up in the layout preview.
		if (!isInEditMode()){
			setBkgOn(R.drawable._dialog_button_validation_bkg);
			setBkgOff(R.drawable._dialog_button_cancel_bkg_no_border);
			setInstructionTextColorOn(AppUtils.getColor(getContext(), R.color.white));
			setInstructionTextColorOff(AppUtils.getColor(getContext(), R.color.darkGreyColor));
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.icon_text_view_toggle;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// This runs after the superclass has applied the checked background, so a disabled button
		// overrides it.
		if (!this.isEnabled()) {
			this.setBackgroundResource(0);
			this.setBackgroundColor(AppUtils.getColor(getContext(), R.color.MainBackGroundcolor_pressed));
		}
	}
	
	@Override
	public final void setTextAndIcons(String text, String iconOn, String iconOff) {
		// The label is uppercased with the default locale; a null text throws a
		// NullPointerException here.
		super.setTextAndIcons(text.toUpperCase(Locale.getDefault()), iconOn, iconOff);

	}
	

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(enabled){
			// A value of -1 marks an unset background; once both are set, re-enabling restores the
			// one matching the checked state.
			if (this.bkgOn!=-1 && this.bkgOff!=-1){
				int res = checked?bkgOn: bkgOff; 
		        setBackgroundResource(res);
             }
		}else{
			this.setBackgroundResource(0);
			this.setBackgroundColor(AppUtils.getColor(getContext(), R.color.MainBackGroundcolor_pressed));
		}
	}

}
