/*
 * Click listener that dismisses the clean-data dialog it was built with; CleanDataFragment
 * attaches it to its back button.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class GuideDismissListener implements View.OnClickListener
{
   private final CleanDataFragment fragment;

   public GuideDismissListener(CleanDataFragment fragment)
   {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view)
   {
      fragment.dismiss();
   }
}
