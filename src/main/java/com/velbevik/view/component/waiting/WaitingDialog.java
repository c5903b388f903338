/*
 * Shows and removes one blocking progress dialog through static calls keyed by a fixed fragment
 * tag. show adds the dialog with the requested dot width in its arguments. onCreateDialog strips
 * the title and background and forbids touch-outside cancelling. onCreateView builds the white
 * dots centred in a frame and starts them.
 */
package com.velbevik.view.component.waiting;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Modal "please wait" dialog: a DotProgressView on a transparent window that cannot be cancelled
 * by the user. One at a time per fragment manager; show and dismiss are static.
 */
public class WaitingDialog extends DialogFragment {

    private static final String TAG = "WaitingDialog";
    private static final String KEY_SIZE = "size";

    /**
     * Shows the dialog unless it is already shown.
     *
     * @param size width of the progress dots, in dp
     */
    public static void show(FragmentManager fm, int size) {
        // The tag lookup keeps a second call from stacking another dialog while one is present.
        if (fm == null || fm.isDestroyed() || fm.findFragmentByTag(TAG) != null) {
            return;
        }
        WaitingDialog dialog = new WaitingDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        // Allowing state loss lets the call go through even after the host has saved its state,
        // where a plain commit would throw.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    /**
     * Dismisses the dialog if it is shown.
     */
    public static void dismiss(FragmentManager fm) {
        if (fm == null || fm.isDestroyed()) {
            return;
        }
        // Runs a queued show first, so a dismiss right after show finds the dialog by tag and
        // removes it.
        fm.executePendingTransactions();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof WaitingDialog) {
            ((WaitingDialog) fragment).dismissAllowingStateLoss();
        }
    }

    /** Same as dismiss. */
    public static void hide(FragmentManager fm) {
        dismiss(fm);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here because the title feature must be set before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window leaves only the white dots showing.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int sizeDp = getArguments() != null ? getArguments().getInt(KEY_SIZE, 95) : 95;
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                getResources().getDisplayMetrics());
        FrameLayout root = new FrameLayout(inflater.getContext());
        DotProgressView progress = new DotProgressView(inflater.getContext());
        progress.setDotColor(Color.WHITE);
        // The height is a third of the width, so each of the three dot cells is square: 95 dp at
        // density 2 gives 190 by 63 px.
        root.addView(progress, new FrameLayout.LayoutParams(width, width / 3, Gravity.CENTER));
        progress.start();
        return root;
    }
}
