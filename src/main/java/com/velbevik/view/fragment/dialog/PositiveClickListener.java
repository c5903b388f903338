/*
 * Default positive-button handler attached by AlertDialogFragment.buildDialog; it hands the
 * fragment to DialogResultHelper.notifyResult and then dismisses it.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * The default positive button click.
 *
 */
final class PositiveClickListener implements OnClickListener
{

   /**
    * The Fragment.
    */
   private final AlertDialogFragment fragment;

   /**
    * Constructor.
    * @param fragment the fragment.
    */
   public PositiveClickListener(AlertDialogFragment fragment)
   {

      // Keeps the owning fragment so one click can both report to it and dismiss it.
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {

      DialogResultHelper.notifyResult(fragment);

      this.fragment.dismiss();
   }

}
