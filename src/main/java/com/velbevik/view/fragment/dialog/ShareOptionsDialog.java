/*
 * Shows a three-item share list (Email, Message, Add to calendar). ShareOptionClickListener passes
 * the tapped index to the hosting activity, or else the parent fragment, if it implements
 * OptionChosenListener, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lybianspider.guide.libya.R;

public class ShareOptionsDialog extends AlertDialogFragment {

	public interface OptionChosenListener {
		public void onOptionChosen(int optionIndex);
	}
	
	public static void showOptions(FragmentManager fm, int resShareMessage) {
		
		dismissByTag(fm, ShareOptionsDialog.class.toString());

		ShareOptionsDialog dial = new ShareOptionsDialog();
		Bundle args = new Bundle();
		args.putInt("facebook-session", -111);
		args.putInt("mess", resShareMessage);
		dial.setArguments(args);

		dial.show(fm, ShareOptionsDialog.class.toString());
	}
	
	@Override
	protected final AlertDialog buildDialog() {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
		
		// The order of these items fixes the index that onOptionChosen receives: 0 for Email, 1
		// for Message and 2 for Add to calendar.
		final CharSequence [] libItem = new CharSequence[3]; 			

		libItem[0] = getString(R.string.Email);
		libItem[1] = getString(R.string.Message);
		libItem[2] = getString(R.string.Add_to_calendar);

		builder.setItems(libItem, new ShareOptionClickListener(this));
		AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new ShareOptionsShowListener(this, dialog));
		
		return dialog;
	}

}
