/*
 * Converts an amount typed on an on-screen keypad between the current currency and a target
 * currency, shown as a full-screen dialog. onViewCreated reads both currencies' rates into
 * baseRate and targetRate, fills the symbol labels and wires the digit, point, clear and switch
 * buttons; with no current currency it dismisses at once. appendDigit and switchCurrencies share
 * inputField, swapped and both rates. Unswapped results are input × baseRate / targetRate, swapped
 * ones input × targetRate / baseRate, and both are formatted with two decimals.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.math.BigDecimal;

public class CurrencyConverterFragment extends DialogResultHelper {
    /**
     * False while the input is in the target currency and the result in the current one.
     * switchCurrencies flips it, and both conversion paths read it to pick the formula.
     */
    boolean swapped = false;

    /**
     * Holds the typed amount. It is cleared in onDestroy, which is why the clear button's runnable
     * checks it for null.
     */
    TextView inputField;

    /**
     * Rate of the current currency, the divisor in swapped conversions.
     */
    double baseRate;

    /**
     * Rate of the target currency; it stays 0 when no target currency was found.
     */
    double targetRate;

    public static void showDialog(FragmentManager childFragmentManager) {
        // Dismisses any instance already shown under the same tag first, so only one converter
        // dialog is open.
        dismissByTag(childFragmentManager, CurrencyConverterFragment.class.toString());
        CurrencyConverterFragment f = new CurrencyConverterFragment();
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        f.setArguments(new Bundle());
        f.show(childFragmentManager, CurrencyConverterFragment.class.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference, so a clear click handled after destruction finds null and
        // returns.
        inputField = null;
    }

    //<editor-fold desc="onCreateView">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.currency_converter_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle sis) {
        super.onViewCreated(view, sis);

        CurrencyInfo currentCurrency = CurrencyInfo.getCurrent(getDaoService());

        // Without a current currency there is nothing to convert, so the dialog closes before any
        // view is wired.
        if (currentCurrency == null) {
            dismiss();
            return;
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new CurrencyDismissListener(this));
        // The target currency may be null; its rate and symbol are then left unset.
        CurrencyInfo targetCurrency = CurrencyInfo.fetchCurrent(getDaoService(), false);

        baseRate = currentCurrency.rate;
        if (targetCurrency != null) {
            targetRate = targetCurrency.rate;
        }

        final TextView symbolFieldView = (TextView) view.findViewById(R.id.symbolFieldTV);
        final TextView symbolResultView = (TextView) view.findViewById(R.id.symbolResultConvTV);
        symbolResultView.setText(currentCurrency.symbol);
        if (targetCurrency != null) {
            symbolFieldView.setText(targetCurrency.symbol);
        }

        inputField = (TextView) view.findViewById(R.id.searchFieldTV);
        final TextView resultView = (TextView) view.findViewById(R.id.convertorResultTV);

        // add funciton on switch button
        view.findViewById(R.id.switchConverterIV).setOnClickListener(new CurrencySwitchListener(this, symbolFieldView, currentCurrency, targetCurrency, symbolResultView, resultView));

        // cancel the input & result text view
        view.findViewById(R.id.cancel1IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
				// The clear runs through runOnUiThread and first checks that the activity is still
				// there and both views still exist.
				getActivity().runOnUiThread(new Runnable() {
					public final void run() {
        if(!isActivityGone()) {
					if (resultView == null || inputField == null) {
						return;
					}
					resultView.setText("");
					inputField.setText("");
					// invalidate and forceLayout make both views redraw and remeasure with the
					// empty text.
					resultView.invalidate();
					resultView.forceLayout();
					inputField.invalidate();
					inputField.forceLayout();
        }}});}
        });

        // number 0 - 9
        view.findViewById(R.id.number0IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_0);
            }
        });
        view.findViewById(R.id.number1IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_1);
            }
        });
        view.findViewById(R.id.number2IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_2);
            }
        });
        view.findViewById(R.id.number3IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_3);
            }
        });
        view.findViewById(R.id.number4IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_4);
            }
        });
        view.findViewById(R.id.number5IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_5);
            }
        });
        view.findViewById(R.id.number6IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_6);
            }
        });
        view.findViewById(R.id.number7IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_7);
            }
        });
        view.findViewById(R.id.number8IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_8);
            }
        });
        view.findViewById(R.id.number9IV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                appendDigit(resultView, R.string.number_9);
            }
        });

        // add point in decimal number
        view.findViewById(R.id.virguleIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The point key returns when the input already has more than 7 characters, so the
                // field can reach 8 with the point. It adds a point only when none is present and
                // leaves the result unchanged.
                String inputValue = inputField.getText().toString();
                if (inputValue.length() > 7) {
                    // to many digit letter
                    return;
                }
                if (inputValue.contains(".")) {
                    // the point has been added.
                } else {
                    inputField.setText(String.format("%s.", inputValue));
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="util">
    private static String formatAmount(Double amount) {
        // Uses the default locale; for example 5.0 becomes "5.00", though a locale with a comma
        // separator would give "5,00".
        return String.format("%.2f", amount);
    }

    /**
     * append number to the input field
     * @param resultView result view display the result
     */
    public final void appendDigit(TextView resultView, int letter) {
        // Digits are refused once the input already has more than 6 characters, so typing alone
        // stops at 7.
        try {
            String inputValue = inputField.getText().toString();
            if (inputValue.length() > 6) {
                // to many digit letter
                return;
            }
            // The key's text comes from the string resource passed as letter.
            inputValue += getString(letter);
            String displayValue = inputValue;
            // remove the numbers after 2 decimal places
            if (inputValue != null && inputValue.length() >= 2
                    && inputValue.lastIndexOf(".") != -1
                    && inputValue.lastIndexOf(".") + 3 < inputValue.length()) {
                // Anything past two decimals is cut. For "12.345" the last point is at index 2,
                // and 2 + 3 = 5 is below the length 6, so the field shows "12.34".
                displayValue = inputValue.substring(0, inputValue.lastIndexOf(".") + 3);
            }
            // The field is updated before converting. With baseRate 2 and targetRate 4, an input
            // of 10 gives 10 × 2 / 4 = 5.00 unswapped and 10 × 4 / 2 = 20.00 swapped.
            inputField.setText(displayValue);

            // Converted result
            if (swapped)
                resultView.setText(String.format("%.2f",
                        new BigDecimal(Double.valueOf(inputValue) * targetRate / baseRate)));
            else
                resultView.setText(formatAmount(Double.valueOf(inputField.getText().toString()) * baseRate / targetRate));
        } catch (Exception ex) {
            // An exception while parsing or converting is passed to handleException instead of
            // leaving the click handler.
            AppUtils.handleException(ex, false);
        }
    }
    //</editor-fold>

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns before logging if the activity is already gone; trackScreenView needs the
        // activity cast to BaseMtripActivity.
        if(isActivityGone()) {
            return;
        }
        Analytics.logActivityView("Currency converter");
        ((BaseMtripActivity) getActivity()).trackScreenView("Others/Currency_Converter", true,
                false);
    }

    // swaps the conversion direction and recomputes the result for the current input
    static void switchCurrencies(CurrencyConverterFragment fragment, TextView symbolFieldView,
                                 CurrencyInfo currentCurrency, CurrencyInfo targetCurrency,
                                 TextView symbolResultView, TextView resultView) {
        try {
            // When not swapped, the labels flip so the field shows the current symbol and the
            // result the target symbol, and the result becomes input × targetRate / baseRate. The
            // other branch restores the original labels and uses input × baseRate / targetRate. A
            // blank input just clears the result.
            String inputValue = fragment.inputField.getText().toString();
            if (!fragment.swapped) {
                symbolFieldView.setText(currentCurrency.symbol);
                if (targetCurrency != null) {
                    symbolResultView.setText(targetCurrency.symbol);
                }
                if (CommonUtils.isBlank(inputValue)) {
                    resultView.setText("");
                } else {
                    resultView.setText(formatAmount(Double.valueOf(inputValue) * fragment.targetRate / fragment.baseRate));
                }
                fragment.swapped = true;
                // The early return keeps the second branch, which undoes the swap, from also
                // running.
                return;
            }
            symbolResultView.setText(currentCurrency.symbol);
            if (targetCurrency != null) {
                symbolFieldView.setText(targetCurrency.symbol);
            }
            if (CommonUtils.isBlank(inputValue)) {
                resultView.setText("");
            } else {
                resultView.setText(formatAmount(Double.valueOf(inputValue) * fragment.baseRate / fragment.targetRate));
            }
            fragment.swapped = false;
        } catch (Exception ex) {
            // An unparseable input such as a lone "." from the point key lands here, since
            // Double.valueOf(".") throws.
            AppUtils.handleException(ex, false);
        }
    }
}
