/*
 * Shows an HTML landing page in a full-screen dialog with a login button. show replaces any dialog
 * already shown under the same tag, packs the HTML and button text into arguments and shows the
 * fragment. The button notifies a LoginDialogListener and dismisses the dialog. Pressing back
 * finishes the host activity, and touches outside the dialog do not cancel it.
 */
package com.velbevik.view.web;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class LandingDialogFragment extends WebViewDialog {

    public static void show(FragmentManager fragmentManager, String htmlData, String loginTxt) {
        // A fixed tag, so dismissByTag below removes any earlier instance and at most one stays on
        // screen.
        String dialogTag = LandingDialogFragment.class.toString() + "-1";

        DialogResultHelper.dismissByTag(fragmentManager, dialogTag);

        LandingDialogFragment newFragment = new LandingDialogFragment();
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle bundle = buildArguments(-1, htmlData, true, null, null, false, -18, null, false, -1, true, false, false, null);

        // Stored next to the base arguments and read back in onViewCreated.
        bundle.putString("login_btn_txt", loginTxt);

        newFragment.setArguments(bundle);

        newFragment.show(fragmentManager, dialogTag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView loginButton = (TextView) view.findViewById(R.id.goLoginBtn);
        loginButton.setOnClickListener(new GoLoginClickListener(this));
        Bundle args = getArguments();
        // The string resource is used only when there are no arguments at all.
        loginButton.setText(args != null ? args.getString("login_btn_txt") : getString(R.string.Access_your_trips));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back leaves the whole activity instead of only closing the dialog.
                LandingDialogFragment.this.getActivity().finish();
            }
        };

        d.setCancelable(true);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window lets the layout's own background show through.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setCanceledOnTouchOutside(false);

        return d;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.web_view_landing_dialog;
    }

    /**
     * Implemented by the parent fragment or the host activity to receive the login request.
     */
    public interface LoginDialogListener {
        void onLoginRequested();
    }
}
