/*
 * Click listener that dismisses the currency converter dialog it was built with; that dialog
 * attaches it to its back button.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class CurrencyDismissListener implements View.OnClickListener
{
   private final CurrencyConverterFragment fragment;

   public CurrencyDismissListener(CurrencyConverterFragment fragment)
   {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view)
   {
      fragment.dismiss();
   }
}
