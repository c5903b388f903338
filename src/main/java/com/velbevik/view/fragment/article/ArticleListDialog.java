/*
 * Shows a full-screen dialog that hosts an ArticleListFragment as a child, handing it the caller's
 * title, category key, parent intent and mode. showArticleList dismisses any earlier instance
 * under the class-name tag and builds the argument bundle that both this dialog and the child
 * read. Back presses and the back button are first offered to the child through onAccept, and the
 * dialog closes only when the child returns false, so nested article levels are walked back one at
 * a time.
 */
package com.velbevik.view.fragment.article;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class ArticleListDialog extends DialogResultHelper {

	public static void showArticleList(FragmentManager fm, String parentTitle, String categoryPk, Intent intent, int mode) {
		// Uses the same tag that is passed to show below, so a list dialog shown earlier is
		// dismissed before the new one is added.
		dismissByTag(fm, ArticleListDialog.class.toString());

		ArticleListDialog dialogFragment = new ArticleListDialog();
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putString("title_key", parentTitle);
		// The category key travels under "facebook-session"; ArticleListFragment reads that same
		// key in onViewCreated, so both sides must change together.
		args.putString("facebook-session", categoryPk);
		args.putInt("MODE_KEY", mode);
		args.putParcelable("KY_PARENT_INTENT", intent);
		dialogFragment.setArguments(args);
		dialogFragment.show(fm, ArticleListDialog.class.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The back key is intercepted on the Dialog itself because a showing dialog window
		// receives it before the activity does.
		Dialog result = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				Fragment f = getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
				// A true result means the child stepped back one level, so the dialog stays open;
				// instanceof already rejects null.
				if(f != null && f instanceof BaseMtripFragment.DialogActionListener && ((BaseMtripFragment.DialogActionListener)f).onAccept()){
					return;
				}
				super.onBackPressed();
			}
		};
		result.setCancelable(true);
        // requestFeature has to run before any content is set on the window, which is why it
        // happens while the dialog is still being built.
        result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the inflated layout's own background is visible.
		result.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		result.setCanceledOnTouchOutside(true);
		return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_tree_article_list_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		TextView titleTV = (TextView) view.findViewById(R.id.titleDescription);
		titleTV.setText(getArguments().getString("title_key"));
		View backBtnIV = view.findViewById(R.id.backBtn);
		backBtnIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Follows the same rule as the back key: the on-screen back button closes the
				// dialog only when the child has no level left to step back to.
				Fragment f = getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
				if(f != null && f instanceof BaseMtripFragment.DialogActionListener && ((BaseMtripFragment.DialogActionListener)f).onAccept()){
					return;
				}
				dismiss();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fm = getChildFragmentManager();
		Fragment exist = fm.findFragmentByTag(ArticleListFragment.class.toString());
		// After a configuration change the child manager restores the list under this tag, so
		// adding another would stack a second list.
		if(exist != null) return;
		
		ArticleListFragment fragment = new ArticleListFragment();
		
		fm.beginTransaction().replace(R.id.search_article_container, fragment, ArticleListFragment.class.toString()).commit();
		
		// The child receives the same bundle this dialog was created with, so it sees the category
		// key, mode and parent intent under the same keys.
		fragment.setArguments(getArguments());
	}
	
}
