/*
 * Shows a full-screen dialog that hosts a LoginSelectionFragment and passes its selection outward.
 * show dismisses any dialog found under the same tag, packs the mode and session values into
 * arguments and shows the new dialog. onViewCreated adds the child fragment with those same
 * arguments, but only on a first creation. onSelectionMade forwards the result to the parent
 * fragment, or else to the activity, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class LoginSelectionDialog extends DialogResultHelper implements LoginSelectionFragment.OnSelectionListener {

	//**********************************************************************************************
	// Statics

	public static void show(final FragmentManager manager, final int mode, final int facebookSession) {

		// The tag here matches the one used by show below, so a dialog left from an earlier call
		// is found and dismissed before the new one appears.
		DialogResultHelper.dismissByTag(manager, LoginSelectionDialog.class.toString());

		final LoginSelectionDialog dialog = new LoginSelectionDialog();
		dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		final Bundle extras = new Bundle();
		// These keys must match the ones LoginSelectionFragment.onCreate reads, because this
		// bundle is handed to the child unchanged.
		extras.putInt("MODE_KEY", mode);
        extras.putInt("facebook-session", facebookSession);
		dialog.setArguments(extras);

		dialog.show(manager, LoginSelectionDialog.class.toString());
	}


	//**********************************************************************************************
	// Life cycle


	@Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.login_selection_dialog, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// A restored dialog already has its child restored by the child fragment manager.
		if (savedInstanceState != null) {
			return;
		}

		final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		final LoginSelectionFragment fragment = new LoginSelectionFragment();
		// The child receives the dialog's own arguments bundle, so it sees the mode and session
		// values set in show.
		fragment.setArguments(getArguments());
		fragmentTransaction.add(R.id.fragment_container, fragment);
		fragmentTransaction.commit();
	}

	//**********************************************************************************************
	// Pass-through


	@Override
	public final void onSelectionMade(final int mode, final int metropass) {

		// The parent fragment is tried before the activity. If neither implements the listener,
		// the selection is dropped, but the dialog is still dismissed.
		if (getParentFragment() instanceof LoginSelectionFragment.OnSelectionListener) {
			((LoginSelectionFragment.OnSelectionListener) getParentFragment()).onSelectionMade(mode
                                                                                    ,metropass);
		} else if (getActivity() instanceof LoginSelectionFragment.OnSelectionListener) {
			((LoginSelectionFragment.OnSelectionListener) getActivity()).onSelectionMade(mode
                                                                                    ,metropass);
		}

		dismiss();
	}
}
