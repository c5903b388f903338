/*
 * Full-screen contact and help dialog. show first targets any dialog with this class-name tag and
 * then displays a new one. In the view, the close icon dismisses the dialog and the call button
 * dials the emergency number; both work through small listener classes that keep a reference to
 * this fragment.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class ContactHelpFragment extends DialogResultHelper {

	public static void show(FragmentManager fragmentManager) {
		dismissByTag(fragmentManager, ContactHelpFragment.class.toString());

		ContactHelpFragment fragment = new ContactHelpFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		fragment.setArguments(args);

		fragment.show(fragmentManager, ContactHelpFragment.class.toString());
	}

	public ContactHelpFragment() {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The screen view is logged once the host activity exists.
		Analytics.logActivityView("Contact-Help");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the dialog adds the returned view itself.
		View rootView = inflater.inflate(R.layout.contact_help_dialog, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.closeIcon).setOnClickListener(new CloseClickListener(this));
		view.findViewById(R.id.callBtn).setOnClickListener(new CallClickListener(this));
	}

}
