package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AppUtils;

/**
 * {@link DialogInterface.OnClickListener} used by the dialog of {@link ShareOptionsDialog}
 */
final class ShareOptionClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * The {@link ShareOptionsDialog} to which the click listener belongs
	 */
	private final ShareOptionsDialog dialog;

	/**
	 * CTOR
	 * @param dialog The {@link ShareOptionsDialog} to which the click listener belongs
	 */
	public ShareOptionClickListener(ShareOptionsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int item) {
		
		try {
			
			// The activity is asked before the parent fragment. When neither implements the
			// listener, the click only dismisses the dialog.
			if (this.dialog.getActivity() instanceof ShareOptionsDialog.OptionChosenListener) {
				
				((ShareOptionsDialog.OptionChosenListener)this.dialog.getActivity()).onOptionChosen(item);
			} else if (this.dialog.getParentFragment() instanceof ShareOptionsDialog.OptionChosenListener) {
				
				((ShareOptionsDialog.OptionChosenListener)this.dialog.getParentFragment()).onOptionChosen(item);
			}
			
			// Dismisses even when no listener got the choice. An exception from the listener skips
			// the dismiss and is only logged.
			this.dialog.dismiss();
		} catch (Exception e) {
			
			AppUtils.logException(e, false);
		}
	}
}
