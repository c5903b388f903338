package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.velbevik.tools.AppUtils;

/**
 * An extension of {@link DialogFragment} that catches any exception thrown
 * while showing or dismissing, and shows a cancelable dialog with no title
 * and no window background
 */
public class SafeDialogFragment extends DialogFragment {
  
  /*
   * (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
   */
  @Override
  public void show(final FragmentManager manager, final String tag) {
    // Errors from show, such as showing after state is saved, are logged and swallowed; the dialog
    // then simply does not appear.
    try {
      super.show(manager, tag);
    } catch (final Exception e) {
      AppUtils.handleException(e, false);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#dismiss()
   */
  @Override
  public void dismiss() {
    try {
      // Dismiss failures are swallowed too, so callers may dismiss from async callbacks without
      // checking state.
      super.dismiss();
    } catch (final Exception e) {
      AppUtils.handleException(e, false);
    }
  }
  
  /**
   * Cancelable dialog without title and with a transparent window background,
   * dismissed by touching outside
   */
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    
    dialog.setCancelable(true);
    
    // The no-title feature must be requested before the window content is set, which happens after
    // onCreateDialog returns.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // A transparent background, colour 0, lets the content layout draw its own frame.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.setCanceledOnTouchOutside(true);
    
    return dialog;
  }
}
