/*
 * Default negative-button handler attached by AlertDialogFragment.buildDialog; it hands the
 * fragment to DialogResultHelper.notifyAccepted and then dismisses it.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * The default negative button click.
 *
 */
final class NegativeClickListener implements OnClickListener
{

   /**
    * The Fragment.
    */
   private final AlertDialogFragment fragment;

   /**
    * Constructor.
    * @param fragment the fragment.
    */
   public NegativeClickListener(AlertDialogFragment fragment)
   {

      // Keeps the owning fragment so one click can both report to it and dismiss it.
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {

      DialogResultHelper.notifyAccepted(fragment);

      this.fragment.dismiss();
   }

}
