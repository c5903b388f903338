/*
 * Binds the converter's switch button to the static CurrencyConverterFragment.switchCurrencies,
 * replaying the fragment, both CurrencyInfo objects and the three text views fixed when the
 * listener was built.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

import com.velbevik.model.CurrencyInfo;

/**
 * Swaps the conversion direction of the currency converter from its switch button.
 */
final class CurrencySwitchListener implements View.OnClickListener
{
   private final CurrencyConverterFragment fragment;
   private final TextView symbolFieldView;
   private final CurrencyInfo currentCurrency;
   private final CurrencyInfo targetCurrency;
   private final TextView symbolResultView;
   private final TextView resultView;

   public CurrencySwitchListener(CurrencyConverterFragment fragment, TextView symbolFieldView,
                                 CurrencyInfo currentCurrency, CurrencyInfo targetCurrency,
                                 TextView symbolResultView, TextView resultView)
   {
      this.fragment = fragment;
      this.symbolFieldView = symbolFieldView;
      this.currentCurrency = currentCurrency;
      this.targetCurrency = targetCurrency;
      this.symbolResultView = symbolResultView;
      this.resultView = resultView;
   }

   @Override
   public final void onClick(View view)
   {
      // The currencies go in the same order on every click and the fields are final, so the
      // listener itself never swaps them; any change of direction has to happen inside
      // switchCurrencies or in the objects it is given.
      CurrencyConverterFragment.switchCurrencies(fragment, symbolFieldView, currentCurrency,
            targetCurrency, symbolResultView, resultView);
   }
}
