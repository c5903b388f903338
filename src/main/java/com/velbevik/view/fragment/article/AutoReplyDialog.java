/*
 * Shows a dialog whose layout holds one AutoReplyPanelFragment and hands that panel the arguments
 * built in open: an int, the given text and a boolean flag. Before showing, open asks dismissByTag
 * to close any dialog under the same class-name tag, then shows the new one under that tag.
 */
package com.velbevik.view.fragment.article;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/** 
 * A dialog hosting the auto reply article panel
 */
public class AutoReplyDialog extends DialogResultHelper {

	public static void open(FragmentManager fm, String text) {
		dismissByTag(fm, AutoReplyDialog.class.toString());

		AutoReplyDialog dialog = new AutoReplyDialog();

		Bundle bundle = new Bundle();
		// AutoReplyPanelFragment.loadArticles reads the int and string back and passes them to
		// Article2.loadArticlesByCategory.
		bundle.putInt("AR_KEY", 41);
		bundle.putString("AR_KEY2", text);
		bundle.putBoolean("auto_repl_bl", true);
		dialog.setArguments(bundle);

		dialog.show(fm, AutoReplyDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ground_transportation_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The child fragment manager can restore the panel after recreation, so it is looked up by
		// tag first and only created when none is found.
		AutoReplyPanelFragment f = (AutoReplyPanelFragment)getChildFragmentManager().findFragmentByTag(AutoReplyPanelFragment.class.toString());

		if (f == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			f = new AutoReplyPanelFragment();
			// The panel shares this dialog's own arguments bundle, which is where it finds the
			// keys written in open.
			f.setArguments(getArguments());
			ft.add(R.id.fragment_container, f, AutoReplyPanelFragment.class.toString());
			ft.commit();
		}
	}
}
