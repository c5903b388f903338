/*
 * Shows a full-screen dialog with a title and a child ArticleSearchFragment, which gets the title,
 * data key, mode and two flags passed to open. The on-screen back button and the system back key
 * both first ask that child, through DialogActionListener.onAccept, whether it handled the action,
 * and the dialog closes only when it did not. The child is created in onActivityCreated and found
 * again by its class-name tag, so one the manager has restored is reused.
 */
package com.velbevik.view.fragment.article;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/** 
 * A full-screen dialog hosting the article search list
 */
public class GuideInfoDialog extends DialogResultHelper {


	public static void open(FragmentManager fm, String title,
			String dataKey, boolean displayBackToMoreButton, int mode, boolean isBaseOnCity) {
		dismissByTag(fm, GuideInfoDialog.class.toString());

		GuideInfoDialog dialog = new GuideInfoDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle bundle = new Bundle();
		bundle.putString("title_key", title);
		bundle.putString("KY_DATA", dataKey);
		bundle.putInt("MODE_KEY", mode);
		bundle.putBoolean("KEY_BACK_TO_MORE", displayBackToMoreButton);
		bundle.putBoolean("KEY_FILTER_BY_CITY", isBaseOnCity);
		dialog.setArguments(bundle);

		dialog.show(fm, GuideInfoDialog.class.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A Dialog subclass lets the system back key go through the child's onAccept before the
		// default cancel.
		final Dialog d = new Dialog(getActivity(), getTheme()) {
			@Override
			public final void onBackPressed() {
				Fragment f = getChildFragmentManager().findFragmentByTag(ArticleSearchFragment.class.toString());
				// When onAccept returns true the child has handled back itself, so the dialog
				// stays open.
				if (f != null && f instanceof BaseMtripFragment.DialogActionListener &&
						((BaseMtripFragment.DialogActionListener)f).onAccept())
					return;
				super.onBackPressed();
			}
		};
		d.setCancelable(true);
		// requestFeature has to run before the window gets its content, which is why it happens
		// here while the dialog is built and not in the view callbacks.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Color 0 is fully transparent, so only the inflated layout is drawn.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.setCanceledOnTouchOutside(true);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_general_info_panel_list_activity_guide_activity, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView)view.findViewById(R.id.titleDescription)).setText(getArguments().getString("title_key"));
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Same check as onBackPressed, so the title-bar button and the hardware back key
				// behave alike.
				Fragment f = getChildFragmentManager().findFragmentByTag(ArticleSearchFragment.class.toString());
				if (f != null && f instanceof BaseMtripFragment.DialogActionListener &&
						((BaseMtripFragment.DialogActionListener)f).onAccept())
					return;
				dismiss();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag(ArticleSearchFragment.class.toString());
		// A child restored by the manager already exists under this tag, and creating another
		// would stack two lists in the container.
		if (f==null) {
			f = new ArticleSearchFragment();
			final FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.search_article_container, f,
					ArticleSearchFragment.class.toString());
			ft.commit();
			// The arguments still reach the child even though they are set after commit, because
			// commit only schedules the transaction to run later on the main thread.
			f.setArguments(getArguments());
		}
	}
}
